/*
 * Appends one row to the document log table, holding the user, the current date and time, the
 * document name and the message text. LogDocAction.executeAction calls write after replacing the
 * tags in its text, passing the agent from its environment manager. Each call builds and runs a
 * single insert statement through the given SqlAgent.
 */
package com.pelladex.intview.extensions.documents.actions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.Time;
import java.util.Date;

/**
 * <p>LogDocWriter</p>
 * <p>permits to write log actions related to document transitions.</p>
 *
 */
class LogDocWriter {

	/**
	 * Table and column names used to build the insert; they are public so other code can refer to
	 * the same layout.
	 */
	public static final String SQL_TABLE_NAME = "ivddocslog";
	public static final String SQL_LOG_USER = "dlogusr";
	public static final String SQL_LOG_DATE = "dlogdate";
	public static final String SQL_LOG_TIME = "dlogtime";
	public static final String SQL_LOG_DOC_NAME = "dlogdname";
	public static final String SQL_LOG_DOC_DESCR = "dlogdescr";

	/**
	 * write log message using standard SQL insert
	 * @param agent
	 * @param user
	 * @param docName
	 * @param text
	 * @throws IntViewException
	 */
	public void write(SqlAgent agent,
					String user,
					String docName,
					String text) throws IntViewException {
		try {
			// One Date instance feeds both the date column and the time column, so the two parts
			// come from the same instant. java.sql.Date prints as yyyy-mm-dd and Time as hh:mm:ss,
			// both in the JVM's default time zone.
			Date date = new Date();
			String sql = new StringBuilder("insert into ")
					.append(LogDocWriter.SQL_TABLE_NAME)
					.append("(")
					.append(LogDocWriter.SQL_LOG_USER)
					.append(", ")
					.append(LogDocWriter.SQL_LOG_DATE)
					.append(", ")
					.append(LogDocWriter.SQL_LOG_TIME)
					.append(", ")
					.append(LogDocWriter.SQL_LOG_DOC_NAME)
					.append(", ")
					.append(LogDocWriter.SQL_LOG_DOC_DESCR)
					.append(") values('")
					.append(agent.fixStringSpecialChars(user))
					.append("', '")
					.append(new java.sql.Date(date.getTime()).toString())
					.append("', '")
					.append(new Time(date.getTime()).toString())
					.append("', '")
					.append(agent.fixStringSpecialChars(docName))
					.append("', '")
					.append(agent.fixStringSpecialChars(text))
					.append("')").toString();
			agent.executeUpdate(sql);
		} catch (Exception e) {
			// Every failure, including those from fixStringSpecialChars, reaches the caller as an
			// ActionException carrying the original cause.
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.extensions.logwrite"), e);
		}
	}

}
