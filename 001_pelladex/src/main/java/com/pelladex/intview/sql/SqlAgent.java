package com.pelladex.intview.sql;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.SqlException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Subclasses supply the connection. Outside a transaction each call opens its own auto-commit
 * statement; while inTransaction is true, every call goes through the single transaction
 * statement.
 */
public abstract class SqlAgent {

	public enum CloseTransactionType {COMMIT,ROLLBACK}

	protected Properties connProps = null;

	protected Connection conn = null;

	/**
	 * Maps each open ResultSet to the Statement that produced it, so closeSelect can close that
	 * statement. An entry stays until closeSelect is called with its ResultSet.
	 */
	private HashMap resultSetStatements = null;
	private Statement transactionStatement = null;
	private boolean inTransaction = false;


	public SqlAgent() {
		resultSetStatements = new HashMap();
	}

	/**
	 * Load connection propeties
	 */
	public void loadProperties(Properties connProps) {
		this.connProps = connProps;
	}
	
	public boolean isLegacy() {
		return false;
	}

	public abstract boolean openConnection(boolean read) throws SqlException;

	public abstract boolean createDataBase() throws SqlException;

	public abstract boolean createDocIndexDataBase(List indexFields) throws SqlException;

	public abstract ResultSet getTables(String filter) throws SqlException;

	public abstract ResultSet getTableFields(String table, String filter) throws SqlException;

	public abstract SqlUser[] getSqlUsers() throws SqlException;

	/**
	 * Execute the given select with option to update ResultSet
	 */
	public ResultSet executeSelect(String sSql, boolean canUpdate)throws SqlException {
		try {
			if (!inTransaction) {
				Statement lStm = openStatement(canUpdate);
				ResultSet rs = lStm.executeQuery(sSql);
				// Registered so closeSelect can find the statement. Result sets from the
				// transaction statement are never registered.
				resultSetStatements.put(rs, lStm);
				return rs; 
			} else {
				// canUpdate has no effect here: the transaction statement is always scroll
				// sensitive and updatable, and its cursors close at commit.
				return transactionStatement.executeQuery(sSql);
			}
		} catch (Exception e) { 
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.read"),e);
		}
	}

	/**
	 * Close and free resources allocated by the executeSelect method
	 * Even if can result in an exception the system will consider this call
	 * successfull without throwing exceptions
	 */
	public boolean closeSelect(ResultSet rs){
		try {
			// An unregistered or null ResultSet yields no statement, so nothing is closed. Close
			// failures are swallowed and true is always returned.
			Statement lStm = (Statement)resultSetStatements.get(rs);
			resultSetStatements.remove(rs);
			//Execute close only if the ResultSetStatement is present.
			if (lStm!=null) {
				lStm.close();
			}
		} catch (Exception ignoredException) {
		}
		return true;
	}

	/**
	 * Execute the given update
	 */
	public int executeUpdate(String sSql)throws SqlException {
		try {
			int ret;
			if (!inTransaction) {
				Statement lStm = openStatement(true);
				ret = lStm.executeUpdate(sSql);
				// Closed at once because no ResultSet outlives an update.
				lStm.close();
			} else {
				ret = transactionStatement.executeUpdate(sSql);
			}
			return ret;
		} catch (Exception e) { 
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.update"),e);
		}
	}

	/**
	 * Starts a transaction
	 * transactions are implemented opening a long running statement
	 * The execute query will foward the call to this statement until a call to
	 * closeTransaction is invoked
	 */
	public synchronized void openTransaction() throws SqlException {
		try {
			if (conn==null || conn.isClosed()) {
				openConnection(true);
			}
			//1. disable auto commit
			conn.setAutoCommit(false);
			//2. open a long running statement
			transactionStatement = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
			this.inTransaction = true;
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.opentr"),e);
		}
	}

	/**
	 * Responsabile for opening a Statement
	 */
	protected Statement openStatement(boolean canUpdate)throws SqlException,SQLException {
		if (conn==null || conn.isClosed()) {
			openConnection(true);
		}
		// Forces auto commit back on, so each per-call statement commits by itself. Callers reach
		// this only when no transaction is open.
		conn.setAutoCommit(true);
		int concurency = (canUpdate)? ResultSet.CONCUR_UPDATABLE:ResultSet.CONCUR_READ_ONLY;
		Statement lStm = this.conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,concurency);
		return lStm;
	}

	/**
	 * Same steps as openTransaction, but inTransaction is left unchanged.
	 */
	private void beginTransaction() throws SqlException,SQLException {
		if (conn==null || conn.isClosed()) {
			openConnection(true);
		}
		//1. No auto commit
		conn.setAutoCommit(false);
		//2. Open a new long running statement
		this.transactionStatement = this.conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * Closes a transaction by internal means of commit or rollback 
	 * further connections checking and closing must be performed by
	 * further means
	 */
	public synchronized void closeTransaction(CloseTransactionType type)throws SqlException {
		//1. set the flag to false 
		this.inTransaction = false;
		// The flag is already false here, so if commit or rollback throws, later calls stop using
		// the transaction statement.
		try {
			//2. COMMIT OR ROLLBACK
			switch(type) {
			case COMMIT:
				conn.commit();
				break;
			case ROLLBACK:
				conn.rollback();
				break;
			}
			//3. restore auto commit
			conn.setAutoCommit(true);
			// 4. close statement
			this.transactionStatement.close();
		} catch (Exception e) { 
			throw new SqlException(ExceptionType.ERROR,Messages.getString("error.sql.closetr"),e);
		}
	}

	/**
	 * Close down the connection
	 * 
	 * @throws SqlException
	 */
	public boolean closeConnection() throws SqlException {
		try {
			if (conn!=null && !conn.isClosed())
				conn.close();
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR,
					Messages.getString("error.sql.closedb"),e);
		}
		return true;
	}

	// UTILITY ////////////////////////////////////////////////////////////////////////////////////
	public synchronized String fixStringSpecialChars(String sString) {
		// Doubles every single quote and backslash, e.g. it's -> it''s and a\b -> a\\b. Null in
		// gives null out.
		if(sString==null)
			return null;
		else {
			StringBuffer lBuf = new StringBuffer();
			char[] lCh = sString.toCharArray();
			for(int i=0;i<lCh.length;i++) {
				if(lCh[i]=='\'')
					lBuf.append('\'');
				else if(lCh[i]=='\\') {
					lBuf.append('\\');
				}
				lBuf.append(lCh[i]);
			}
			return lBuf.toString();
		}
	}

	public abstract boolean checkIsAdmin(String user) throws SqlException ;


}
