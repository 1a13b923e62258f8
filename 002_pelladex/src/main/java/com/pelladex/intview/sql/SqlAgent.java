/*
 * Provides the shared JDBC plumbing that subclasses build on. Subclasses open conn from connProps,
 * while this class runs selects and updates, remembers which Statement produced each open
 * ResultSet, and switches between auto-commit and a single transaction statement. Outside a
 * transaction each select or update gets a fresh plain, positional or named-parameter statement,
 * and a select's statement stays open until closeSelect receives its result set. openTransaction
 * routes later plain SQL to the shared transactionStatement until closeTransaction commits or
 * rolls back; parameters are refused in between. It also escapes quotes for literal SQL and
 * rewrites boolean words for listed flag columns.
 */
package com.pelladex.intview.sql;

import com.ibm.as400.access.AS400JDBCConnection;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public abstract class SqlAgent
{
	/**
	 * Set by loadProperties; subclasses read their connection settings from it when opening conn,
	 * so it must be loaded first.
	 */
	protected Properties connProps = null;
	protected Connection conn = null;
	/**
	 * Maps each result set returned outside a transaction to the Statement that produced it, so
	 * closeSelect can close that statement. Entries stay until closeSelect is called.
	 */
	private HashMap<ResultSet, Statement> statements = null;
	/**
	 * Used in place of fresh statements while transactionMode is true; opened by openTransaction
	 * and closed by closeTransaction.
	 */
	protected Statement transactionStatement = null;
	private boolean transactionMode = false;

	public enum CloseTransactionType
	{
		COMMIT, ROLLBACK
	}

	public SqlAgent()
	{
		statements = new HashMap<ResultSet, Statement>();
	}

	public void loadProperties(Properties connProps)
	{
		this.connProps = connProps;
	}
	
	public Properties getloadProperties()
	{
		return connProps;
	}

	public abstract boolean openConnection(boolean specificDb) throws IntViewException;

	public abstract boolean createDataBase() throws IntViewException;

	public abstract boolean createDocIndexDataBase(List<String> attributes) throws IntViewException;

	public abstract ResultSet getTables(String catalog) throws IntViewException;

	public abstract ResultSet getTableFields(String catalog, String table) throws IntViewException;

	public abstract SqlUser[] getSqlUsers() throws IntViewException;
	
	public ResultSet executeSelect(String select, boolean updatable) throws IntViewException
	{
		return executeSelect(select, updatable, null);
	}

	public ResultSet executeSelect(String select, boolean updatable, String preSql) throws IntViewException
	{
		return executeSelect(select, updatable, preSql, null, null);
	}

	/**
	 * Parameters are refused in transaction mode, since that path runs only plain SQL on the
	 * shared statement. There, preSql and updatable are ignored and the result is not registered,
	 * so closeSelect finds nothing for it. Per JDBC, a statement closes its open result when it
	 * executes again, so each new select in a transaction closes the previous result.
	 */
	public ResultSet executeSelect(String select, boolean updatable, String preSql, List<?> parms, List<String> parmsNames)
			throws IntViewException
	{
		try
		{
			if ((parms != null) && (transactionMode))
			{
				throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.parms"), null); //$NON-NLS-1$
			}

			try
			{
				if (!transactionMode)
				{
					if (preSql != null && !preSql.isEmpty()) // Outside a transaction the preSql is always run first
					{
						for (int i = 0; i < 100; i++)
						{												
							try
							{
								try (Statement s = openStatement(false))
								{									
									s.execute(preSql);									
								}
								
								break;
							}
							catch (SQLException e) // Retried up to 99 more times, waiting between attempts
							{
								if (i < 99)
								{
									// Waits 6000 ms after each failed attempt. With 99 waits,
									// preSql can hold the caller for about 594 seconds before the
									// last error is rethrown and the select is skipped.
									Thread.sleep(6000);
								}
								else
								{
									throw e;
								}
							}
						}
					}

					Statement s = openStatement(updatable, parms, parmsNames, select);

					// With parms, the prepared text is executed without passing select again; the
					// cast requires openStatement to return a PreparedStatement on both parameter
					// paths.
					ResultSet rs = parms == null ? s.executeQuery(select) : ((PreparedStatement) s).executeQuery();

					// Registering the result with its statement lets closeSelect release both;
					// without a closeSelect call the statement stays open.
					statements.put(rs, s);

					return rs;
				}
				else
				{
					return transactionStatement.executeQuery(select);
				}

			}
			catch (Exception e)
			{
				throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.read"), e); //$NON-NLS-1$
			}
		}
		catch (Throwable throwable)
		{
			throw throwable;
		}
	}

	/**
	 * Removes the statement mapped to rs and closes it, which per JDBC also closes rs. Unknown or
	 * null result sets are ignored and close errors are swallowed, so the method always returns
	 * true.
	 */
	public boolean closeSelect(ResultSet rs)
	{
		Statement s;
		try
		{
			s = statements.get(rs);
			statements.remove(rs);
			if (s != null)
			{
				s.close();
			}

		}
		catch (Exception e)
		{
			// Ignore
		}

		return true;
	}

	public int executeUpdate(String update) throws IntViewException
	{
		return executeUpdate(update, null, null);
	}

	/**
	 * Outside a transaction each update gets its own updatable statement, closed right after, and
	 * the driver's row count is returned. In a transaction the count comes from the shared
	 * statement, and nothing commits until closeTransaction.
	 */
	public int executeUpdate(String update, List<?> parms, List<String> parmsNames) throws IntViewException
	{
		if ((parms != null) && (transactionMode))
		{
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.parms"), null); //$NON-NLS-1$
		}

		try
		{
			int rows = 0;
			if (!transactionMode)
			{
				Statement s = openStatement(true, parms, parmsNames, update);
				rows = parms == null ? s.executeUpdate(update) : ((PreparedStatement) s).executeUpdate();
				s.close();
			}
			else
			{
				rows = transactionStatement.executeUpdate(update);
			}
			return rows;
		}
		catch (Exception e)
		{
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.update"), e); //$NON-NLS-1$
		}
	}

	/**
	 * transactionMode is set only after the statement opened, so a failure leaves the agent in
	 * auto-commit mode.
	 */
	public synchronized void openTransaction() throws IntViewException
	{
		try
		{
			openTransactionStatement();
			transactionMode = true;
		}
		catch (Exception e)
		{
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.opentr"), e); //$NON-NLS-1$
		}
	}

	protected Statement openStatement(boolean updatable) throws Exception
	{
		return openStatement(updatable, null, null, null);
	}

	/**
	 * Reopens via openConnection(true) when conn is missing, closed, or fails isValid(0), where 0
	 * means no timeout; an AS400JDBCConnection skips the isValid check.
	 */
	protected Statement openStatement(boolean updatable, List<?> parms, List<String> parmsNames, String sql) throws Exception
	{
		// Validate and open the connection if it is needed
		if ((conn == null) || (conn.isClosed()) || ((!(conn instanceof AS400JDBCConnection)) && !conn.isValid(0)))
		{
			this.openConnection(true);
		}

		// Forces auto-commit on for every non-transaction statement; per JDBC, switching it on
		// while a transaction is pending commits that work.
		conn.setAutoCommit(true);

		int concurrency = updatable ? ResultSet.CONCUR_UPDATABLE : ResultSet.CONCUR_READ_ONLY;
		int resultSetType = updatable ? ResultSet.TYPE_SCROLL_SENSITIVE : ResultSet.TYPE_FORWARD_ONLY;

		// With names, parms.get(i) binds to parmsNames.get(i), so parmsNames needs at least as
		// many entries as parms. Without names, JDBC positions start at 1, so parms.get(0) fills
		// the first placeholder.
		if (parms != null && parmsNames != null)
		{
			NamedParameterStatement ps = new NamedParameterStatement(conn, sql, resultSetType, concurrency);
									
			for (int i = 0; i < parms.size(); i++)
			{
				ps.setObject(parmsNames.get(i), parms.get(i));
			}

			return ps.getStatement();
		}
		else if (parms != null)
		{
			PreparedStatement ps = conn.prepareStatement(sql, resultSetType, concurrency);

			for (int i = 0; i < parms.size(); i++)
			{
				ps.setObject(i + 1, parms.get(i));
			}

			return ps;
		}
		else
		{
			return conn.createStatement(resultSetType, concurrency);
		}
	}

	/**
	 * Unlike openStatement, it reopens only on a missing or closed connection. Cursors close at
	 * commit, so results read through transactionStatement do not outlive closeTransaction.
	 */
	protected void openTransactionStatement() throws Exception
	{
		// Validate and open the connection if it is needed
		if ((conn == null) || (conn.isClosed()))
		{
			this.openConnection(true);
		}

		conn.setAutoCommit(false);
		this.transactionStatement = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE,
				ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * The flag is cleared first, so even if the commit or rollback throws, later calls take the
	 * auto-commit path with fresh statements. Auto-commit is restored before the transaction
	 * statement is closed.
	 */
	public synchronized void closeTransaction(CloseTransactionType type) throws IntViewException
	{
		transactionMode = false;
		try
		{
			switch (type)
			{
			case COMMIT:
				conn.commit();
				break;
			case ROLLBACK:
				conn.rollback();
				break;
			}

			conn.setAutoCommit(true);
			transactionStatement.close();
		}
		catch (Exception e)
		{
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.closetr"), e); //$NON-NLS-1$
		}
	}

	/**
	 * conn keeps its reference after closing; openStatement and the subclass checks see it as
	 * closed and reopen it. The method returns true or throws.
	 */
	public boolean closeConnection() throws IntViewException
	{
		try
		{
			if (conn != null)
			{
				if (!conn.isClosed())
				{
					conn.close();
				}
			}
			return true;
		}
		catch (Exception e)
		{
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.closedb"), e); //$NON-NLS-1$
		}
	}
	
    /**
     * Doubles each single quote and backslash so the text can sit inside a quoted SQL literal;
     * null comes back as null. Example: it's becomes it''s, and a\b becomes a\\b.
     */
    public synchronized String fixStringSpecialChars(String inp)
    {
    	if (inp == null)
    	{
    		return null;
    	}
    	
    	StringBuffer result = new StringBuffer();		
    	
		for (char element : inp.toCharArray()) {
			if (element == '\'')
	        {
	        	result.append('\''); 
	        }
	        else if (element=='\\')
	        {
	        	result.append('\\');
	        }
	        
	        result.append(element);
		}
    	    	
    	return result.toString();
    }
    
    /**
     * Returns update unchanged unless it mentions one of the listed boolean column names.
     * Otherwise it splits the text at single quotes, each piece keeping its quote, and alternates
     * between outside and inside a literal. Only outside pieces get true and false replaced by '1'
     * and '0'. Example: SET ivhidden=true WHERE a='true' becomes SET ivhidden='1'  WHERE a='true'.
     */
    protected String fixSql(String update)
    {
    	//Boolean String attributes
    	if (update.indexOf("ivhidden") == -1 && update.indexOf("ivprotected")==-1 && update.indexOf("ivsetdft")==-1 && update.indexOf("ivonlydft")==-1 && update.indexOf("ivdevervisible")==-1 && update.indexOf("ivdaadd")==-1 && update.indexOf("ivdaread")==-1 && update.indexOf("ivdamodify")==-1 && update.indexOf("ivdmandatory")==-1 && update.indexOf("ivdsfssave")==-1 && update.indexOf("ivdadel")==-1)
    	{
    		return update;
    	}
    	
    	boolean strVar = false;
    	String formattedStr = new String();
    	int start = 0;
    	int end = 0;
		
    	while (end < update.length())
    	{
    		end = update.indexOf("'", start);
    		if (end == -1)
    		{
    			end = update.length();
    		}
    		else
    		{
    			end++;
    		}
    		
			// An escaped '' inside a literal counts as a close followed by a reopen, which keeps
			// the outside and inside alternation in step.
			String t = update.substring(start, end);
			start = end;
			
			if (strVar == false)
			{
				t = t.replaceAll("true", "'1' ");
				t = t.replaceAll("false", "'0' ");
				strVar = true;
			}
			else
			{
				strVar = false;
			}
			
			formattedStr += t;
		}
		
		return formattedStr;
    }
    
    public abstract boolean checkIsAdmin(String user) throws IntViewException;
    
    /**
     * Returns false here; subclasses can override it.
     */
    public boolean isLegacy()
    {
    	return false;
    }
}
