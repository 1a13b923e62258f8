/*
 * Connects the shared SQL agent to an IBM i database through the Toolbox JDBC driver and adjusts
 * its behaviour for that platform. openConnection fills the inherited conn from the inherited
 * connProps. The schema builders open that connection when it is missing, and the metadata lookups
 * also open it when it is closed, with intviewdb on the library list. createDataBase builds the
 * intviewdb library and its tables, then rebuilds the flat document index table. Selects and
 * updates have true/false literals rewritten before they reach the inherited implementations, and
 * updatable statements are swapped for scrollable ones.
 */
package com.pelladex.intview.sql;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.SqlException;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class DB2400SqlAgent extends SqlAgent { 
	
	public DB2400SqlAgent() {
		super();	
	}

	public boolean openConnection(boolean alllibs) throws SqlException {
		
		try {
			Class.forName("com.ibm.as400.access.AS400JDBCDriver");
		}
		catch (ClassNotFoundException ex) {			
			throw new SqlException(ExceptionType.ERROR, String.format(Messages.getString("error.sql.driver"), "DB2400"), ex);		
		}
		
		try {						
			Properties props=new Properties();
			String dbuser,dbpsw;			
			if ((dbuser=connProps.getProperty("sql.user"))!=null) {
				props.setProperty("user",dbuser);
			}
			if ((dbpsw=connProps.getProperty("sql.password"))!=null) {
				props.setProperty("password",dbpsw);
			}			
			// Has the driver translate binary CCSID 65535 data as character, which matters for
			// columns declared with CCSID 65535 such as ivconsttrans.ivctrans.
			props.setProperty("translate binary","true");			
			// Only with alllibs does the connection get *LIBL plus intviewdb as its libraries, so
			// unqualified names can resolve there; the schema builders open with false.
			if (alllibs) {	
				props.setProperty("libraries","*LIBL intviewdb");
			}
			conn=DriverManager.getConnection("jdbc:as400://" + connProps.getProperty("sql.server").trim() , props);			
		} 
		catch(Exception ex) { 
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbopen"),ex);		
		}
		return true;
	}
	
	/**
	 * Builds the whole schema in one pass: it creates the intviewdb library through QCMDEXC, then
	 * each table followed by its primary-key constraint, and finally the flat document index with
	 * system columns only. Statements run in order, and the first failure stops the sequence with
	 * SqlException.
	 */
	public boolean createDataBase() throws SqlException {
		if (conn==null) {
			openConnection(false);
		}	
		Statement st=null;
		try {
			st=conn.createStatement();
		} 
		catch(Exception e) { 
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"),e);		
		}
		try {
			st=conn.createStatement();
			String comando="CRTLIB intviewdb aut(*all)";
			// QCMDEXC takes the command text and its length as a decimal; for the 26-character
			// CRTLIB command the second argument becomes 0000000026.00000.
			st.execute("call qsys.qcmdexc('"+ comando +"', 00000000" + Integer.toString(comando.length())+".00000)");				
			st.execute("CREATE TABLE intviewdb.ivfieldrules ("+
												"\t\t   ivuser varchar(10), "+
												"\t\t   ivfield varchar(10), "+
												"\t\t   ivrecord varchar(10), "+
												"\t\t   ivfile varchar(10), "+
												"\t\t   ivhidden char(1), "+
												"\t\t   ivprotected char(1), "+
												"\t\t   ivcclass varchar(256), "+
												"\t\t   ivvclassparms varchar(1024), "+
												"\t\t   ivsetdft char(1), "+
												"\t\t   ivonlydft char(1), "+
												"\t\t   ivdftval varchar(2048), "+
												"\t\t   ivchartparm varchar(256), ivbackground int, ivforeground int, ivtooltip varchar(256))");
			st.execute("ALTER TABLE intviewdb.ivfieldrules ADD CONSTRAINT intviewdb.ivfieldrulespk PRIMARY KEY("+
												"\t\t   ivuser, "+
												"\t\t   ivfield, "+
												"\t\t   ivrecord, "+
												"\t\t   ivfile)");
			st.execute("CREATE TABLE intviewdb.ivdocprops ("+
												"\t\t   ivdname varchar(10), "+
												"\t\t   ivddes varchar(2048), "+
												"\t\t   ivdtyp char(1), "+        
												"          ivdmandatory char(1), "+        
												"          ivdevervisible char(1), "+												
												"\t\t   ivdfixedvals varchar(2048), "+
												"\t\t   ivdsqlfld varchar(256), "+
												"\t\t   ivdsqltbl varchar(256), "+
												"\t\t   ivdsqloflds varchar(2048))");
			st.execute("ALTER TABLE intviewdb.ivdocprops ADD CONSTRAINT intviewdb.ivdocpropspk PRIMARY KEY("+
												"\t\t   ivdname)");
			st.execute("CREATE TABLE intviewdb.ivdocviews ("+
												"\t\t   ivdvname varchar(10), "+
												"\t\t   ivdvdes varchar(2048), "+
												"\t\t   ivdvcprops varchar(2048))");
			st.execute("ALTER TABLE intviewdb.ivdocviews ADD CONSTRAINT intviewdb.ivdocviewspk PRIMARY KEY("+
												"\t\t   ivdvname)");
			st.execute("CREATE TABLE intviewdb.ivdocacts ("+
												"\t\t   ivdaname varchar(10), "+
												"\t\t   ivdatype varchar(10), "+
												"\t\t   ivdades varchar(2048), "+
												"\t\t   ivdavalue varchar(2048))");
			st.execute("ALTER TABLE intviewdb.ivdocacts ADD CONSTRAINT intviewdb.ivdocactspk PRIMARY KEY("+
												"\t\t   ivdaname)");
			// ivdocsave, like ivddocslog further down, is created without a primary key.
			st.execute("CREATE TABLE intviewdb.ivdocsave ("+
												"\t\t   ivdsfssave char(1), "+
												"\t\t   ivdsbase varchar(2048), "+
												"\t\t   ivdsprops varchar(2048))");
			// did is a ROWID column, whose value the database generates.
			st.execute("CREATE TABLE intviewdb.ivddocs (did rowid NOT NULL, ddoc blob, ddocpath varchar(2048), ddesc varchar(2048), dname varchar(2048), dcrtdate date, dmoddate date, dcrtuser varchar(10), dmoduser varchar(10), dauto smallint )");
			st.execute("ALTER TABLE intviewdb.ivddocs ADD CONSTRAINT intviewdb.ivdocspk PRIMARY KEY("+
												"\t\t   did)");
			st.execute("CREATE TABLE  intviewdb.ivdjoinda (ddocid bigint, dattrid varchar(10), dattrval varchar(2048))");
			st.execute("ALTER TABLE intviewdb.ivdjoinda ADD CONSTRAINT intviewdb.ivdjoindapk PRIMARY KEY("+
												"\t\t   ddocid, dattrid)");
			st.execute("CREATE TABLE intviewdb.ivfieldactions ("+
												"\t\t   ivauser varchar(10), "+
												"\t\t   ivafield varchar(10), "+
												"\t\t   ivarecord varchar(10), "+
												"\t\t   ivafile varchar(10), "+
												"\t\t   ivaprg int, "+
												"\t\t   ivaclass varchar(256), "+
												"\t\t   ivadescr varchar(256), "+
												"\t\t   ivaclassparms varchar(2048))");
			st.execute("ALTER TABLE intviewdb.ivfieldactions ADD CONSTRAINT intviewdb.ivfieldactionspk PRIMARY KEY("+
												"\t\t   ivauser, "+
												"\t\t   ivafield, "+
												"\t\t   ivarecord, "+
												"\t\t   ivafile, "+
												"          ivaprg)");
			st.execute("ALTER TABLE intviewdb.ivfieldactions ADD COLUMN ivamenu varchar(256)");
			st.execute("ALTER TABLE intviewdb.ivfieldactions ADD COLUMN ivafallback varchar(256)");
			st.execute("CREATE TABLE intviewdb.ivdevents ("+
												"\t\t   ivdeuser varchar(10), "+
												"\t\t   ivdeprop varchar(10), "+
												"\t\t   ivdepropv varchar(256), "+
												"\t\t   ivdetype varchar(10), "+
												"\t\t   ivdeact varchar(10))");
			st.execute("ALTER TABLE intviewdb.ivdevents ADD CONSTRAINT intviewdb.ivdeventspk PRIMARY KEY("+
												"\t\t   ivdeuser, ivdeprop, ivdepropv, ivdetype, ivdeact)");
			st.execute("CREATE TABLE intviewdb.ivdauths ("+
												"\t\t   ivdauser varchar(10), "+
												"\t\t   ivdaprop varchar(10), "+
												"\t\t   ivdapropv varchar(256), "+
												"\t\t   ivdaadd char(1), "+
												"\t\t   ivdaread char(1), "+
												"\t\t   ivdamodify char(1), "+
												"\t\t   ivdadel char(1))");
			st.execute("ALTER TABLE intviewdb.ivdauths ADD CONSTRAINT intviewdb.ivdauthpk PRIMARY KEY("+
												"\t\t   ivdauser, ivdaprop, ivdapropv)");
			st.execute("CREATE TABLE intviewdb.ivfieldhelp ("+
												"\t\t   ivhfield varchar(10), "+
												"\t\t   ivhrecord varchar(10), "+
												"\t\t   ivhfile varchar(10), "+
												"\t\t   ivhhelpfile varchar(1024), "+
												"\t\t   ivhtext clob)");
			st.execute("ALTER TABLE intviewdb.ivfieldhelp ADD CONSTRAINT intviewdb.ivfieldhelppk PRIMARY KEY("+
												"\t\t   ivhfield, "+
												"\t\t   ivhrecord, "+
												"\t\t   ivhfile)");		
			st.execute("CREATE TABLE intviewdb.ivddocslog (dlogusr varchar(10), dlogdate date, dlogtime time, dlogdname varchar(2048), dlogdescr varchar(2048))");		
			st.execute("CREATE TABLE intviewdb.ivconsttrans ("+
												"\t\t   ivclocale varchar(12), "+
												"\t\t   ivctext varchar(256), "+
												"\t\t   ivctrans varchar(256) CCSID 65535)");
			st.execute("ALTER TABLE intviewdb.ivconsttrans ADD CONSTRAINT intviewdb.ivconsttranspk PRIMARY KEY("+
												"\t\t   ivclocale, "+
												"\t\t   ivctext)");
			// grafici e loro associazione ai video
			st.execute("CREATE TABLE intviewdb.ivchart (chartid bigint NOT NULL GENERATED ALWAYS AS IDENTITY, charttit varchar(255), chartsql varchar(4096), chartparms varchar(4096), charttime varchar(10), chartuser varchar(10), chartinfo varchar(4096), chartprg int, PRIMARY KEY (chartid))");
			// Both chart tables use GENERATED ALWAYS identity keys, so the database assigns
			// chartid and chviewid and inserts must not supply them.
			st.execute("CREATE TABLE intviewdb.ivchartview (chviewid bigint NOT NULL GENERATED ALWAYS AS IDENTITY, chartid2 bigint, chviewvideofile varchar(10), chviewvideoformat varchar(10), chviewuser varchar(10), chviewseqz int, PRIMARY KEY (chviewid))");
		}catch (Exception ex) {
			try {
				st.close();
			} 
			catch (Exception e) { 
			}
			// Every failure in the library or table steps is reported under the same dbmgr
			// message, with the cause attached.
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"),ex);		
		}finally{
	   	 	try {
				st.close();
			} 
	   	 	catch (SQLException e) {
	   	 	}
		}
		// Ends by building ivddocsflat with no extra fields; a failure there still throws,
		// although the main schema is already in place.
		this.createDocIndexDataBase(null);
		return true;		
	}
	
	/**
	 * @param fieldsName list of fields to define, in addition to systems fields, in index
	 */
	public boolean createDocIndexDataBase(List fieldsName) throws SqlException {
		if (conn==null) {
			openConnection(false);
		}	
		Statement st=null;
		try {
			st=conn.createStatement();
		} 
		catch(Exception e) { 
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"),e);		
		}
		try {
			// Any failure of the drop is swallowed, so a missing table is not an error; rows
			// already in the index are discarded.
			st.execute("DROP TABLE intviewdb.ivddocsflat ");
		}catch (Exception ex) {
		}

		
		try {							
			StringBuffer sql=new StringBuffer();			
			sql.append("CREATE TABLE intviewdb.ivddocsflat (ddocid bigint, ddesc varchar(255), dname varchar(255), dcrtuser varchar(10), dmoduser varchar(10), dauto smallint, dcrtdate date, dmoddate date ");		
			if (fieldsName!=null) {
				Iterator iter = fieldsName.iterator();
				while (iter.hasNext())
					sql.append(", " + (String)iter.next() + " varchar(255) " );
			}
			sql.append(")");
			st.execute(sql.toString());		
			// ddocid becomes the primary key, so each document has at most one index row.
			st.execute("ALTER TABLE intviewdb.ivddocsflat ADD CONSTRAINT intviewdb.ivddocsflatpk PRIMARY KEY("+
												"\t\t   ddocid)");
		}catch (Exception ex) {
			try {
				st.close();
			} 
			catch (Exception e) { 
			}
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"),ex);		
		}finally{
	   	 	try {
				st.close();
			} 
	   	 	catch (SQLException e) {
	   	 	}
		}
		return true;		
	}	
	
	/**
	 * The Toolbox driver adds rows through a result set (moveToInsertRow) only on a scrollable
	 * cursor, so an updatable select gets one.
	 */
	protected Statement openStatement(boolean canUpdate) throws SqlException, SQLException {
		Statement st = super.openStatement(canUpdate);
		// Read-only requests get the superclass statement unchanged.
		if (!canUpdate) {
			return st;
		}
		// The superclass statement is closed before being replaced, so it is not left open.
		st.close();
		return conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
	}

	/**
	 * Rewriting applies only when the text names one of the char(1) flag columns checked in
	 * replaceBooleanLiterals; other queries pass through unchanged.
	 */
	public ResultSet executeSelect(String sql,boolean scrollable) throws SqlException {
		//AS400 adapt booleans to number
		sql=replaceBooleanLiterals(sql);
		return super.executeSelect(sql, scrollable);
	}

	public int executeUpdate(String sql) throws SqlException {
		//AS400 adapt booleans to number
		sql=replaceBooleanLiterals(sql);
		return super.executeUpdate(sql);
	}
	
	/**
	 * Cuts the query at each single quote, keeping the quote with the segment before it, and
	 * alternates between two cases. Segments outside quotes get every true and false replaced with
	 * '1' and '0' plus a trailing space. Segments inside quotes are copied as they are.
	 */
	private static String replaceBooleanLiterals(String q) {  
		// true -> '1' false->'0', only if not embedded inside quotes
		if ((q.indexOf("ivhidden")!=-1 || 
			 q.indexOf("ivprotected")!=-1 || 
			 q.indexOf("ivsetdft")!=-1 || 
			 q.indexOf("ivonlydft")!=-1 || 
			 q.indexOf("ivdevervisible")!=-1 ||	 
			 q.indexOf("ivdaadd")!=-1 || 
			 q.indexOf("ivdaread")!=-1 || 
			 q.indexOf("ivdamodify")!=-1 ||	 
			 q.indexOf("ivdmandatory")!=-1)) {
			int searchfrom=0,searchto=0;
			String ret=new String(),temp;
			boolean insidequotes=false;		
			// For update t set ivhidden=true where x='true' the pieces are "update t set
			// ivhidden=true where x='" and "true'". This gives update t set ivhidden='1'  where
			// x='true'.
			while (searchto<q.length()) {
				// With no further quote the rest of the string becomes the last segment; otherwise
				// the end index moves past the quote so the quote stays in this segment.
				if ((searchto=q.indexOf("'",searchfrom))==-1)
					searchto=q.length();
				else
					searchto++;
				temp=q.substring(searchfrom,searchto);
				searchfrom=searchto;
				if (insidequotes==false) {
					temp=temp.replaceAll("true","'1' ");
					temp=temp.replaceAll("false","'0' ");
					// Each quote toggles the state. A doubled '' inside a literal therefore
					// produces a one-character outside segment with nothing to replace, and the
					// text after it is still treated as quoted.
					insidequotes=true;
				}else{
					insidequotes=false;
				}
				ret+=temp;
			}
			q=ret;
			}
		return q;
	}

	/**
	 * Lists only objects of type TABLE, passing from as the catalog with no schema or name filter.
	 */
	public ResultSet getTables(String from) throws SqlException {
		try {		
			if (conn==null || conn.isClosed())
				openConnection(true);
			DatabaseMetaData md=conn.getMetaData();	
			return md.getTables(from,null,null,new String[] {"TABLE"});
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"),e);		
		} 

	}
	/**
	 * Returns metadata rows for every column of tables matching objectid, with library passed as
	 * the catalog and no schema or column filter.
	 */
	public ResultSet getTableFields(String library,String objectid) throws SqlException {
		try {
			if (conn==null || conn.isClosed())
				openConnection(true);
			DatabaseMetaData md=conn.getMetaData();
			return md.getColumns(library,null,objectid,null);
		} catch (Exception e) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"),e);		
		} 
	}
	/**
	 * Always throws with the error.sql.db2400usr message instead of returning users.
	 */
	public SqlUser[] getSqlUsers() throws SqlException {
		throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.db2400usr"),null);		
	}

	/**
	 * Doubles each single quote so the text can sit inside an SQL string literal: O'Neil becomes
	 * O''Neil. null returns null, and all other characters are copied unchanged.
	 */
	public synchronized String fixStringSpecialChars(String str) {
		if (str==null)
			return null;
		StringBuffer strout=new StringBuffer();
		char[] nullcharwrkarea=str.toCharArray();
		for (int d=0;d<nullcharwrkarea.length;d++) {		
			if (nullcharwrkarea[d]=='\'') {
				strout.append('\'');
			}	
		strout.append(nullcharwrkarea[d]);
		}
		return strout.toString();
	}	
	/**
	 * Always throws with the error.sql.db2400auth message, so this agent never reports a user as
	 * admin.
	 */
	public boolean checkIsAdmin(String currentuser) throws SqlException {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.db2400auth"),null);		
	}
	

	/**
	 * This agent always reports itself as legacy.
	 */
	public boolean isLegacy() {
		return true;
	}
	
	
}
