/*
 * STAND-IN part of IbmiStandIn: the IBM i database host server (as-database) that jt400's JDBC
 * driver (jdbc:as400://system) talks to, written from jt400's datastreams (DBSQLAttributesDS,
 * DBSQLRPBDS, DBSQLRequestDS, DBSQLDescriptorDS, DBSQLResultSetDS, DBNativeDatabaseRequestDS and
 * the reply DBReplyRequestedDS: server attributes, SQLCA, messages, super extended data formats,
 * extended result data). The release announced at sign-on (V7R3) makes the driver use the super
 * extended formats and ask the metadata (getTables, getColumns, getSchemas) as CALL SYSIBM.SQLTABLES
 * and SQLCOLUMNS, which are answered from HSQLDB's own metadata.
 * The SQL itself is handed to an embedded HSQLDB in its DB2 syntax mode, one schema per IBM i
 * library, kept in the folder database.folder of the settings; a new database first runs the SQL
 * file database.sql (both relative to the settings file). Every row comes from that database.
 * Positioned updates and deletes (WHERE CURRENT OF, the driver's updatable result sets) change the
 * cursor's current row, found by its column values. QCMDEXC runs CRTLIB (a new schema).
 */
package com.pelladex.stubs.ibmi;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400ZonedDecimal;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DatabaseServer {

	/** A column or a parameter as the data formats describe it. */
	static class Field {
		String name = "";
		int type, length, precision, scale, ccsid;
	}

	/** A statement of the client (its request parameter block): text, HSQLDB statement, formats, cursor. */
	static class Stmt {
		String sql = "", cursor = "";
		PreparedStatement ps;
		Field[] columns, params;
		/** Positioned update/delete: the cursor whose current row it changes, the statement without its WHERE. */
		Stmt of;
		String ofText;
		/** The open cursor: rows, position (index of the current row), fields and base column names. */
		List<Object[]> rows;
		int pos;
		Field[] rowFields;
		List<String> baseColumns;
		/** The result of a CALL, opened by the next open request. */
		List<Object[]> pending;
		Field[] pendingFields;
	}

	private static final int ORS_DATA = 0x80000000, ORS_MESSAGE_ID = 0x40000000, ORS_FIRST_LEVEL = 0x20000000,
			ORS_DATA_FORMAT = 0x08000000, ORS_SQLCA = 0x02000000, ORS_SERVER_ATTRIBUTES = 0x01000000,
			ORS_PARAMETER_FORMAT = 0x00800000;
	private static final Pattern SPECIAL_CALL = Pattern.compile("(?is)\\s*CALL\\s+(SYSIBM\\s*\\.\\s*SQL\\w+|QSYS\\s*[./]\\s*QCMDEXC)\\s*\\((.*)\\)\\s*");
	/** A ROWID column of CREATE TABLE: DB2's generated row identifier, an identity column in HSQLDB. */
	private static final Pattern ROWID = Pattern.compile("(?i)(?<=[(,]\\s{0,99}\\w{1,128}\\s{1,99})ROWID\\b");
	private static final Pattern CURRENT_OF = Pattern.compile("(?is)(.*)\\s+WHERE\\s+CURRENT\\s+OF\\s+\"?(\\w+)\"?\\s*");

	/** The embedded databases open (by URL), each while its stand-in runs. */
	private static final Map<String, Connection> OPEN = new java.util.concurrent.ConcurrentHashMap<>();

	private final IbmiStandIn host;
	private final String url;
	private Connection db;
	private final Map<Integer, Stmt> stmts = new HashMap<>();
	private final Map<Integer, Field[]> descriptors = new HashMap<>();
	private SQLException lastError;

	// the reply being built
	private int errorClass, returnCode, updated, results;
	private byte warn5;
	private Field[] dataFormat, parameterFormat;
	private List<Object[]> resultRows;
	private Field[] resultFields;

	DatabaseServer(IbmiStandIn host, String url) {
		this.host = host;
		this.url = url;
	}

	/**
	 * The embedded database of the settings (database.folder, default "database"): a new one first
	 * runs the SQL file database.sql, statements ended by ";" on a line's end, "--" comments.
	 */
	static String open(IbmiStandIn host) throws java.io.IOException {
		File folder = host.file("database.folder", "database");
		String url = "jdbc:hsqldb:file:" + new File(folder, "ibmi").getAbsolutePath() + ";sql.syntax_db2=true";
		boolean created = !new File(folder, "ibmi.script").exists();
		try {
			// open while the stand-in runs, so the clients' connections come and go on an open database
			Connection c = DriverManager.getConnection(url, "SA", "");
			Statement st = c.createStatement();
			OPEN.put(url, c);
			st.execute("SET DATABASE TRANSACTION CONTROL MVCC");
			File sql = host.file("database.sql", "database.sql");
			if (created && sql.exists()) {
				StringBuilder b = new StringBuilder();
				for (String line : Files.readAllLines(sql.toPath(), StandardCharsets.UTF_8)) {
					if (line.trim().startsWith("--")) {
						continue;
					}
					b.append(line).append('\n');
					if (line.trim().endsWith(";")) {
						st.execute(b.toString().trim().replaceAll(";$", ""));
						b.setLength(0);
					}
				}
				System.out.println("database: " + sql.getName() + " run");
			}
		} catch (SQLException e) {
			throw new java.io.IOException("database " + folder + ": " + e.getMessage(), e);
		}
		return url;
	}

	/** Closes the embedded database (its files written), when the stand-in stops. */
	static void shutdown(String url) {
		Connection c = url == null ? null : OPEN.remove(url);
		if (c != null) {
			try (Statement st = c.createStatement()) {
				st.execute("SHUTDOWN");
			} catch (SQLException e) {
				System.out.println("database: " + e.getMessage());
			}
		}
	}

	/** One client connection: host server start, then requests answered in turn. */
	void serve(Socket socket) throws Exception {
		InputStream in = socket.getInputStream();
		OutputStream out = socket.getOutputStream();
		String user = SignonServer.startServer(host, in, out);
		if (user == null) {
			return;
		}
		db = DriverManager.getConnection(url, "SA", "");
		try {
			byte[] ds;
			while ((ds = IbmiStandIn.readDS(in)) != null) {
				byte[] reply = answer(ds);
				if (reply != null) {
					out.write(reply);
					out.flush();
				}
			}
		} finally {
			db.close();
		}
	}

	/** The default schema, when the library exists (else unqualified names stay in the job's default). */
	private void schema(String library) {
		try (Statement st = db.createStatement()) {
			st.execute("SET SCHEMA \"" + library + "\"");
		} catch (SQLException e) {
			System.out.println("database: library " + library + " not found");
		}
	}

	private Stmt stmt(int id) {
		return stmts.computeIfAbsent(id, k -> new Stmt());
	}

	/** One request: its work, then the reply when the request asks for one. */
	byte[] answer(byte[] ds) {
		if (ds.length > 50 && IbmiStandIn.getShort(ds, 44) == 0x3832) {
			ds = decompress(ds);
		}
		int function = IbmiStandIn.getShort(ds, 18);
		int ors = IbmiStandIn.getInt(ds, 20);
		int id = IbmiStandIn.getShort(ds, 34);
		int descriptor = IbmiStandIn.getShort(ds, 36);
		Map<Integer, byte[]> items = IbmiStandIn.items(ds, 20 + IbmiStandIn.getShort(ds, 16));
		errorClass = returnCode = updated = results = 0;
		warn5 = 0x40;
		dataFormat = parameterFormat = resultFields = null;
		resultRows = null;
		boolean error = false;
		try {
			switch (function) {
			case 0x1F80: // set attributes: auto commit, default schema (the first library of the list)
				if (items.containsKey(0x3824)) {
					db.setAutoCommit(items.get(0x3824)[0] == (byte) 0xE8);
				}
				if (items.containsKey(0x380F)) {
					schema(text(items.get(0x380F), false).trim().toUpperCase());
				}
				break;
			case 0x1D00: // create, change the request parameter block
			case 0x1D01:
			case 0x1D03:
				rpb(stmt(id), items);
				break;
			case 0x1D02: // delete it
				close(stmts.remove(id));
				break;
			case 0x1E00: // change descriptor: the parameter format the client sends data in
				descriptors.put(descriptor, format(items.containsKey(0x381E) ? items.get(0x381E) : items.get(0x3801), items.containsKey(0x381E) ? 64 : 0));
				break;
			case 0x1E01:
				descriptors.remove(descriptor);
				break;
			case 0x1800: // prepare (and describe)
			case 0x1803:
				prepare(stmt(id), items);
				break;
			case 0x1801: // describe
			case 0x1802:
				dataFormat = stmt(id).columns;
				parameterFormat = stmt(id).params;
				break;
			case 0x180D: // prepare and execute
				prepare(stmt(id), items);
				execute(stmt(id), items, descriptor);
				break;
			case 0x1805:
				execute(stmt(id), items, descriptor);
				break;
			case 0x1806: { // execute immediate
				Stmt s = new Stmt();
				s.sql = statementText(items);
				prepare(s, items);
				execute(s, items, descriptor);
				close(s);
				break;
			}
			case 0x1804: // open (describe, fetch)
			case 0x180E:
				open(stmt(id), items, descriptor, function == 0x180E);
				break;
			case 0x180B:
				fetch(stmt(id), items);
				break;
			case 0x180A: // close the cursor
				stmt(id).rows = null;
				break;
			case 0x1807:
				db.commit();
				break;
			case 0x1808:
				db.rollback();
				break;
			case 0x1F00: // the last error's SQLCA and message
				error = lastError != null;
				break;
			// These requests change nothing here and are answered as done. The library list takes
			// no part in resolving names and no SQL package is kept, whereas the IBM i server
			// applies both.
			default: // the rest (library list, packages, results set deletion): done
				break;
			}
			if (function != 0x1F00) {
				lastError = null;
			}
		} catch (SQLException e) {
			lastError = e;
			error = true;
			System.out.println("database: " + e.getMessage());
		}
		if ((ors & ORS_DATA) == 0) {
			return null;
		}
		return reply(ds, function, ors, id, error);
	}

	private byte[] reply(byte[] ds, int function, int ors, int id, boolean error) {
		List<byte[]> body = new ArrayList<>();
		byte[] template = new byte[20];
		int sqlcode = error ? sqlcode(lastError) : errorClass == 1 ? 100 : 0;
		if (error) {
			errorClass = 2;
			returnCode = sqlcode;
		}
		IbmiStandIn.putShort(template, 8, id);
		IbmiStandIn.putShort(template, 10, function);
		IbmiStandIn.putShort(template, 14, errorClass);
		IbmiStandIn.putInt(template, 16, returnCode);
		body.add(template);
		if ((ors & ORS_SERVER_ATTRIBUTES) != 0) {
			body.add(IbmiStandIn.item(0x3804, serverAttributes()));
		}
		if (error && (ors & ORS_MESSAGE_ID) != 0) {
			byte[] m = IbmiStandIn.text(String.format("SQL%04d", Math.abs(sqlcode) % 10000), 7, host.ccsid);
			body.add(IbmiStandIn.item(0x3801, concat(short2(host.ccsid), m)));
		}
		if (error && (ors & ORS_FIRST_LEVEL) != 0) {
			String text = lastError.getMessage() == null ? "SQL error" : lastError.getMessage();
			byte[] t = IbmiStandIn.text(text, text.length(), host.ccsid);
			body.add(IbmiStandIn.item(0x3802, concat(short2(host.ccsid), short2(t.length), t)));
		}
		if ((ors & ORS_SQLCA) != 0 || error) {
			body.add(IbmiStandIn.item(0x3807, sqlca(sqlcode, error ? lastError.getSQLState() : errorClass == 1 ? "02000" : "00000")));
		}
		if ((ors & ORS_DATA_FORMAT) != 0 && dataFormat != null) {
			body.add(IbmiStandIn.item(0x3812, format(dataFormat, false)));
		}
		if ((ors & ORS_PARAMETER_FORMAT) != 0 && parameterFormat != null && parameterFormat.length > 0) {
			body.add(IbmiStandIn.item(0x3813, format(parameterFormat, true)));
		}
		if (resultRows != null && !resultRows.isEmpty()) {
			body.add(IbmiStandIn.item(0x380E, data(resultFields, resultRows)));
		}
		return IbmiStandIn.reply(ds, 0x2800, 20, body.toArray(new byte[0][]));
	}

	/**
	 * A request the client compressed (RLE, code point 3832 after the template): escape 1B, then 1B
	 * again for itself or two bytes and a 2-byte count for the pair repeated.
	 */
	private static byte[] decompress(byte[] ds) {
		byte[] d = new byte[40 + IbmiStandIn.getInt(ds, 46)];
		System.arraycopy(ds, 0, d, 0, 40);
		IbmiStandIn.putInt(d, 0, d.length);
		int j = 40;
		for (int i = 50; i < ds.length && j < d.length;) {
			if (ds[i] != 0x1B) {
				d[j++] = ds[i++];
			} else if (ds[i + 1] == 0x1B) {
				d[j++] = 0x1B;
				i += 2;
			} else {
				for (int k = IbmiStandIn.getShort(ds, i + 3); k > 0; k--) {
					d[j++] = ds[i + 1];
					d[j++] = ds[i + 2];
				}
				i += 5;
			}
		}
		return d;
	}

	private static int sqlcode(SQLException e) {
		int code = e.getErrorCode();
		// The SQLCODE is HSQLDB's vendor error code, made negative, or -901 when that code is 0.
		// So the code, and the SQLnnnn message ID built from it for the reply, follow HSQLDB's
		// numbering, not DB2 for i's.
		return code < 0 ? code : code > 0 ? -code : -901;
	}

	// ---- statements

	private void rpb(Stmt s, Map<Integer, byte[]> items) throws SQLException {
		if (items.containsKey(0x380B)) {
			s.cursor = text(items.get(0x380B), false).trim();
		}
		String sql = statementText(items);
		if (sql != null) {
			s.sql = sql;
		}
	}

	/** Statement text: extended (CCSID, 4-byte length) or plain (CCSID, 2-byte length). */
	private String statementText(Map<Integer, byte[]> items) {
		return items.containsKey(0x3831) ? text(items.get(0x3831), true) : items.containsKey(0x3807) ? text(items.get(0x3807), false) : null;
	}

	private String text(byte[] item, boolean extended) {
		int ccsid = IbmiStandIn.getShort(item, 0);
		int off = extended ? 6 : 4;
		int len = extended ? IbmiStandIn.getInt(item, 2) : IbmiStandIn.getShort(item, 2);
		return string(item, off, Math.min(len, item.length - off), ccsid);
	}

	private String string(byte[] b, int off, int len, int ccsid) {
		if (ccsid == 1200 || ccsid == 13488 || ccsid == 61952) {
			return new String(b, off, len, StandardCharsets.UTF_16BE);
		}
		if (ccsid == 1208) {
			return new String(b, off, len, StandardCharsets.UTF_8);
		}
		return len == 0 ? "" : IbmiStandIn.text(b, off, len, ccsid == 0 || ccsid == 65535 ? host.ccsid : ccsid);
	}

	private void close(Stmt s) {
		if (s != null && s.ps != null) {
			try {
				s.ps.close();
			} catch (SQLException e) {
			}
		}
	}

	/** Prepares the statement in HSQLDB and describes its columns and parameters. */
	private void prepare(Stmt s, Map<Integer, byte[]> items) throws SQLException {
		String sql = statementText(items);
		if (sql != null) {
			s.sql = sql;
		}
		close(s);
		s.ps = null;
		s.columns = s.params = null;
		s.of = null;
		s.pending = null;
		System.out.println("database: " + s.sql.trim());
		Matcher call = SPECIAL_CALL.matcher(s.sql);
		if (call.matches()) { // answered here: its parameters are text
			s.params = new Field[s.sql.length() - s.sql.replace("?", "").length()];
			for (int i = 0; i < s.params.length; i++) {
				s.params[i] = field("", Types.VARCHAR, 1000, 0);
			}
		} else {
			String text = s.sql;
			Matcher current = CURRENT_OF.matcher(text);
			if (current.matches()) { // the cursor's current row, found by its values when it runs
				for (Stmt c : stmts.values()) {
					if (c.cursor.equalsIgnoreCase(current.group(2)) && c.baseColumns != null) {
						s.of = c;
					}
				}
				if (s.of == null) {
					throw new SQLException("Cursor " + current.group(2) + " not open.", "24501", -501);
				}
				text = s.ofText = current.group(1);
			}
			if (text.trim().toUpperCase().startsWith("CREATE TABLE")) {
				// a column's CCSID (65535: binary text) has no place in HSQLDB, whose text is Unicode
				text = ROWID.matcher(text).replaceAll("BIGINT GENERATED BY DEFAULT AS IDENTITY").replaceAll("(?i)\\s+CCSID\\s+\\d+", "");
			}
			s.ps = db.prepareStatement(text);
			ResultSetMetaData md = s.ps.getMetaData();
			if (md != null && md.getColumnCount() > 0) {
				s.columns = fields(md);
			}
			ParameterMetaData pmd = s.ps.getParameterMetaData();
			int count = pmd.getParameterCount();
			s.params = new Field[count];
			for (int i = 0; i < count; i++) {
				s.params[i] = field("", pmd.getParameterType(i + 1), pmd.getPrecision(i + 1), pmd.getScale(i + 1));
			}
		}
		dataFormat = s.columns;
		parameterFormat = s.params;
	}

	/** Runs a statement that has no cursor: its update count, or the result of a CALL. */
	private void execute(Stmt s, Map<Integer, byte[]> items, int descriptor) throws SQLException {
		List<Object[]> rows = parameters(s, items, descriptor);
		Matcher call = SPECIAL_CALL.matcher(s.sql);
		if (call.matches()) {
			special(s, call, rows.get(0));
			return;
		}
		if (s.ps == null) {
			throw new SQLException("Statement not prepared.", "26501", -514);
		}
		for (Object[] row : rows) {
			if (s.of != null) {
				updated += positioned(s, row);
				continue;
			}
			bind(s, row);
			if (s.ps.execute()) {
				ResultSet rs = s.ps.getResultSet();
				s.pendingFields = fields(rs.getMetaData());
				s.pending = rows(rs, s.pendingFields);
				results = 1;
			} else {
				updated += Math.max(0, s.ps.getUpdateCount());
			}
		}
	}

	private void bind(Stmt s, Object[] row) throws SQLException {
		int n = s.params == null ? 0 : s.params.length;
		for (int i = 0; i < n; i++) {
			s.ps.setObject(i + 1, i < row.length ? row[i] : null);
		}
	}

	/** A positioned update or delete: the statement with a WHERE on the values of the cursor's current row. */
	private int positioned(Stmt s, Object[] row) throws SQLException {
		if (s.of.rows == null || s.of.pos < 0 || s.of.pos >= s.of.rows.size()) {
			throw new SQLException("Cursor " + s.of.cursor + " not positioned on a row.", "24504", -508);
		}
		Object[] current = s.of.rows.get(s.of.pos);
		StringBuilder where = new StringBuilder();
		List<Object> values = new ArrayList<>(Arrays.asList(row).subList(0, Math.min(row.length, s.params.length)));
		for (int i = 0; i < s.of.baseColumns.size(); i++) {
			where.append(i == 0 ? " WHERE " : " AND ").append('"').append(s.of.baseColumns.get(i)).append(current[i] == null ? "\" IS NULL" : "\" = ?");
			if (current[i] != null) {
				values.add(current[i]);
			}
		}
		try (PreparedStatement ps = db.prepareStatement(s.ofText + where)) {
			for (int i = 0; i < values.size(); i++) {
				ps.setObject(i + 1, values.get(i));
			}
			// The row is found by its column values, so every row equal to the current one in all
			// columns is changed and n can exceed 1. On DB2 for i, WHERE CURRENT OF changes the
			// cursor's row alone.
			int n = ps.executeUpdate();
			if (n == 0) {
				throw new SQLException("Row of cursor " + s.of.cursor + " not found.", "02000", -508);
			}
			return n;
		}
	}

	/** Opens the cursor of a prepared select (or the pending result of a CALL). */
	private void open(Stmt s, Map<Integer, byte[]> items, int descriptor, boolean fetch) throws SQLException {
		if (s.pending != null) {
			s.rows = s.pending;
			s.rowFields = s.pendingFields;
			s.baseColumns = null;
			s.pending = null;
		} else {
			if (s.ps == null) {
				throw new SQLException("Statement not prepared.", "26501", -514);
			}
			bind(s, parameters(s, items, descriptor).get(0));
			ResultSet rs = s.ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			s.rowFields = fields(md);
			s.baseColumns = new ArrayList<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				s.baseColumns.add(md.getColumnName(i));
			}
			s.rows = rows(rs, s.rowFields);
		}
		s.pos = -1;
		dataFormat = s.rowFields;
		byte[] attributes = items.get(0x3809);
		warn5 = (byte) (attributes == null || attributes[0] == (byte) 0x80 || s.baseColumns == null ? 0xF1 : 0xF4);
		if (fetch) {
			fetch(s, items);
		}
	}

	/** The next block of rows (or the one the scroll option names) from the open cursor. */
	private void fetch(Stmt s, Map<Integer, byte[]> items) throws SQLException {
		if (s.rows == null) {
			throw new SQLException("Cursor " + s.cursor + " not open.", "24501", -501);
		}
		int option = 0, distance = 0;
		byte[] scroll = items.get(0x380E);
		if (scroll != null) {
			option = IbmiStandIn.getShort(scroll, 0);
			distance = scroll.length >= 6 ? IbmiStandIn.getInt(scroll, 2) : 0;
		}
		int block = 1;
		if (items.containsKey(0x380C)) {
			block = Math.max(1, IbmiStandIn.getInt(items.get(0x380C), 0));
		} else if (items.containsKey(0x3834)) { // buffer size
			block = Math.max(1, IbmiStandIn.getInt(items.get(0x3834), 0) / Math.max(1, rowSize(s.rowFields)));
		}
		int n = s.rows.size(), first;
		switch (option) {
		case 1: first = s.pos - 1; block = 1; break; // previous
		case 2: first = 0; break; // first
		case 3: first = n - 1; block = 1; break; // last
		case 4: s.pos = -1; first = -1; block = 0; break; // before first
		case 5: s.pos = n; first = n; block = 0; break; // after last
		case 6: first = s.pos; block = 1; break; // current
		case 7: first = s.pos + distance; block = 1; break; // relative
		case 8: first = distance - 1; block = 1; break; // direct
		default: first = s.pos + 1; break; // next
		}
		if (block == 0) {
			return;
		}
		if (first < 0 || first >= n) {
			s.pos = first < 0 ? -1 : n;
			errorClass = 1;
			returnCode = 100;
			return;
		}
		int last = Math.min(n, first + block);
		resultRows = s.rows.subList(first, last);
		resultFields = s.rowFields;
		s.pos = last - 1;
	}

	/** The parameter rows of a request's data, in the format the client describes (or the statement's). */
	private List<Object[]> parameters(Stmt s, Map<Integer, byte[]> items, int descriptor) {
		List<Object[]> rows = new ArrayList<>();
		byte[] data = items.get(0x381F);
		Field[] format = descriptors.getOrDefault(descriptor, s.params);
		if (data == null || format == null) {
			rows.add(new Object[0]);
			return rows;
		}
		int count = IbmiStandIn.getInt(data, 4), columns = IbmiStandIn.getShort(data, 8), indicator = IbmiStandIn.getShort(data, 10);
		int rowSize = IbmiStandIn.getInt(data, 16);
		int dataOffset = 20 + count * columns * indicator;
		for (int r = 0; r < count; r++) {
			Object[] row = new Object[columns];
			int off = dataOffset + r * rowSize;
			for (int c = 0; c < columns && c < format.length; c++) {
				boolean isNull = indicator > 0 && (short) IbmiStandIn.getShort(data, 20 + indicator * (r * columns + c)) < 0;
				row[c] = isNull ? null : value(format[c], data, off);
				off += format[c].length;
			}
			rows.add(row);
		}
		if (rows.isEmpty()) {
			rows.add(new Object[0]);
		}
		return rows;
	}

	// ---- CALLs answered here: the catalog procedures of the driver's metadata, QCMDEXC

	private void special(Stmt s, Matcher call, Object[] values) throws SQLException {
		String name = call.group(1).replaceAll("\\s", "").toUpperCase();
		List<String> args = new ArrayList<>();
		int v = 0;
		for (String a : call.group(2).split(",(?=(?:[^']*'[^']*')*[^']*$)")) {
			a = a.trim();
			if (a.equals("?")) {
				args.add(v < values.length && values[v] != null ? values[v].toString() : null);
				v++;
			} else {
				args.add(a.startsWith("'") ? a.substring(1, a.length() - 1).replace("''", "'") : a);
			}
		}
		if (name.endsWith("QCMDEXC")) {
			String command = args.get(0).trim();
			Matcher crtlib = Pattern.compile("(?i)(?:QSYS/)?CRTLIB\\s+(?:LIB\\()?(\\w+)\\)?.*").matcher(command);
			// Only CRTLIB is run here; any other command fails with -443, while QCMDEXC on IBM i
			// runs any CL command.
			if (!crtlib.matches()) {
				throw new SQLException("Command " + command + " not run.", "38501", -443);
			}
			try (Statement st = db.createStatement()) {
				st.execute("CREATE SCHEMA " + crtlib.group(1).toUpperCase());
			}
			System.out.println("database: library " + crtlib.group(1).toUpperCase() + " created");
			return;
		}
		DatabaseMetaData md = db.getMetaData();
		String options = args.size() > 4 && args.get(4) != null ? args.get(4).toUpperCase() : "";
		ResultSet rs;
		switch (name.substring(name.indexOf('.') + 1)) {
		case "SQLTABLES":
			if (options.contains("GETSCHEMAS=1")) {
				rs = md.getSchemas();
			} else {
				String types = args.size() > 3 ? args.get(3) : null;
				rs = md.getTables(null, pattern(args.get(1)), pattern(args.get(2)), types == null || types.isEmpty() || types.equals("%") ? null : types.split(","));
			}
			break;
		case "SQLCOLUMNS": // *ALL: every column
			rs = md.getColumns(null, pattern(args.get(1)), pattern(args.get(2)), "*ALL".equals(args.get(3)) ? null : pattern(args.get(3)));
			break;
		case "SQLPRIMARYKEYS":
			rs = md.getPrimaryKeys(null, args.get(1), args.get(2));
			break;
		// Only these three catalog procedures are answered; others, such as SQLPROCEDURES or
		// SQLFOREIGNKEYS, fail here with -440, although IBM i provides them in SYSIBM.
		default:
			throw new SQLException("Procedure " + name + " not found.", "42884", -440);
		}
		s.pendingFields = fields(rs.getMetaData());
		s.pending = rows(rs, s.pendingFields);
		if (name.endsWith("SQLCOLUMNS")) { // the catalog's type names as DB2 for i gives them
			s.pending.forEach(r -> r[5] = "CHARACTER".equals(r[5]) ? "CHAR" : r[5]);
		}
		s.pending.removeIf(r -> r[0] != null && r[0].toString().matches("INFORMATION_SCHEMA|SYSTEM_LOBS") || r.length > 1 && r[1] != null && r[1].toString().matches("INFORMATION_SCHEMA|SYSTEM_LOBS"));
		results = 1;
	}

	private static String pattern(String p) {
		return p == null || p.isEmpty() ? null : p;
	}

	// ---- fields, values, formats

	private Field[] fields(ResultSetMetaData md) throws SQLException {
		Field[] f = new Field[md.getColumnCount()];
		for (int i = 0; i < f.length; i++) {
			f[i] = field(md.getColumnLabel(i + 1), md.getColumnType(i + 1), md.getPrecision(i + 1), md.getScale(i + 1));
		}
		return f;
	}

	/** The IBM i type of a JDBC type: all nullable; text as VARCHAR in UTF-16. */
	private Field field(String name, int jdbcType, int precision, int scale) {
		Field f = new Field();
		f.name = name == null ? "" : name;
		f.ccsid = host.ccsid;
		switch (jdbcType) {
		case Types.INTEGER:
			f.type = 497; f.length = 4; f.precision = 10;
			break;
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BOOLEAN:
			f.type = 501; f.length = 2; f.precision = 5;
			break;
		case Types.BIGINT:
			f.type = 493; f.length = 8; f.precision = 19;
			break;
		case Types.DECIMAL:
		case Types.NUMERIC:
			f.type = 485;
			f.precision = precision <= 0 || precision > 31 ? 31 : precision;
			// The scale is capped at 15 although the precision may reach 31. For example, a
			// DECIMAL(31,20) column is described with scale 15 and its values are rounded half up
			// to 15 places when sent, while DB2 for i keeps the declared scale.
			f.scale = Math.max(0, Math.min(scale, Math.min(f.precision, 15)));
			f.length = f.precision / 2 + 1;
			break;
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			// REAL is described and sent as an 8-byte double here, while DB2 for i describes REAL
			// as a 4-byte float.
			f.type = 481; f.length = 8; f.precision = 53;
			break;
		case Types.DATE:
			f.type = 385; f.length = 10; f.precision = 10;
			break;
		case Types.TIME:
			f.type = 389; f.length = 8; f.precision = 8;
			break;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			f.type = 393; f.length = 26; f.precision = 26; f.scale = 6;
			break;
		default:
			// Every other type becomes a UTF-16 VARCHAR of at most 4000 characters, and longer
			// values are cut to that length when sent. CHAR columns also lose their fixed length
			// and their own CCSID, both of which DB2 for i reports.
			int chars = precision <= 0 || precision > 4000 ? 4000 : precision;
			f.type = 449; f.ccsid = 1200; f.length = 2 + 2 * chars; f.precision = chars;
			break;
		}
		return f;
	}

	private static int rowSize(Field[] fields) {
		int size = 0;
		for (Field f : fields) {
			size += f.length;
		}
		return size;
	}

	private List<Object[]> rows(ResultSet rs, Field[] fields) throws SQLException {
		List<Object[]> rows = new ArrayList<>();
		try (rs) {
			while (rs.next()) {
				Object[] row = new Object[fields.length];
				for (int i = 0; i < row.length; i++) {
					row[i] = fields[i].type == 449 ? rs.getString(i + 1) : rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/** A value of the client's data in a field's format. */
	private Object value(Field f, byte[] b, int off) {
		switch (f.type & 0xFFFE) {
		case 448:
		case 456:
			return string(b, off + 2, IbmiStandIn.getShort(b, off), f.ccsid);
		case 464:
		case 472:
			return string(b, off + 2, 2 * IbmiStandIn.getShort(b, off), f.ccsid);
		case 496:
			return IbmiStandIn.getInt(b, off);
		case 500:
			return (int) (short) IbmiStandIn.getShort(b, off);
		case 492:
			return ((long) IbmiStandIn.getInt(b, off) << 32) | (IbmiStandIn.getInt(b, off + 4) & 0xFFFFFFFFL);
		case 480:
			return f.length == 4 ? (double) Float.intBitsToFloat(IbmiStandIn.getInt(b, off))
					: Double.longBitsToDouble(((long) IbmiStandIn.getInt(b, off) << 32) | (IbmiStandIn.getInt(b, off + 4) & 0xFFFFFFFFL));
		case 484:
			return new AS400PackedDecimal(f.precision, f.scale).toObject(b, off);
		case 488:
			return new AS400ZonedDecimal(f.precision, f.scale).toObject(b, off);
		case 384:
			return java.sql.Date.valueOf(string(b, off, f.length, f.ccsid).trim());
		case 388:
			return java.sql.Time.valueOf(string(b, off, f.length, f.ccsid).trim().replace('.', ':'));
		case 392: {
			String t = string(b, off, f.length, f.ccsid).trim();
			return java.sql.Timestamp.valueOf(t.substring(0, 10) + " " + t.substring(11, 19).replace('.', ':') + t.substring(19));
		}
		case 908:
			return Arrays.copyOfRange(b, off + 2, off + 2 + IbmiStandIn.getShort(b, off));
		case 912:
			return Arrays.copyOfRange(b, off, off + f.length);
		default:
			return string(b, off, f.length, f.ccsid);
		}
	}

	/** Extended result data: header, the rows' null indicators, the rows. */
	private byte[] data(Field[] fields, List<Object[]> rows) {
		int rowSize = rowSize(fields);
		int indicators = rows.size() * fields.length * 2;
		byte[] d = new byte[20 + indicators + rows.size() * rowSize];
		IbmiStandIn.putInt(d, 0, 1);
		IbmiStandIn.putInt(d, 4, rows.size());
		IbmiStandIn.putShort(d, 8, fields.length);
		IbmiStandIn.putShort(d, 10, 2);
		IbmiStandIn.putInt(d, 16, rowSize);
		for (int r = 0; r < rows.size(); r++) {
			int off = 20 + indicators + r * rowSize;
			for (int c = 0; c < fields.length; c++) {
				Object v = rows.get(r)[c];
				if (v == null) {
					IbmiStandIn.putShort(d, 20 + 2 * (r * fields.length + c), 0xFFFF);
				} else {
					put(fields[c], v, d, off);
				}
				off += fields[c].length;
			}
		}
		return d;
	}

	private void put(Field f, Object v, byte[] d, int off) {
		switch (f.type & 0xFFFE) {
		case 496:
			IbmiStandIn.putInt(d, off, number(v).intValue());
			break;
		case 500:
			IbmiStandIn.putShort(d, off, number(v).intValue());
			break;
		case 492: {
			long l = number(v).longValue();
			IbmiStandIn.putInt(d, off, (int) (l >> 32));
			IbmiStandIn.putInt(d, off + 4, (int) l);
			break;
		}
		case 480: {
			long l = Double.doubleToLongBits(number(v).doubleValue());
			IbmiStandIn.putInt(d, off, (int) (l >> 32));
			IbmiStandIn.putInt(d, off + 4, (int) l);
			break;
		}
		case 484: {
			BigDecimal bd = v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(number(v).toString());
			new AS400PackedDecimal(f.precision, f.scale).toBytes(bd.setScale(f.scale, RoundingMode.HALF_UP), d, off);
			break;
		}
		case 384:
		case 388:
		case 392: {
			String t = v.toString();
			if (v instanceof java.sql.Time) {
				t = t.replace(':', '.');
			} else if (v instanceof java.sql.Timestamp) {
				t = (t + "000000").substring(0, 10) + "-" + t.substring(11, 19).replace(':', '.') + "." + (t.substring(20) + "000000").substring(0, 6);
			}
			System.arraycopy(IbmiStandIn.text(t, f.length, f.ccsid), 0, d, off, f.length);
			break;
		}
		default: { // VARCHAR in UTF-16
			String s = v instanceof byte[] ? new String((byte[]) v, StandardCharsets.ISO_8859_1) : v.toString();
			byte[] b = s.getBytes(StandardCharsets.UTF_16BE);
			int len = Math.min(b.length, f.length - 2);
			IbmiStandIn.putShort(d, off, len);
			System.arraycopy(b, 0, d, off + 2, len);
			break;
		}
		}
	}

	private static Number number(Object v) {
		return v instanceof Number ? (Number) v : v instanceof Boolean ? ((Boolean) v ? 1 : 0) : new BigDecimal(v.toString().trim());
	}

	/**
	 * Super extended data format: header (consistency token, field count, date/time formats,
	 * record size), 48 bytes a field, then each field's name (LL, CP 3840, CCSID, name).
	 */
	private byte[] format(Field[] fields, boolean parameters) {
		byte[][] names = new byte[fields.length][];
		int total = 16 + 48 * fields.length;
		for (int i = 0; i < fields.length; i++) {
			byte[] n = IbmiStandIn.text(fields[i].name, fields[i].name.length(), host.ccsid);
			names[i] = concat(IbmiStandIn.int4(8 + n.length), short2(0x3840), short2(host.ccsid), n);
			total += names[i].length;
		}
		byte[] f = new byte[total];
		IbmiStandIn.putInt(f, 0, 1);
		IbmiStandIn.putInt(f, 4, fields.length);
		IbmiStandIn.putInt(f, 12, rowSize(fields));
		int var = 16 + 48 * fields.length;
		for (int i = 0; i < fields.length; i++) {
			int o = 16 + 48 * i;
			Field x = fields[i];
			IbmiStandIn.putShort(f, o, 48);
			IbmiStandIn.putShort(f, o + 2, x.type);
			IbmiStandIn.putInt(f, o + 4, x.length);
			IbmiStandIn.putShort(f, o + 8, x.scale);
			IbmiStandIn.putShort(f, o + 10, x.precision);
			IbmiStandIn.putShort(f, o + 12, x.ccsid);
			f[o + 14] = (byte) (parameters ? 0xF0 : 0);
			IbmiStandIn.putInt(f, o + 32, var - o);
			IbmiStandIn.putInt(f, o + 36, names[i].length);
			System.arraycopy(names[i], 0, f, var, names[i].length);
			var += names[i].length;
		}
		return f;
	}

	/** The fields of a format the client sends: extended (64 bytes a field) or original (54). */
	private Field[] format(byte[] f, int repeat) {
		if (f == null) {
			return null;
		}
		if (repeat == 0) { // original: consistency token, count (2), record size (2), then 54 bytes a field
			repeat = 54;
			Field[] fields = new Field[IbmiStandIn.getShort(f, 4)];
			for (int i = 0; i < fields.length; i++) {
				int o = 8 + i * repeat;
				fields[i] = new Field();
				fields[i].type = IbmiStandIn.getShort(f, o + 2);
				fields[i].length = IbmiStandIn.getShort(f, o + 4);
				fields[i].scale = IbmiStandIn.getShort(f, o + 6);
				fields[i].precision = IbmiStandIn.getShort(f, o + 8);
				fields[i].ccsid = IbmiStandIn.getShort(f, o + 10);
			}
			return fields;
		}
		Field[] fields = new Field[IbmiStandIn.getInt(f, 4)];
		for (int i = 0; i < fields.length; i++) {
			int o = 16 + i * repeat;
			fields[i] = new Field();
			fields[i].type = IbmiStandIn.getShort(f, o + 2);
			fields[i].length = IbmiStandIn.getInt(f, o + 4);
			fields[i].scale = IbmiStandIn.getShort(f, o + 8);
			fields[i].precision = IbmiStandIn.getShort(f, o + 10);
			fields[i].ccsid = IbmiStandIn.getShort(f, o + 12);
		}
		return fields;
	}

	/** SQLCA: SQLCODE, rows changed (ERRD3), result sets (ERRD2), cursor updatability (WARN5), SQLSTATE. */
	private byte[] sqlca(int sqlcode, String state) {
		byte[] c = new byte[136];
		System.arraycopy(IbmiStandIn.text("SQLCA", 8, host.ccsid), 0, c, 0, 8);
		IbmiStandIn.putInt(c, 8, 136);
		IbmiStandIn.putInt(c, 12, sqlcode);
		System.arraycopy(IbmiStandIn.text("QSQSTAND", 8, host.ccsid), 0, c, 88, 8);
		IbmiStandIn.putInt(c, 100, results);
		IbmiStandIn.putInt(c, 104, updated);
		System.arraycopy(IbmiStandIn.text("", 11, host.ccsid), 0, c, 120, 11);
		c[124] = warn5;
		System.arraycopy(IbmiStandIn.text(state == null ? "HY000" : state, 5, host.ccsid), 0, c, 131, 5);
		return c;
	}

	/**
	 * Server attributes: ISO dates and times, period as decimal separator, SQL naming, the job's
	 * CCSID, functional level V7R3M0 0010, job name.
	 */
	private byte[] serverAttributes() {
		byte[] a = new byte[2 + 116];
		int o = 2;
		IbmiStandIn.putShort(a, o, 5);
		IbmiStandIn.putShort(a, o + 2, 1);
		IbmiStandIn.putShort(a, o + 4, 2);
		IbmiStandIn.putShort(a, o + 6, 1);
		IbmiStandIn.putShort(a, o + 19, host.ccsid);
		Object[][] texts = { { 23, "ENU", 3 }, { 26, "*HEX", 10 }, { 36, "", 10 }, { 46, "2924", 4 }, { 50, "V7R3M00010", 10 },
				{ 60, "*N", 18 }, { 78, "", 10 }, { 88, "QZDASOINITQUSER     000004", 26 } };
		for (Object[] t : texts) {
			System.arraycopy(IbmiStandIn.text((String) t[1], (Integer) t[2], host.ccsid), 0, a, o + (Integer) t[0], (Integer) t[2]);
		}
		return a;
	}

	private static byte[] short2(int v) {
		byte[] b = new byte[2];
		IbmiStandIn.putShort(b, 0, v);
		return b;
	}

	private static byte[] concat(byte[]... parts) {
		int len = 0;
		for (byte[] p : parts) {
			len += p.length;
		}
		byte[] b = new byte[len];
		int off = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, b, off, p.length);
			off += p.length;
		}
		return b;
	}
}
