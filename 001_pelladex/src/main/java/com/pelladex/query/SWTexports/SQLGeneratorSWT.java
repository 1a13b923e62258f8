/*
 * Copies the loaded query result into a database table. The constructor runs generateExport at
 * once, which takes the table name from the query output or, when that is blank, from
 * SQLGeneratorSWTUI. It checks for an existing table and asks before replacing it, then
 * createTable builds the table from the field formatters and insertRows fills it. Any failure, a
 * cancelled dialog included, ends in a warning box, and the connection opened here is closed in
 * finally.
 */
package com.pelladex.query.SWTexports;

import com.pelladex.query.business.IDBConnection;
import com.pelladex.query.business.IDBFieldFormatter;
import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBVideoQueryResult;
import com.pelladex.query.exceptions.ExportException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import lombok.SneakyThrows;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class SQLGeneratorSWT {
	protected boolean video=false;
	protected IDBQuery query=null;
	protected IDBVideoQueryResult queryRes=null;
	protected Shell shell=null;
	
	public SQLGeneratorSWT(IDBQuery query, IDBVideoQueryResult queryRes, Shell shell, boolean video) {
		this.query=query;
		this.queryRes=queryRes;
		this.shell=shell;
		generateExport();
	}

	protected void generateExport() {
		Connection jdbc=null;
		try {
			String fileName=query.getQueryOutput().getOutName();
			if ( video || (fileName==null) || fileName.equals("") ) {
				Properties properties=new Properties();
				properties.setProperty("Table.name", "");
				SQLGeneratorSWTUI sqlgUI=new SQLGeneratorSWTUI(properties, shell);
				sqlgUI.open();
				// The dialog writes Table.name only on Ok; with Ann, the window close or an empty
				// entry it stays "", which ends the export as cancelled.
				fileName=properties.getProperty("Table.name").toUpperCase();
				if ( (fileName==null) || fileName.equals("") ) throw new ExportException("Esportazione annullata");
			}
			IDBConnection connection=new IDBConnection(null, shell, null, false, null);
			connection.setConnType(1);
			jdbc=connection.getConnection();
			boolean override=false;
			// The name is passed as a JDBC table-name pattern, so '_' and '%' in it act as
			// wildcards.
			ResultSet resSet=connection.getConnection().getMetaData().getTables(null, null, fileName, new String[]{"TABLE"});
			if (resSet.next()) {
				// tabella esistente: cancellare prima!
				override=true;
				// The export options can pre-approve replacement; otherwise Cancel in the box ends
				// the export.
				if (! query.getQueryOutput().isOutOverride()) {
					MessageBox mbox=new MessageBox(shell, SWT.OK | SWT.CANCEL | SWT.ICON_QUESTION);
					mbox.setMessage("Il file esiste già, sovrascriverlo?");
					mbox.setText("Conferma sostituzione file");
					if (mbox.open() != SWT.OK) {
						throw new ExportException("Esportazione annullata");
					}
				}
			}
			SQLGeneratorSWT.createTable(connection, fileName, override, queryRes.getFFormatt());
			insertRows(connection, fileName, queryRes.getFFormatt());
		} catch (Exception e) {
			MessageBox mbox=new MessageBox(shell, SWT.OK | SWT.ICON_WARNING);
			// Some exceptions carry no message, so toString is the fallback text.
			mbox.setMessage(e.getMessage() != null ? e.getMessage() : e.toString());
			mbox.setText("Errore");
			mbox.open();
		} finally {
			if (jdbc != null) {
				try {
					jdbc.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The result's column count must match fFormatters, since the placeholders come from the
	 * formatters and the bound values from the result's columns.
	 */
	private void insertRows(IDBConnection connection, String tableName, IDBFieldFormatter[] fFormatters) throws SQLException {

		// costruisce la query
		this.loadResultSet();
		StringBuffer bufTemp = new StringBuffer();
		StringBuffer bufValues = new StringBuffer();
		bufTemp.append("INSERT INTO ").append(quoteTableName(connection, tableName)).append(" (");
		bufValues.append(" VALUES(");
		int colidx=0;
		while (colidx < fFormatters.length) {
			if (colidx != 0) {
				bufTemp.append(", ");
				bufValues.append(", ");
			}
			// Dots become underscores, so "T.NAME" gives column T_NAME, the same name createTable
			// uses.
			bufTemp.append((fFormatters[colidx]).getName().replace('.','_'));
			bufValues.append(" ? ");
			colidx++;
		}		
		bufTemp.append(")");
		bufValues.append(")");

		bufTemp.append(bufValues.toString());

		PreparedStatement stmt = connection.getConnection().prepareStatement(bufTemp.toString());

		int rowidx=0;
		while (rowidx < queryRes.getRowCount()) {
			stmt.clearParameters();
			colidx=0;
			while (colidx < queryRes.getColumnCount()) {
				Object obj = queryRes.getOriginalValueAt(rowidx,colidx,false);
				// java.util.Date and its subclasses are rebound as java.sql.Date built from their
				// millisecond value.
				if (obj instanceof Date) {
					obj=new java.sql.Date(((Date)obj).getTime());
				}
				// JDBC parameters are 1-based.
				stmt.setObject(colidx+1, obj);
				colidx++;
			}
			stmt.executeUpdate();
			rowidx++;
		}
		stmt.close();
	}

	// se override è true, la tabella viene prima cancellata con "DROP TABLE ... IF EXISTS"
	private static void createTable(IDBConnection connection, String tableName, boolean override, IDBFieldFormatter[] fFormatters) throws SQLException {
		
		
		// ora crea la tabella

		String quotedName = quoteTableName(connection, tableName);

		Statement creatabella = connection.getConnection().createStatement();  

		if (override) {
			
			try {
				// A failed drop is printed and ignored, and the create below still runs.
				creatabella.execute("DROP TABLE "+quotedName+" IF EXISTS");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		StringBuffer bufTemp = new StringBuffer();
		bufTemp.append("CREATE CACHED TABLE ").append(quotedName).append(" (");
		int colidx=0;
		while (colidx < fFormatters.length) {
			if (colidx != 0) {
				bufTemp.append(", ");
			}
			bufTemp.append((fFormatters[colidx]).getName().replace('.','_'));

			String type=(fFormatters[colidx]).getSQLType();
			bufTemp.append(" ").append(type);
			// Only character and decimal types get a size: CHAR with len 20 gives "NAME CHAR
			// (20)", DECIMAL with len 9 and dec 2 gives "PRICE DECIMAL (9, 2)", and other types
			// are appended bare.
			if (type.equals("CHAR") || type.equals("CHARACTER")) {
				bufTemp.append(" (").append(Integer.toString((fFormatters[colidx]).getSQLLen())).append(")");
			}
			if (type.equals("DEC") || type.equals("DECIMAL") || type.equals("NUMERIC")) {
				bufTemp.append(" (").append(Integer.toString((fFormatters[colidx]).getSQLLen())).append(", ").append(Integer.toString((fFormatters[colidx]).getDec())).append(")");
			}
			colidx++;
		}
		bufTemp.append(")");

		creatabella.executeUpdate(bufTemp.toString());

		creatabella.close();
	}

	// il nome viene portato in maiuscolo come avviene per gli identificatori non delimitati
	private static String quoteTableName(IDBConnection connection, String tableName) throws SQLException {
		// The driver's identifier quote is used; a null or blank one falls back to a double quote.
		String quote = connection.getConnection().getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().length() == 0) {
			quote = "\"";
		} else {
			quote = quote.trim();
		}
		String name = tableName.toUpperCase(Locale.ENGLISH);
		// Quote chars inside the name are doubled, so my"tab becomes "MY""TAB".
		return quote + name.replace(quote, quote + quote) + quote;
	}

	private static boolean tableExists(IDBConnection connection, String tableName) throws SQLException {
		ResultSet resSet=connection.getConnection().getMetaData().getTables(null, null, tableName, new String[]{"TABLE"});
		return  resSet.next();
	}

	@SneakyThrows
	protected void loadResultSet() {
		int rowCount;
		int newRowCount;
		// Keeps calling loadMore until a call adds no rows, so the row count is final on return.
		do {
			rowCount=queryRes.getRowCount();
			queryRes.loadMore();
			newRowCount=queryRes.getRowCount();
		} while (newRowCount > rowCount);
	}
	
	
	
	
	
}
