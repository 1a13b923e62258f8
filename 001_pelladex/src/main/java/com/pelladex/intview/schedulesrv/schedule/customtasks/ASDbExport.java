/*
 * Copies the rows of a SQL query run on a DB2400 system into a table of the intviewdb schema
 * reached through the services' agent, writing every value as a string. The settings live in eight
 * fields that getTaskCommand and setTaskCommand turn into, and back from, one colon-separated
 * command string, escaped so that separators inside values survive the round trip. startTask opens
 * the source connection and, unless appending, drops and recreates the output table from the
 * query's column metadata. It then inserts row by row until the rows end or stopTask sets the stop
 * flag, reporting progress and failures only as task events and returning true instead of
 * throwing.
 */
package com.pelladex.intview.schedulesrv.schedule.customtasks;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.enums.TaskEventType;
import com.pelladex.intview.events.TaskEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.ScheduleException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.schedulesrv.schedule.Task;
import com.pelladex.intview.schedulesrv.schedule.TaskServicesProvider;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.Vector;

public class ASDbExport extends Task{
	private String asName = null;
	private String asUser = null;
	private String asPassword = null;
	private String keyPrefix = null;
	private String keyPattern = null;
	private String outTableName = null;
	private String extractionSql = null;
	private boolean appendToDb = false;
	private static final String SEPARATOR = ":";
	/**
	 * Set by stopTask and checked before each source row in startTask; nothing in this class sets
	 * it back to false.
	 */
	private boolean stopRequested = false;
	
	public ASDbExport(){
		reset();
	}
	
	/**
	 * Every setting starts as an empty string and not null, so escape and the editor's setText
	 * calls get text from a fresh task.
	 */
	private void reset(){
		asName = "";
		asUser = "";
		asPassword = "";
		keyPrefix = "";
		keyPattern = "";
		outTableName = "";
		extractionSql = "";
		appendToDb = false;
	}
	
	
	@Override
	public String getTaskCommand() {
		String txCommand;
		
		// Eight fields joined by ":" with a trailing separator. A colon inside a field, for example
		// in the SQL or the password, is written as "\:" (and a backslash as "\\"), so that
		// setTaskCommand splits at the separators only.
		txCommand = escape(asName) + SEPARATOR +
					escape(asUser) + SEPARATOR +
					escape(asPassword) + SEPARATOR +
					escape(keyPrefix) + SEPARATOR +
					escape(keyPattern) + SEPARATOR +
					escape(outTableName) + SEPARATOR +
					escape(extractionSql) + SEPARATOR +
					Boolean.toString(appendToDb) + SEPARATOR;
		
		return txCommand;
	}

	@Override
	public void setTaskCommand(String txCommand) throws ScheduleException {
		String[] stcTemp;
		
		//verifico se il comando contiene la giusta tipologia di campi
		if ((stcTemp = split(txCommand)) == null || stcTemp.length != 8){
			// getTaskCommand always ends with a separator, so split yields an empty ninth field
			// and drops it; the eighth field holds the boolean and is never empty, so a command
			// built by getTaskCommand has exactly eight fields.
			throw new ScheduleException(ExceptionType.ERROR, "Task con stringa di comando malformata", null);
		}
		
		try {
			asName = stcTemp[0];
			asUser = stcTemp[1];
			asPassword = stcTemp[2];
			keyPrefix = stcTemp[3];
			keyPattern = stcTemp[4];
			outTableName = stcTemp[5];
			extractionSql = stcTemp[6];
			// Boolean parsing ignores case: only the text true gives true, and any other text
			// gives false without throwing.
			appendToDb = ((new Boolean(stcTemp[7])).booleanValue());
		} catch (Exception e) {
			throw new ScheduleException(ExceptionType.ERROR, "Task con stringa di comando malformata", e);
		} 
	
	}

	/**
	 * Backslashes are doubled before colons are escaped; in the other order the backslash added
	 * before a colon would be doubled too, turning a:b into a\\:b, which split reads as a
	 * backslash followed by a separator.
	 */
	private static String escape(String field) {
		return field.replace("\\", "\\\\").replace(SEPARATOR, "\\" + SEPARATOR);
	}

	// the fields between the separators that no backslash escapes, as split drops trailing empty ones
	private static String[] split(String txCommand) {
		Vector<String> fields = new Vector<String>();
		StringBuilder field = new StringBuilder();
		for (int i = 0; i < txCommand.length(); i++) {
			char c = txCommand.charAt(i);
			// A backslash makes the next character literal only when that character is a backslash
			// or a colon; any other backslash is kept as it is. Example: a\:b:c\\d: gives the
			// fields a:b and c\d.
			if (c == '\\' && i + 1 < txCommand.length() && (txCommand.charAt(i + 1) == '\\' || txCommand.charAt(i + 1) == SEPARATOR.charAt(0)))
				field.append(txCommand.charAt(++i));
			else if (c == SEPARATOR.charAt(0)) {
				fields.add(field.toString());
				field.setLength(0);
			} else
				field.append(c);
		}
		// Adds the text after the last separator, which is empty when the command ends with one.
		fields.add(field.toString());
		while (!fields.isEmpty() && fields.lastElement().isEmpty())
			fields.remove(fields.size() - 1);
		return fields.toArray(new String[0]);
	}

	@Override
	public boolean startTask(TaskServicesProvider service, String txName) {
		DecimalFormat dcrFormatter = null;
		SqlAgent sqlSource = null;
		ResultSet rstSource = null;
		ResultSet rstOut = null;
		
		// The formatter is built inside the try, so an invalid key pattern makes DecimalFormat
		// throw and ends in an error event before the START event.
		try {			
			//se ho un pattern proprio per l'id, lo creo
			if (keyPattern != null && !keyPattern.isEmpty())
				dcrFormatter = new DecimalFormat(keyPattern);
			
			fireTaskEvent(new TaskEvent(txName, "Avvio task", TaskEventType.START));
			fireTaskEvent(new TaskEvent(txName, "Connessione con il sistema " + asName, TaskEventType.WORK));
			// Each run opens its own source connection, which the finally block closes.
			sqlSource = openAgent();
			//elimino dal sql tutti i caratteri di controllo
			rstSource  = sqlSource.executeSelect(stripControlChars(extractionSql), false);
			//se non devo accodare i dati, ricreo la tabella di destinazione
			if (appendToDb == false){
				fireTaskEvent(new TaskEvent(txName, "Creazione tabella di output " + outTableName, TaskEventType.WORK));
				// Recreating the table means the rows below go into an empty table; with
				// appendToDb set, the output table must already exist.
				createOutputTable(rstSource, service.getAgent());
			}
		
			fireTaskEvent(new TaskEvent(txName, "Popolamento tabella di output " + outTableName, TaskEventType.WORK));
			//mi posiziono sulla tabella di output
			rstOut = service.getAgent().executeSelect("select * from intviewdb." + outTableName, true);
			rstOut.moveToInsertRow();
			int iColSource = rstSource.getMetaData().getColumnCount();
			int iColTarget = rstOut.getMetaData().getColumnCount();
			// Columns are matched by position, and only the first min(source, target) are copied:
			// 5 source columns into a 3-column table copy columns 1 to 3.
			int iMaxCol = (iColSource<iColTarget) ? iColSource : iColTarget;
			
			while (stopRequested == false && rstSource.next()){
				for (int iCont = 1; iCont <= iMaxCol; iCont++){
					// Column 1 starts from the prefix, so prefix K and value 42 give K42, or K0042
					// with pattern 0000.
					String txTempVal = "";
					if (iCont == 1 && keyPrefix != null)
						txTempVal = keyPrefix;
					try{
						// The pattern applies only to numeric values of column 1; other values use
						// their toString with trailing spaces removed.
						if (iCont==1 && dcrFormatter != null){
							Object objTemp = rstSource.getObject(iCont);
							//se è un numero, lo formatto
							if (objTemp instanceof Number)
								txTempVal += dcrFormatter.format(((Number) objTemp).doubleValue());
							else{
								txTempVal += trimTrailing(objTemp.toString());
							}
						}
						else
							txTempVal += trimTrailing(rstSource.getString(iCont));
						
					} catch (Exception e){}
					// If reading fails, for example when a SQL NULL makes getString return null
					// and trimTrailing throw, the empty catch leaves the prefix or an empty
					// string, and that is what gets written.
					rstOut.updateString(iCont, txTempVal);
				}
				// After insertRow the cursor stays on the insert row, so the next source row
				// updates and inserts it again.
				rstOut.insertRow();
			}
			
			// A stop ends with a WORK event and fires no END event.
			if (stopRequested){
				fireTaskEvent(new TaskEvent(txName, "Elaborazione interrotta", TaskEventType.WORK));
			}
			else
				fireTaskEvent(new TaskEvent(txName, "Fine task", TaskEventType.END));
			
		} catch (IntViewException e) {
			// Shows the wrapped exception's text when the IntViewException carries one.
			if (e.getOriginalException() != null){
				fireTaskEvent(new TaskEvent(txName, "Errore: " + e.getOriginalException().toString(), TaskEventType.ERROR));
			}
			else
				fireTaskEvent(new TaskEvent(txName, "Errore: " + e.toString(), TaskEventType.ERROR));
		} catch (Exception e){
			fireTaskEvent(new TaskEvent(txName, "Errore: " + e.toString(), TaskEventType.ERROR));
		} finally{
			// Each close has its own try, so a failure in one does not skip the others; only the
			// source connection is closed here, not the services' agent.
			try{
				if (rstOut != null)
					service.getAgent().closeSelect(rstOut);
			} catch (Exception e){}
			try{
				if (rstSource != null && sqlSource != null)
					sqlSource.closeSelect(rstSource);
			} catch (Exception e){}
			try{
				if (sqlSource != null)
					sqlSource.closeConnection();
			} catch (Exception e){}
		}
		
		return true;
	}
	
	
	/**
	 * restituisce il valore passato al netto degli eventuali spazi finali
	 */
	private static String trimTrailing(String txValue){
		// Text made only of characters that trim removes returns an empty string; otherwise only
		// trailing ' ' is cut, so "AB  " gives "AB" and "AB \t" stays as it is.
		if (txValue.trim().isEmpty()){
			return "";
		}
		else{
			int iPos = 0;
			char[] cVal = txValue.toCharArray();
			iPos = cVal.length;
			while (iPos > 0 && (cVal[iPos-1]) == ' '){
				iPos--;
			}
			
			return txValue.substring(0, iPos);
		}
	}
	
	/**
	 * Each carriage return, line feed and tab is removed outright, with no space put in its place.
	 */
	private static String stripControlChars(String txSql){
		txSql = txSql.replaceAll("\r", "");
		txSql = txSql.replaceAll("\n", "");
		txSql = txSql.replaceAll("\t", "");
		
		return txSql;
	}
	
	/**
	 * Creates one varchar column per source column, named as in the source and sized by its
	 * precision, with column 1 widened by the prefix length and made primary key prikey. Example:
	 * ID with precision 5 and NAME with precision 30, and prefix K, give CREATE TABLE intviewdb.T
	 * (ID varchar(6), NAME varchar(30)). A failing DROP, such as for a table that does not exist
	 * yet, is ignored.
	 */
	private void createOutputTable(ResultSet rstSource, SqlAgent sqlDest) throws SqlException, SQLException{
		StringBuffer txSql = null;
		
		try{
			//se la tabella esiste la elimino
			//registrazioni comprese
			sqlDest.executeUpdate("DROP TABLE intviewdb." + outTableName);
		} catch (Exception e){}
		
		txSql = new StringBuffer();
		txSql.append("CREATE TABLE intviewdb." + outTableName + " (");
		
		String colName = null;
		String keyName = null;
		
		ResultSetMetaData metaData = rstSource.getMetaData();
		for (int iCont = 1; iCont <= metaData.getColumnCount(); iCont++){
			int iLen = metaData.getPrecision(iCont);
			colName = metaData.getColumnName(iCont);
			if (iCont == 1){
				if (keyPrefix != null)
					iLen += keyPrefix.length();
				//memorizzo l'indicazione della chiave primaria per questa tabella
				keyName = colName;
			}
			else
				txSql.append(", ");
			
				
			txSql.append(colName + " " + "varchar(" + Integer.toString(iLen) + ")");		
		}
		
		txSql.append(")");
		sqlDest.executeUpdate(txSql.toString());
		
		//se alla fine del processo ho individuato la chiave primaria, 
		//modifico la tabella di output
		if (keyName != null){
			txSql = new StringBuffer();
			txSql.append("ALTER TABLE intviewdb." + outTableName + " ");
			txSql.append("ADD CONSTRAINT prikey PRIMARY KEY(");
			txSql.append(keyName + ")");
			
			sqlDest.executeUpdate(txSql.toString());
		}
		
	}
	
	/**
	 * Connects with the task's system name, user and password; the caller owns the returned agent
	 * and closes it, as the finally block in startTask does.
	 */
	private SqlAgent openAgent() throws SqlException{
		SqlAgent sqlApri = new DB2400SqlAgent();
		Properties prprProp = new Properties();
		prprProp.setProperty("sql.type", SqlServerType.DB2400.getServerName());
		prprProp.setProperty("sql.server", asName);
		prprProp.setProperty("sql.user", asUser);
		prprProp.setProperty("sql.password", asPassword);
		sqlApri.loadProperties(prprProp);
		sqlApri.openConnection(true);
		
		return sqlApri;
	}
	
	@Override
	public boolean stopTask() {
		// Only sets the flag; the row being copied is still inserted, and the loop ends before
		// reading the next one.
		stopRequested = true;
		return true;
	}

	@Override
	public Class getTaskEditor() {
		// Ties this task to ASDbExportEditor, whose getNewTask builds instances of this class from
		// the form.
		return ASDbExportEditor.class;
	}


	/**
	 * The protected accessors let ASDbExportEditor, in the same package, move values between the
	 * form and the task.
	 */
	protected String getAsName() {
		return asName;
	}


	protected void setAsName(String asName) {
		this.asName = asName;
	}


	protected String getAsUser() {
		return asUser;
	}


	protected void setAsUser(String asUser) {
		this.asUser = asUser;
	}


	protected String getAsPassword() {
		return asPassword;
	}


	protected void setAsPassword(String asPassword) {
		this.asPassword = asPassword;
	}


	protected String getKeyPrefix() {
		return keyPrefix;
	}


	protected void setKeyPrefix(String keyPrefix) {
		this.keyPrefix = keyPrefix;
	}


	protected String getOutTableName() {
		return outTableName;
	}


	protected void setOutTableName(String outTableName) {
		this.outTableName = outTableName;
	}


	protected String getExtractionSql() {
		return extractionSql;
	}


	protected void setExtractionSql(String extractionSql) {
		this.extractionSql = extractionSql;
	}


	protected boolean isAppendToDb() {
		return appendToDb;
	}


	protected void setAppendToDb(boolean appendToDb) {
		this.appendToDb = appendToDb;
	}


	protected String getKeyPattern() {
		return keyPattern;
	}


	protected void setKeyPattern(String keyPattern) {
		this.keyPattern = keyPattern;
	}


	

}
