package com.pelladex.intview.sql.editor;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.SqlAgent;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manages the rows of a table read by a select (the "custom editor" action): the key column and
 * the value column of each row. A row's value is modified, a row is added (its key from the
 * counter when enabled, with the constant values of the additional fields) or deleted, always
 * through the select's updatable ResultSet.
 */
public class SqlEditorMgr {

	private SqlAgent agent;
	private String sql;
	private String key;
	private String value;
	private boolean counterEnabled;
	/** Select giving the key of a new row (first column of the first row) */
	private String counter;
	private Map<String, String> addFields;
	/** Text of the field the editor is opened from: the key selected on opening */
	private String current;

	public SqlEditorMgr(SqlAgent agent, String sql, String key, String value, boolean counterEnabled, String counter,
			Map<String, String> addFields, String current) {
		this.agent = agent;
		this.sql = sql;
		this.key = key;
		this.value = value;
		this.counterEnabled = counterEnabled;
		this.counter = counter;
		this.addFields = addFields;
		// Trimmed, with null turned into "", to match the keys that getRows returns.
		this.current = current == null ? "" : current.trim();
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getCurrent() {
		return current;
	}

	public boolean isCounterEnabled() {
		return counterEnabled;
	}

	/**
	 * @return the select's rows as key/value pairs, in the select's order
	 */
	public List<String[]> getRows() throws SqlException {
		List<String[]> rows = new ArrayList<>();
		ResultSet rs = null;
		try {
			rs = agent.executeSelect(sql, false);
			while (rs.next()) {
				// Keys and values are trimmed, and a null column value becomes "".
				rows.add(new String[] { trim(rs.getString(key)), trim(rs.getString(value)) });
			}
			return rows;
		} catch (SqlException e) {
			// Rethrown as is, so an SqlException is not wrapped a second time.
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.read"), e);
		} finally {
			agent.closeSelect(rs);
		}
	}

	/**
	 * Modifies the value of the row with the given key
	 */
	public void update(String rowKey, String newValue) throws SqlException {
		edit(rowKey, newValue, false);
	}

	/**
	 * Deletes the row with the given key
	 */
	public void delete(String rowKey) throws SqlException {
		edit(rowKey, null, true);
	}

	/**
	 * Adds a row; with the counter enabled the given key is ignored and read from the counter
	 * 
	 * @return the key of the new row
	 */
	public String insert(String rowKey, String newValue) throws SqlException {
		ResultSet rs = null;
		try {
			if (counterEnabled) {
				rs = agent.executeSelect(counter, false);
				// Only the first column of the first row is used. An empty result makes getString
				// fail, which is reported as an update error.
				rs.next();
				rowKey = trim(rs.getString(1));
				// The counter ResultSet is closed before rs is reused; finally closes whichever
				// one is still held.
				agent.closeSelect(rs);
			}
			// The true flag asks for the updatable ResultSet needed by moveToInsertRow.
			rs = agent.executeSelect(sql, true);
			rs.moveToInsertRow();
			put(rs, key, rowKey);
			put(rs, value, newValue);
			for (Map.Entry<String, String> f : addFields.entrySet()) {
				put(rs, f.getKey(), f.getValue());
			}
			rs.insertRow();
			return rowKey;
		} catch (SqlException e) {
			throw e;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.update"), e);
		} finally {
			agent.closeSelect(rs);
		}
	}

	private void edit(String rowKey, String newValue, boolean delete) throws SqlException {
		ResultSet rs = null;
		try {
			rs = agent.executeSelect(sql, true);
			while (rs.next()) {
				// Only the first row whose trimmed key matches is changed. If no row matches,
				// nothing happens and no error is raised.
				if (trim(rs.getString(key)).equals(rowKey)) {
					if (delete) {
						rs.deleteRow();
					} else {
						put(rs, value, newValue);
						rs.updateRow();
					}
					return;
				}
			}
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.update"), e);
		} finally {
			agent.closeSelect(rs);
		}
	}

	/** Writes the text into the column, as a number when the column is numeric */
	private static void put(ResultSet rs, String column, String text) throws Exception {
		switch (rs.getMetaData().getColumnType(rs.findColumn(column))) {
		// For numeric columns the text is parsed, for example " 12.50 " becomes 12.50. Non-numeric
		// text throws and is wrapped by the caller.
		case Types.NUMERIC, Types.DECIMAL, Types.INTEGER, Types.SMALLINT, Types.BIGINT, Types.TINYINT:
			rs.updateBigDecimal(column, new BigDecimal(text.trim()));
			break;
		default:
			rs.updateString(column, text);
		}
	}

	private static String trim(String s) {
		return s == null ? "" : s.trim();
	}
}
