/*
 * Connects a shared SqlAgent connection to SQL Server, builds the application schema, rebuilds the
 * flat document index table and exposes catalog metadata for tables and columns. Connections go
 * either to the bare server or to the intviewdb database, chosen by the specificDb flag of
 * openConnection; the other methods call it lazily whenever conn is missing. createDataBase must
 * run first on a fresh server: it creates intviewdb, reconnects into it, creates the tables and
 * then calls createDocIndexDataBase with no attributes. Every select and update variant rewrites
 * its SQL through fixSql before handing it to the inherited SqlAgent implementation.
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

public class SqlServerAgent extends SqlAgent {

	@Override
	public boolean openConnection(boolean specificDb) throws IntViewException {

		try {
			// Loading the driver class by name makes it available to DriverManager; a missing
			// driver jar is reported separately, with "SqlServer" formatted into the driver error
			// message.
			Class.forName ("com.microsoft.sqlserver.jdbc.SQLServerDriver");	
		}catch (ClassNotFoundException e) {
			throw new SqlException( ExceptionType.ERROR,String.format( Messages.getString("error.sql.driver"), "SqlServer" ), e);
		}

		try {
			Properties  props = new Properties();

			String user = connProps.getProperty( "sql.user" );
			if( user != null ) {
				props.setProperty("user", user);
			}

			String password = connProps.getProperty( "sql.password" );
			if( password != null ) {
				props.setProperty("password", password);
			}

			String connString = "jdbc:sqlserver://" + connProps.getProperty( "sql.server" ).trim() + ":1433";
			
			props.setProperty("translate binary", "true");

			if( specificDb )
				connString += ";databaseName=intviewdb";
			connString +=";useUnicode=true;characterEncoding=UTF-8";

			conn = DriverManager.getConnection(connString, props);
			return true;
		}
		catch (Exception e) {
			throw new SqlException( ExceptionType.ERROR, Messages.getString("error.sql.dbopen"), e);
		}
	}

	@Override
	public boolean createDataBase() throws IntViewException {
		// The first connection names no database, because intviewdb may not exist yet.
		if( conn == null )
			openConnection( false );
		Statement st = null;
		try {
			st = conn.createStatement();
		} catch(Exception e) {
			throw new SqlException( ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
		}
		
		try {
			// CREATE DATABASE fails if intviewdb already exists; the catch below then reports the
			// manager error and no tables are created.
			st.execute("CREATE DATABASE intviewdb " );
			st.close();
			
			// Reconnecting with specificDb true makes the CREATE TABLE statements below land in
			// intviewdb. A fresh statement is taken because the previous one is closed and belongs
			// to the server-level connection.
			openConnection( true );
			st = conn.createStatement();

			// Each keyed table is created first and gets its primary key from a separate ALTER
			// TABLE; ivfieldrules is keyed on user, field, record and file together.
			st.execute("CREATE TABLE " + 
					" ivfieldrules (" +
					"		   ivuser varchar(10) not null, " +
					"		   ivfield varchar(10) not null, " + 
					"		   ivrecord varchar(10) not null, " +
					"		   ivfile varchar(10) not null, " +
					"		   ivhidden bit not null, " +
					"		   ivprotected bit not null, " + 
					"		   ivcclass varchar(256) , " +
					"		   ivvclassparms varchar(1024) , " + 
					"		   ivchartparm varchar(256) , " + 
					"		   ivsetdft bit not null, " +
					"		   ivonlydft bit not null, " + 
					"		   ivdftval varchar(2048), " + 
					"		   ivtooltip varchar(256), " + 
					"		   ivbackground int, " +
					"		   ivforeground int)");
			st.execute("ALTER TABLE " + 
					" ivfieldrules ADD CONSTRAINT ivfieldrulespk PRIMARY KEY(" + 
					"		   ivuser, " + 
					"		   ivfield, " + 
					"		   ivrecord, " + 
					"		   ivfile)");
			st.execute("CREATE TABLE " + 
					" ivdocprops (" + 
					"		   ivdname varchar(10) not null, " + 
					"		   ivddes varchar(max), " + 
					"		   ivdtyp char, " +
					"        ivdmandatory bit not null, " +
					"        ivdevervisible bit not null, " +
					"		   ivdfixedvals varchar(max), " +
					"		   ivdsqlfld varchar(256), " +
					"		   ivdsqltbl varchar(256), " + 
					"		   ivdsqloflds varchar(max))" );
			st.execute("ALTER TABLE " + 
					" ivdocprops ADD CONSTRAINT ivdocpropspk PRIMARY KEY(" + 
					"		   ivdname)" );
			st.execute("CREATE TABLE " + 
					" ivdocviews (" + 
					"		   ivdvname varchar(10) not null, " + 
					"		   ivdvdes varchar(max), " + 
					"		   ivdvcprops varchar(max))" );
			st.execute("ALTER TABLE " + 
					" ivdocviews ADD CONSTRAINT ivdocviewspk PRIMARY KEY(" +
					"		   ivdvname)" );

			st.execute("CREATE TABLE " + 
					" ivdocacts (" + 
					"		   ivdaname varchar(10) not null, " + 
					"		   ivdatype varchar(10), " + 
					"		   ivdades varchar(max), " + 
					"		   ivdavalue varchar(max))" );
			st.execute("ALTER TABLE " + 
					" ivdocacts ADD CONSTRAINT ivdocactspk PRIMARY KEY(" + 
					"		   ivdaname)" );

			// ivdocsave gets no primary key, so duplicate rows are not rejected by the database.
			st.execute("CREATE TABLE " + 
					" ivdocsave (" + 
					"		   ivdsfssave bit, " + 
					"		   ivdsbase varchar(max), " + 
					"		   ivdsprops varchar(max))" );
			// did is generated by SQL Server through IDENTITY; the next statement indexes dname
			// for lookups by name.
			st.execute("CREATE TABLE " + 
					" ivddocs (did bigint IDENTITY PRIMARY KEY, ddoc varbinary(max), ddocpath varchar(max), ddesc varchar(max), dname nvarchar(255), dcrtdate date, dmoddate date, dcrtuser varchar(10), dmoduser varchar(10), dauto smallint )");
			st.execute("CREATE NONCLUSTERED INDEX ivdocname ON ivddocs (dname ASC)");
			// The key on document id, attribute id and sequence lets one attribute hold several
			// ordered values for the same document.
			st.execute("CREATE TABLE " + 
					" ivdjoinda (ddocid bigint not null, dattrid varchar(10) not null, dattseq int not null, dattrval varchar(max))");
			st.execute("ALTER TABLE " + 
					" ivdjoinda ADD CONSTRAINT ivdjoindapk PRIMARY KEY(" + 
					"		   ddocid, dattrid, dattseq)" );

			st.execute("CREATE TABLE " + 
					" ivfieldactions (" + 
					"		   ivauser varchar(10) not null, " + 
					"		   ivafield varchar(10) not null, " + 
					"		   ivarecord varchar(10) not null, " + 
					"		   ivafile varchar(10) not null, " + 
					"		   ivaprg int not null, " + 
					"		   ivaclass varchar(256), " + 
					"		   ivafallback varchar(256), " + 
					"		   ivadescr varchar(256), " + 
					"		   ivaclassparms varchar(8192), " + 
					"		   ivamenu varchar(256))" );
			st.execute("ALTER TABLE " + 
					" ivfieldactions ADD CONSTRAINT ivfieldactionspk PRIMARY KEY(" + 
					"		   ivauser, " + 
					"		   ivafield, " + 
					"		   ivarecord, " + 
					"		   ivafile, " +
					"          ivaprg)" );

			st.execute("CREATE TABLE " + 
					" ivdevents (" + 
					"		   ivdeuser varchar(10) not null, " + 
					"		   ivdeprop varchar(10) not null, " + 
					"		   ivdepropv varchar(256) not null, " + 
					"		   ivdetype varchar(10) not null, " + 
					"		   ivdeact varchar(10) not null)"); 
							
			st.execute("ALTER TABLE " + 
					" ivdevents ADD CONSTRAINT ivdeventspk PRIMARY KEY(" + 
					"		   ivdeuser, ivdeprop, ivdepropv, ivdetype, ivdeact)" );

			st.execute("CREATE TABLE " + 
					" ivdauths (" + 
					"		   ivdauser varchar(10) not null, " + 
					"		   ivdaprop varchar(10) not null, " + 
					"		   ivdapropv varchar(256) not null, " + 
					"		   ivdaadd bit  not null, " + 
					"		   ivdaread bit not null, " + 
					"		   ivdamodify bit not null, " + 
					"		   ivdadel bit not null)"); 

			st.execute("ALTER TABLE " + 
					" ivdauths ADD CONSTRAINT ivdauthpk PRIMARY KEY(" + 
					"		   ivdauser, ivdaprop, ivdapropv)" );

			st.execute("CREATE TABLE " + 
					" ivfieldhelp (" + 
					"		   ivhfield varchar(10) not null, " + 
					"		   ivhrecord varchar(10) not null, " + 
					"		   ivhfile varchar(10) not null, " + 
					"		   ivhhelpfile varchar(1024), " + 
					"		   ivhtext nvarchar(max))"); 
			st.execute("ALTER TABLE " + 
					" ivfieldhelp ADD CONSTRAINT ivfieldhelppk PRIMARY KEY(" + 
					"		   ivhfield, " +
					"		   ivhrecord, " +
					"		   ivhfile)" );

			// ivddocslog has no key, so every insert adds a row.
			st.execute("CREATE TABLE " + 
					" ivddocslog (dlogusr varchar(10), dlogdate date, dlogtime time, dlogdname varchar(max), dlogdescr varchar(max))");

			st.execute("CREATE TABLE " + 
					" ivconsttrans (" + 
					"		   ivclocale varchar(12) not null, " + 
					"		   ivctext varchar(256) not null, " + 
					"		   ivctrans varchar(256))"); 
			st.execute("ALTER TABLE " + 
					" ivconsttrans ADD CONSTRAINT ivconsttranspk PRIMARY KEY(" + 
					"		   ivclocale, " +
					"		   ivctext)" );

			
			// chartid and, below, chviewid are generated by IDENTITY.
			st.execute("CREATE TABLE " + 
					" ivchart (chartid bigint IDENTITY PRIMARY KEY, charttit varchar(255), chartsql varchar(4096), chartparms varchar(4096), charttime varchar(10), chartuser varchar(10), chartinfo varchar(4096), chartprg int )");

			
			st.execute("CREATE TABLE " + 
					" ivchartview (chviewid bigint IDENTITY PRIMARY KEY, chartid2 bigint , chviewvideofile varchar(10), chviewvideoformat varchar(10), chviewuser varchar(10), chviewseqz int )");

			} 
			catch(Exception e) {
				// Close failures are swallowed so that the SqlException wrapping the failed
				// statement is what reaches the caller.
				try {st.close();} catch( Exception ee ) {}
				throw new SqlException( ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
			}
			finally {
				try{ st.close(); } catch( SQLException e ) {}
			}
			
		// The flat index table starts with only its fixed columns; callers rebuild it with
		// attributes later.
		createDocIndexDataBase( null );
		return true;
	}

	
	@Override
	public boolean createDocIndexDataBase( List<String> attributes ) throws IntViewException {
		if( conn == null )
			openConnection( false );

		Statement st = null;
		try {
			st = conn.createStatement();
		} 
		catch(Exception e) {
			throw new SqlException( ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
		}
		
		// DOC TABLES
		try {
			// Errors from the drop are ignored so that the create below still runs.
			st.execute( "DROP TABLE IF EXISTS  ivddocsflat" );
		}
		catch( Exception e ) {}

		try {	
			StringBuffer sb = new StringBuffer();
			sb.append( "CREATE TABLE " +
					" ivddocsflat (ddocid bigint, ddesc varchar(255), dname varchar(255), dcrtuser varchar(10), dmoduser varchar(10), dauto smallint, dcrtdate date, dmoddate date " );
			if( attributes != null ) {
				for( String string : attributes) {
					// Names are inserted verbatim as column names: ["cust","year"] appends ", cust
					// varchar(255) , year varchar(255) " before the primary key clause. A repeated
					// name makes CREATE TABLE fail, which is reported as the manager error.
					sb.append( ", " + string + " varchar(255) " );						
				} 
			}
			sb.append( ", PRIMARY KEY (ddocid))" );
			st.execute( sb.toString() );

			st.execute( "CREATE NONCLUSTERED INDEX flat1 ON  ivddocsflat (ddesc ASC)");
			st.execute( "CREATE NONCLUSTERED INDEX flat2 ON ivddocsflat (dname ASC)");
			st.execute( "CREATE NONCLUSTERED INDEX flat3 ON ivddocsflat (dcrtdate ASC)");
			st.execute( "CREATE NONCLUSTERED INDEX flat4 ON ivddocsflat (dmoddate ASC)");

			if( attributes != null ) {
				for( String s : attributes )
					st.execute( "CREATE NONCLUSTERED INDEX " + s + " ON ivddocsflat (" + s + " ASC)");
			}
		} 
		catch(Exception e) {
			try{ st.close(); }
			catch( Exception ee ){}
			throw new SqlException( ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
		}
		finally {
			try{ st.close(); }
			catch( SQLException e ) {}
		}
		
		return true;
	}

	
	

	@Override
	public ResultSet getTables(String catalog) throws IntViewException {
		try {
			if(conn == null || conn.isClosed())
				openConnection( true );
				
			DatabaseMetaData    meta = conn.getMetaData();
			String[] types = {"TABLE", "VIEW"};
			return meta.getTables( catalog, null, null,
					types);
			} 
			catch( Exception e ) {
				throw new SqlException( ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e);
			}
	}

	@Override
	public ResultSet getTableFields(String catalog, String table) throws IntViewException {
		try {
			if(conn == null || conn.isClosed())
				openConnection( true );
			
			DatabaseMetaData    meta = conn.getMetaData();
			return meta.getColumns(catalog, null, table, null);
			} 
			catch( Exception e ) {
				throw new SqlException( ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e);
			}
	}

	@Override
	public SqlUser[] getSqlUsers() throws IntViewException {
		// User listing is not available for this server type, so this always throws, with no
		// underlying cause attached.
		throw new SqlException( ExceptionType.ERROR, Messages.getString("error.sql.sqlserver"), null);
	}

	@Override
	public boolean checkIsAdmin(String user) throws IntViewException {
		// Only the exact, case-sensitive name "sa" counts as administrator.
		return user.equals( "sa" );
	}

	@Override
	public ResultSet executeSelect( String select, boolean updatable ) throws IntViewException {
		// This and the four overloads below differ only in arguments; each passes the SQL through
		// fixSql before the inherited execution.
		return super.executeSelect( fixSql( select ), updatable );
		}
	
	@Override
	public int executeUpdate( String update ) throws IntViewException {
		return super.executeUpdate( fixSql( update ) );
		}
	
	@Override
	public ResultSet executeSelect(String select, boolean updatable, String preSql) throws IntViewException {
		return super.executeSelect( fixSql( select ), updatable, preSql );
		}

	@Override
	public ResultSet executeSelect(String select, boolean updatable, String preSql, List<?> parms,
			List<String> parmsNames) throws IntViewException {
		return super.executeSelect( fixSql( select ), updatable, preSql, parms, parmsNames );
		}

	
	@Override
	public int executeUpdate(String update, List<?> parms, List<String> parmsNames) throws IntViewException {
		return super.executeUpdate( fixSql( update ), parms, parmsNames );
		}
	

	@Override
	protected void openTransactionStatement() throws Exception {
		// Disabling auto-commit leaves commit and rollback to the caller. The statement is
		// scroll-sensitive and updatable, and its cursors stay open across commits.
		if(conn == null || conn.isClosed())
			openConnection( true );
		
		conn.setAutoCommit( false );
		transactionStatement = conn.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE,
				ResultSet.CONCUR_UPDATABLE,
				ResultSet.HOLD_CURSORS_OVER_COMMIT);
		
	}

	public void setCurlib(String curlib) {
		// Always throws, because this agent offers no library switch.
		throw new UnsupportedOperationException("setCurlib non supportato per SqlServer");
	}

}
