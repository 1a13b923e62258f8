/*
 * Implements the SQL agent for DB2 on IBM i through the IBM Toolbox for Java JDBC driver. It opens
 * the inherited connection using driver properties read from connProps, creates the intviewdb
 * library and its tables, and rebuilds the flat document index table. The select and update
 * overrides pass their SQL through fixSql before handing it to the parent. createDataBase and
 * createDocIndexDataBase open the connection when conn is null, and the metadata methods also
 * reopen it when it is closed. Listing users and checking admin rights always throw on this
 * platform.
 */
package com.pelladex.intview.sql;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

/**
 * Relies on the inherited conn and connProps fields: openConnection stores the connection in conn,
 * and every other method here reuses it.
 */
public class DB2400SqlAgent extends SqlAgent {

	@Override
	public boolean openConnection(boolean specificDb) throws IntViewException {
		try {
			// Loads the Toolbox driver class so DriverManager can resolve the jdbc:as400 URL; if
			// the class is absent, the message is formatted with the platform name.
			Class.forName("com.ibm.as400.access.AS400JDBCDriver");
		} catch (ClassNotFoundException e) {
			throw new SqlException(ExceptionType.ERROR, String.format(Messages.getString("error.sql.driver"), "DB2400"), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		try {
			Properties p = new Properties();
			String user = connProps.getProperty("sql.user");
			// Credentials are copied only when present, so a missing sql.user or sql.password
			// leaves that driver property unset rather than set to null.
			if (user != null)
				p.setProperty("user", user);
			String password = connProps.getProperty("sql.password");
			if (password != null)
				p.setProperty("password", password);
			// Toolbox driver option that makes binary columns come back as character data.
			p.setProperty("translate binary", "true");
			// Boolean.valueOf with the "false" default means only a case-insensitive "true" turns
			// on the secure (SSL) connection; any other value or a missing key leaves it off.
			if (Boolean.valueOf(connProps.getProperty("sql.encryption", "false")))
				p.setProperty("secure", "true");
			// With specificDb the library list becomes the job's *LIBL plus intviewdb, so
			// unqualified table names used by the select and update methods can resolve there.
			if (specificDb)
				p.setProperty("libraries", "*LIBL intviewdb");
			// A missing sql.server property makes trim throw a NullPointerException, which the
			// catch below turns into the same dbopen SqlException as a failed connect.
			String connString = new StringBuilder("jdbc:as400://").append(connProps.getProperty("sql.server").trim()).toString();
			conn = DriverManager.getConnection(connString, p);
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbopen"), e);
		}
		// Failures are reported only as exceptions, so a normal return is always true.
		return true;
	}

	@Override
	public boolean createDataBase() throws IntViewException {
		// Opens with the default library list, since intviewdb does not exist until this method
		// creates it.
		if (conn == null)
			openConnection(false);
		Statement st = null;
		try {
			st = conn.createStatement();
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
		}
		try {
			String crtlib = "CRTLIB intviewdb aut(*all)";
			// Runs the CL command through QCMDEXC, which takes the command text and its length as
			// a DECIMAL(15,5) value. The command here is 26 characters, so the literal becomes
			// 0000000026.00000: ten integer digits and five decimals.
			st.execute(new StringBuilder("call qsys.qcmdexc('").append(crtlib).append("', 00000000").append(Integer.toString(crtlib.length())).append(".00000)").toString());
			// Tables and their primary keys are created one statement at a time in this order; the
			// first failure stops the sequence, and any objects already made stay in place.
			st.execute("CREATE TABLE intviewdb.ivfieldrules ("
				+ "		   ivuser varchar(10), "
				+ "		   ivfield varchar(10), "
				+ "		   ivrecord varchar(10), "
				+ "		   ivfile varchar(10), "
				+ "		   ivhidden char(1), "
				+ "		   ivprotected char(1), "
				+ "		   ivcclass varchar(256), "
				+ "		   ivvclassparms varchar(1024), "
				+ "		   ivchartparm varchar(256) , "
				+ "		   ivsetdft char(1), "
				+ "		   ivonlydft char(1), "
				+ "		   ivdftval varchar(2048), "
				+ "		   ivbackground int, "
				+ "		   ivforeground int"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivfieldrules ADD CONSTRAINT intviewdb.ivfieldrulespk PRIMARY KEY("
				+ "		   ivuser, "
				+ "		   ivfield, "
				+ "		   ivrecord, "
				+ "		   ivfile"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivdocprops ("
				+ "		   ivdname varchar(10), "
				+ "		   ivddes varchar(2048), "
				+ "		   ivdtyp char(1), "
				+ "          ivdmandatory char(1), "
				+ "          ivdevervisible char(1), "
				+ "		   ivdfixedvals varchar(2048), "
				+ "		   ivdsqlfld varchar(256), "
				+ "		   ivdsqltbl varchar(256), "
				+ "		   ivdsqloflds varchar(2048)"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivdocprops ADD CONSTRAINT intviewdb.ivdocpropspk PRIMARY KEY("
				+ "		   ivdname"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivdocviews ("
				+ "		   ivdvname varchar(10), "
				+ "		   ivdvdes varchar(2048), "
				+ "		   ivdvcprops varchar(2048)"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivdocviews ADD CONSTRAINT intviewdb.ivdocviewspk PRIMARY KEY("
				+ "		   ivdvname"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivdocacts ("
				+ "		   ivdaname varchar(10), "
				+ "		   ivdatype varchar(10), "
				+ "		   ivdades varchar(2048), "
				+ "		   ivdavalue varchar(2048)"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivdocacts ADD CONSTRAINT intviewdb.ivdocactspk PRIMARY KEY("
				+ "		   ivdaname"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivdocsave ("
				+ "		   ivdsfssave char(1), "
				+ "		   ivdsbase varchar(2048), "
				+ "		   ivdsprops varchar(2048)"
				+ ")");
			// GENERATED ALWAYS with CYCLE means the database assigns did itself and wraps back to
			// 1 after the bigint maximum.
			st.execute("CREATE TABLE intviewdb.ivddocs (did bigint NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1 INCREMENT BY 1 CYCLE) , ddoc blob, ddocpath varchar(2048), ddesc varchar(2048), dname varchar(2048), dcrtdate date, dmoddate date, dcrtuser varchar(10), dmoduser varchar(10), dauto smallint )");
			st.execute("ALTER TABLE intviewdb.ivddocs ADD CONSTRAINT intviewdb.ivdocspk PRIMARY KEY("
				+ "		   did"
				+ ")");
			st.execute("CREATE TABLE  intviewdb.ivchart (chartid bigint NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1 INCREMENT BY 1 CYCLE), charttit varchar(255), chartsql varchar(4096), chartparms varchar(4096), charttime varchar(10), chartuser varchar(10), chartinfo varchar(4096), chartprg int )");
			st.execute("CREATE TABLE  intviewdb.ivchartview (chviewid bigint NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1 INCREMENT BY 1 CYCLE), chartid2 bigint , chviewvideofile varchar(10), chviewvideoformat varchar(10), chviewuser varchar(10), chviewseqz int )");
			st.execute("ALTER TABLE intviewdb.ivchart ADD CONSTRAINT intviewdb.ivchartpk PRIMARY KEY("
				+ "		   chartid"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivchartview ADD CONSTRAINT intviewdb.ivchartviewpk PRIMARY KEY("
				+ "		   chviewid"
				+ ")");
			st.execute("CREATE TABLE  intviewdb.ivdjoinda (ddocid bigint, dattrid varchar(10), dattseq int, dattrval varchar(2048))");
			st.execute("ALTER TABLE intviewdb.ivdjoinda ADD CONSTRAINT intviewdb.ivdjoindapk PRIMARY KEY("
				+ "		   ddocid, dattrid, dattseq"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivfieldactions ("
				+ "		   ivauser varchar(10), "
				+ "		   ivafield varchar(10), "
				+ "		   ivarecord varchar(10), "
				+ "		   ivafile varchar(10), "
				+ "		   ivaprg int, "
				+ "		   ivaclass varchar(256), "
				+ "		   ivadescr varchar(256), "
				+ "		   ivaclassparms varchar(8192), "
				+ "		   ivafallback varchar(256), "
				+ "		   ivamenu varchar(256)"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivfieldactions ADD CONSTRAINT intviewdb.ivfieldactionspk PRIMARY KEY("
				+ "		   ivauser, "
				+ "		   ivafield, "
				+ "		   ivarecord, "
				+ "		   ivafile, "
				+ "          ivaprg"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivdevents ("
				+ "		   ivdeuser varchar(10), "
				+ "		   ivdeprop varchar(10), "
				+ "		   ivdepropv varchar(256), "
				+ "		   ivdetype varchar(10), "
				+ "		   ivdeact varchar(10)"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivdevents ADD CONSTRAINT intviewdb.ivdeventspk PRIMARY KEY("
				+ "		   ivdeuser, ivdeprop, ivdepropv, ivdetype, ivdeact"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivdauths ("
				+ "		   ivdauser varchar(10), "
				+ "		   ivdaprop varchar(10), "
				+ "		   ivdapropv varchar(256), "
				+ "		   ivdaadd char(1), "
				+ "		   ivdaread char(1), "
				+ "		   ivdamodify char(1), "
				+ "		   ivdadel char(1)"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivdauths ADD CONSTRAINT intviewdb.ivdauthpk PRIMARY KEY("
				+ "		   ivdauser, ivdaprop, ivdapropv"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivfieldhelp ("
				+ "		   ivhfield varchar(10), "
				+ "		   ivhrecord varchar(10), "
				+ "		   ivhfile varchar(10), "
				+ "		   ivhhelpfile varchar(1024), "
				+ "		   ivhtext clob"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivfieldhelp ADD CONSTRAINT intviewdb.ivfieldhelppk PRIMARY KEY("
				+ "		   ivhfield, "
				+ "		   ivhrecord, "
				+ "		   ivhfile"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivddocslog (dlogusr varchar(10), dlogdate date, dlogtime time, dlogdname varchar(2048), dlogdescr varchar(2048))");
			// The CCSID 1208 clause stores translated text as UTF-8, while the other columns keep
			// the default encoding.
			st.execute("CREATE TABLE intviewdb.ivconsttrans ("
				+ "		   ivclocale varchar(12), "
				+ "		   ivctext varchar(256), "
				+ "		   ivctrans varchar(256) CCSID 1208"
				+ ")");
			st.execute("ALTER TABLE intviewdb.ivconsttrans ADD CONSTRAINT intviewdb.ivconsttranspk PRIMARY KEY("
				+ "		   ivclocale, "
				+ "		   ivctext"
				+ ")");
			st.execute("CREATE TABLE intviewdb.ivnactions ("
					+ "  id  bigint NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1 INCREMENT BY 1 CYCLE), "
					+ " ivaclass varchar(256) DEFAULT NULL,  "
					+ " ivaclassparms varchar(8192) NOT NULL, "
					+ " ivadescr varchar(256) DEFAULT NULL,  "
					+ " ivamenu varchar(256) DEFAULT NULL, "
					+ " ivafallback varchar(256) DEFAULT NULL,  "
					+ " ivaprg int "
					+ ")");
			st.execute("ALTER TABLE intviewdb.ivnactions ADD CONSTRAINT intviewdb.ivnactionspk PRIMARY KEY( id )");
			st.execute("CREATE TABLE intviewdb.ivnuseractions ("
					+ "  id  bigint NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1 INCREMENT BY 1 CYCLE), "
					+ " user varchar(45) NOT NULL,  "
					+ " azione int"
					+ ")");
			st.execute("ALTER TABLE intviewdb.ivnuseractions ADD CONSTRAINT intviewdb.ivnuseractionsspk PRIMARY KEY( id )");
			st.execute("CREATE TABLE intviewdb.ivnfieldactions ("
					+ "  ivafield varchar(10) NOT NULL DEFAULT '', "
					+ " ivarecord varchar(10) NOT NULL DEFAULT '', "
					+ " ivafile varchar(10) NOT NULL DEFAULT '', "
					+ " azione int NOT NULL, "
					+ " id  bigint NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 1 INCREMENT BY 1 CYCLE)"
					+ ")");
			st.execute("ALTER TABLE intviewdb.ivnfieldactions ADD CONSTRAINT intviewdb.ivnfieldactionspk PRIMARY KEY( id )");
		} catch (Exception e) {
			// Close errors are swallowed so the thrown SqlException carries the original SQL
			// failure as its cause.
			try {
				st.close();
			} catch (Exception e1) {
			}
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
		} finally {
			// Runs on both paths, so on failure close is attempted again; errors from it are
			// ignored.
			try {
				st.close();
			} catch (SQLException e) {
			}
		}
		// Builds the flat index table with only its fixed columns, since no attribute names are
		// passed.
		createDocIndexDataBase(null);
		return true;
	}

	@Override
	public boolean createDocIndexDataBase(List<String> attributes) throws IntViewException {
		// Like createDataBase, opens without the intviewdb library in the list; every table name
		// below is qualified.
		if (conn == null)
			openConnection(false);
		Statement st = null;
		try {
			st = conn.createStatement();
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
		}
		try {
			// Any error, including the table not existing yet on a first run, is ignored so the
			// CREATE below can go ahead.
			st.execute("DROP TABLE intviewdb.ivddocsflat ");
		} catch (Exception e) {
		}
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TABLE intviewdb.ivddocsflat (ddocid bigint, ddesc varchar(255), dname varchar(255), dcrtuser varchar(10), dmoduser varchar(10), dauto smallint, dcrtdate date, dmoddate date ");
			// A null list adds no extra columns.
			if (attributes != null)
				for (String string : attributes) {
					// Each attribute name is inserted as it stands as a column name of type
					// varchar(255); for example, ["COLOR","SIZE"] appends ", COLOR varchar(255) ,
					// SIZE varchar(255) " before the closing parenthesis.
					sb.append(new StringBuilder(", ").append(string).append(" varchar(255) ").toString());
				}
			sb.append(")");
			st.execute(sb.toString());
			st.execute("ALTER TABLE intviewdb.ivddocsflat ADD CONSTRAINT intviewdb.ivddocsflatpk PRIMARY KEY("
				+ "		   ddocid"
				+ ")");
		} catch (Exception e) {
			try {
				st.close();
			} catch (Exception e1) {
			}
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
		} finally {
			try {
				st.close();
			} catch (SQLException e) {
			}
		}
		return true;
	}

	@Override
	public ResultSet executeSelect(String select, boolean updatable) throws IntViewException {
		// The statement is passed through fixSql first and then run by the parent's executeSelect.
		return super.executeSelect(fixSql(select), updatable);
	}

	@Override
	public int executeUpdate(String update) throws IntViewException {
		// Same routing as executeSelect: fixSql, then the parent's executeUpdate.
		return super.executeUpdate(fixSql(update));
	}

	@Override
	public ResultSet getTables(String catalog) throws IntViewException {
		try {
			// Reopens with specificDb true, so intviewdb is in the library list of the new
			// connection.
			if (conn == null || conn.isClosed())
				openConnection(true);
			DatabaseMetaData d = conn.getMetaData();
			String[] ty = { "TABLE" };
			// The catalog argument is used as the schema pattern (the library on this platform),
			// with a null catalog and table pattern, and only the TABLE type is returned.
			return d.getTables(null, catalog, null, ty);
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e);
		}
	}

	@Override
	public ResultSet getTableFields(String catalog, String table) throws IntViewException {
		try {
			if (conn == null || conn.isClosed())
				openConnection(true);
			DatabaseMetaData d = conn.getMetaData();
			// Returns every column of the named table in that schema, because the column pattern
			// is null.
			return d.getColumns(null, catalog, table, null);
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e);
		}
	}

	@Override
	public SqlUser[] getSqlUsers() throws IntViewException {
		// Always throws; listing SQL users is not supported for this database.
		throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.db2400usr"), null);
	}

	@Override
	public synchronized String fixStringSpecialChars(String inp) {
		// Null input comes back as null instead of throwing.
		if (inp == null)
			return null;
		StringBuffer result = new StringBuffer();
		char[] c = inp.toCharArray();
		// Doubles each single quote so the text can sit inside an SQL string literal; for example,
		// O'Brien becomes O''Brien, and other characters are copied unchanged.
		for (char element : c) {
			if (element == '\'')
				result.append('\'');
			result.append(element);
		}
		return result.toString();
	}

	@Override
	public boolean checkIsAdmin(String user) throws IntViewException {
		// Always throws, whatever the user argument, so callers cannot check admin rights through
		// this agent.
		throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.db2400auth"), null);
	}

	@Override
	public boolean isLegacy() {
		// Always reports this agent as legacy.
		return true;
	}

	@Override
	public ResultSet executeSelect(String select, boolean updatable, String preSql) throws IntViewException {
		// fixSql is applied to the select text only; preSql is passed to the parent unchanged.
		return super.executeSelect(fixSql(select), updatable, preSql);
	}

	@Override
	public ResultSet executeSelect(String select, boolean updatable, String preSql, List<?> parms, List<String> parmsNames) throws IntViewException {
		// Parameter values and their names go to the parent as given; only the select text goes
		// through fixSql.
		return super.executeSelect(fixSql(select), updatable, preSql, parms, parmsNames);
	}

	@Override
	public int executeUpdate(String update, List<?> parms, List<String> parmsNames) throws IntViewException {
		// Parameterized form of executeUpdate; only the update text goes through fixSql.
		return super.executeUpdate(fixSql(update), parms, parmsNames);
	}

}
