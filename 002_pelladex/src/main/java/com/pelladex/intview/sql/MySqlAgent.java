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
import java.util.Vector;

/**
 * The Class MySqlAgent is used to manage the SQL operations. It uses JDBC API, so needs the jdbc driver.
 */
public class MySqlAgent extends SqlAgent {
  
  /**
   * Opens the connection.
   * 
   * @param specificDb
   *          the specific db
   * @return the result of opening the connection, true if ok
   * @throws IntViewException
   *           the int view exception
   */
  @Override
  public boolean openConnection(boolean specificDb) throws IntViewException {
    // Loads the MySql driver.
    try {
      // Loading the driver class by name registers it with DriverManager; without it on the
      // classpath nothing else can run, so this fails early with its own message.
      Class.forName("com.mysql.jdbc.Driver");
    } catch (ClassNotFoundException e) {
      throw new SqlException(ExceptionType.ERROR, String.format(Messages.getString("error.sql.driver"), "MySql"), e);
    }
    // MySql - the connection String expects connection on server (without database name), username and password.
    try {
      Properties p = new Properties();
      String user = (String) connProps.getProperty("sql.user");
      if (user != null) {
        p.setProperty("user", user);
      }
      String password = (String) connProps.getProperty("sql.password");
      if (password != null) {
        p.setProperty("password", password);
      }
      // sql.server is required: a missing value throws on trim() and surfaces as error.sql.dbopen,
      // while missing user or password are simply left out of the properties.
      String connString = new StringBuilder("jdbc:mysql://").append(connProps.getProperty("sql.server").trim()).toString();
      if (specificDb) {
        connString = new StringBuilder(connString).append("/intviewdb").toString();
      }
      // add needed properties
      connString = new StringBuilder(connString).append("?useUnicode=true&characterEncoding=UTF-8").toString();
      conn = DriverManager.getConnection(connString, p);
    } catch (Exception e) {
      // Any failure while building the URL or connecting is wrapped in the same message, so the
      // cause is only visible in the chained exception.
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbopen"), e);
    }
    return true;
  }

  @Override
  public boolean createDataBase() throws IntViewException {
    // Checks if already open a connection.
    if (conn == null) {
      // Only a null connection triggers an open here, and it opens without a database, since
      // intviewdb does not exist yet; a closed but non-null connection is not reopened.
      openConnection(false);
    }
    Statement st = null;
    try {
      st = conn.createStatement();
    } catch (Exception e) {
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
    }
    try {
     // The database is created before the second openConnection(true), because a URL naming
     // intviewdb can only open once the schema exists; a rerun fails here if intviewdb already
     // exists, and the catch reports it as error.sql.dbmgr.
     st.execute("CREATE DATABASE intviewdb DEFAULT CHARACTER SET utf8;");
      st.close();
      // Reopens against intviewdb so every following CREATE TABLE lands in that schema; the
      // connection opened without a database is replaced, not closed here.
      openConnection(true);
      st = conn.createStatement();
      st.execute("CREATE TABLE ivfieldrules (\t\t   ivuser varchar(10), \t\t   ivfield varchar(10), \t\t   ivrecord varchar(10), \t\t   ivfile varchar(10), \t\t   ivhidden boolean, \t\t   ivprotected boolean, \t\t   ivcclass varchar(256), \t\t   ivchartparm varchar(256) "
          + ", \t\t   ivvclassparms varchar(1024), \t\t   ivsetdft boolean, \t\t   ivonlydft boolean, \t\t   ivdftval varchar(2048), \t\t   ivbackground int, \t\t   ivforeground int)");
      st.execute("ALTER TABLE ivfieldrules ADD CONSTRAINT ivfieldrulespk PRIMARY KEY(\t\t   ivuser, \t\t   ivfield, \t\t   ivrecord, \t\t   ivfile)");
      st.execute("CREATE TABLE ivdocprops (\t\t   ivdname varchar(10), \t\t   ivddes text, \t\t   ivdtyp char, " +
        		"        ivdmandatory boolean, " +
      				"        ivdevervisible boolean, \t\t   ivdfixedvals text, " +
      				"\t\t   ivdsqlfld varchar(256), \t\t   ivdsqltbl varchar(256), \t\t   ivdsqloflds text)");
      st.execute("ALTER TABLE ivdocprops ADD CONSTRAINT ivdocpropspk PRIMARY KEY(\t\t   ivdname)");
      st.execute("CREATE TABLE ivdocviews (\t\t   ivdvname varchar(10), \t\t   ivdvdes text, \t\t   ivdvcprops text)");
      st.execute("ALTER TABLE ivdocviews ADD CONSTRAINT ivdocviewspk PRIMARY KEY(\t\t   ivdvname)");
      st.execute("CREATE TABLE ivdocacts (\t\t   ivdaname varchar(10), \t\t   ivdatype varchar(10), \t\t   ivdades text, \t\t   ivdavalue text)");
      st.execute("ALTER TABLE ivdocacts ADD CONSTRAINT ivdocactspk PRIMARY KEY(\t\t   ivdaname)");
      st.execute("CREATE TABLE ivdocsave (\t\t   ivdsfssave boolean, \t\t   ivdsbase text, \t\t   ivdsprops text)");
      st.execute("CREATE TABLE ivddocs (did bigint NOT NULL AUTO_INCREMENT, ddoc longblob, ddocpath text, ddesc text, dname text, dcrtdate date, " +
      		"dmoddate date, dcrtuser varchar(10), dmoduser varchar(10), dauto smallint, PRIMARY KEY (did))");
      st.execute("ALTER TABLE ivddocs ADD INDEX ivdocname(dname(256))");
      st.execute("CREATE TABLE  ivchart (chartid bigint NOT NULL AUTO_INCREMENT, charttit varchar(255), chartsql varchar(4096), chartparms varchar(4096), charttime varchar(10), chartuser varchar(10), chartinfo varchar(4096), chartprg int ," +
                 "PRIMARY KEY (chartid))");
      st.execute("CREATE TABLE  ivchartview (chviewid bigint NOT NULL AUTO_INCREMENT, chartid2 bigint , chviewvideofile varchar(10), chviewvideoformat varchar(10), chviewuser varchar(10), chviewseqz int ," +
                 "PRIMARY KEY (chviewid))");
      st.execute("CREATE TABLE ivdjoinda (ddocid bigint, dattrid varchar(10), dattseq int, dattrval text)");
      st.execute("ALTER TABLE ivdjoinda ADD CONSTRAINT ivdjoindapk PRIMARY KEY(\t\t   ddocid, dattrid, dattseq)");
      st.execute("CREATE TABLE ivfieldactions (\t\t   ivauser varchar(10), \t\t   ivafield varchar(10), \t\t   ivarecord varchar(10), \t\t   ivafile varchar(10), \t\t   ivaprg int, \t\t   ivaclass varchar(256), \t\t   ivadescr varchar(256), "
            + "\t\t   ivaclassparms varchar(8192), \t\t   ivafallback varchar(256), \t\t   ivamenu varchar(256))");
  	  st.execute("ALTER TABLE ivfieldactions ADD CONSTRAINT ivfieldactionspk PRIMARY KEY(\t\t   ivauser, \t\t   ivafield, \t\t   ivarecord, \t\t   ivafile," +
      "           ivaprg)");
  	  
  	  st.execute("CREATE TABLE ivdevents (\t\t   ivdeuser varchar(10), \t\t   ivdeprop varchar(10), \t\t   ivdepropv varchar(256), \t\t   ivdetype varchar(10), \t\t   ivdeact varchar(10))");
  	  st.execute("ALTER TABLE ivdevents ADD CONSTRAINT ivdeventspk PRIMARY KEY(\t\t   ivdeuser, ivdeprop, ivdepropv, ivdetype, ivdeact)");
  	  st.execute("CREATE TABLE ivdauths (\t\t   ivdauser varchar(10), \t\t   ivdaprop varchar(10), \t\t   ivdapropv varchar(256), \t\t   ivdaadd boolean, \t\t   ivdaread boolean, \t\t   ivdamodify boolean, \t\t   ivdadel boolean)");
  	  st.execute("ALTER TABLE ivdauths ADD CONSTRAINT ivdauthpk PRIMARY KEY(\t\t   ivdauser, ivdaprop, ivdapropv)");
  	  st.execute("CREATE TABLE ivfieldhelp (\t\t   ivhfield varchar(10), \t\t   ivhrecord varchar(10), \t\t   ivhfile varchar(10), \t\t   ivhhelpfile varchar(1024), \t\t   ivhtext mediumtext)");
  	  st.execute("ALTER TABLE ivfieldhelp ADD CONSTRAINT ivfieldhelppk PRIMARY KEY(\t\t   ivhfield, \t\t   ivhrecord, \t\t   ivhfile)");
      st.execute("CREATE TABLE ivddocslog (dlogusr varchar(10), dlogdate date, dlogtime time, dlogdname text, dlogdescr text)");
      // translation
      st.execute("CREATE TABLE ivconsttrans (\t\t   ivclocale varchar(12), \t\t   ivctext varchar(256), \t\t   ivctrans varchar(256))" );
      st.execute("ALTER TABLE ivconsttrans ADD CONSTRAINT ivconsttranspk PRIMARY KEY(\t\t   ivclocale, \t\t   ivctext)");
      
      /**
       * Table of the new actions
       */
      st.execute("CREATE TABLE `ivnactions` (" +
        		"  `id` int(11) NOT NULL AUTO_INCREMENT," +
        		"  `ivaclass` varchar(256) DEFAULT NULL, " +
        		"  `ivaclassparms` varchar(8192) NOT NULL," +
        		"  `ivadescr` varchar(256) DEFAULT NULL,  " +
        		" `ivamenu` varchar(256) DEFAULT NULL," +
        		"  `ivafallback` varchar(256) DEFAULT NULL,  " +
        		" `ivaprg` int(11) NOT NULL DEFAULT '0'," +
        		"  PRIMARY KEY (`id`)" +
        		")");
      /**
       * Tabella per la definizione di un'azione globale, un'azione dell'utente
       */
      st.execute("CREATE TABLE `ivnuseractions` (" +
        		"  `id` int(11) NOT NULL AUTO_INCREMENT," +
        		"  `user` varchar(45) NOT NULL, " +
        		"  `azione` int(11) NOT NULL," +
        		"  PRIMARY KEY (`id`)" +
        		")");
      
      /**
       * Tabella per gestire associazioni tra campo ed azione. 
       */
      st.execute("CREATE TABLE `ivnfieldactions` (" +
        		"  `ivafield` varchar(10) NOT NULL DEFAULT ''," +
        		"  `ivarecord` varchar(10) NOT NULL DEFAULT ''," +
        		"  `ivafile` varchar(10) NOT NULL DEFAULT ''," +
        		"  `azione` int(11) NOT NULL," +
        		"  `id` int(11) NOT NULL AUTO_INCREMENT," +
        		"  PRIMARY KEY (`id`)," +
        		"  UNIQUE KEY `id_UNIQUE` (`id`)" +
      		")");
    } catch (Exception e) {
      // Closing here and again in finally means close runs twice on failure; both attempts swallow
      // their errors so the SqlException is what reaches the caller.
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
    // create ivddocsflat without extra attributes
    createDocIndexDataBase(null);
    return true;
  }
  
  /**
   * Gets the tables.
   * 
   * @return the result set containing all the tables (without particular filters)
   * @throws IntViewException
   *           the int view exception
   */
  @Override
  public ResultSet getTables(String catalog) throws IntViewException {
    try {
      // Checks if already open a connection.
      if (conn == null || conn.isClosed()) {
        // Metadata calls open against intviewdb when the connection is missing or closed, so they
        // assume the database was already created.
        openConnection(true);
      }
      DatabaseMetaData d = conn.getMetaData();
      // retrieves the database object metadata: catalog (=catalog),
      // schemaPattern (=null), tableNamePattern (=null), types (string[] containing type names)
      String[] ty = { "TABLE" };
      // Only objects of type TABLE are listed, so views are left out; a null catalog does not
      // narrow the search by catalog.
      return d.getTables(catalog, null, null, ty);
    } catch (Exception e) {
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e);
    }
  }
  
  /**
   * Gets the table fields.
   * 
   * @param tableName
   *          the table name
   * @return the table fields
   * @throws IntViewException
   *           the int view exception
   */
  @Override
  public ResultSet getTableFields(String catalog, String tableName) throws IntViewException {
    try {
      // Checks if already open a connection.
      if (conn == null || conn.isClosed()) {
        openConnection(true);
      }
      DatabaseMetaData d = conn.getMetaData();
      // retrieves the database object metadata: catalog (=catalog), schemaPattern (=null), tableNamePattern(=String),
      // columnNamePattern(=null)
      return d.getColumns(catalog, null, tableName, null);
    } catch (Exception e) {
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.data"), e);
    }
  }
  
  /**
   * Method that returns a list of all the SQL users. If needed it opens a connection to the database.
   * 
   * @return list of read users
   * @throws IntViewException
   *           the int view exception
   */
  @Override
  public SqlUser[] getSqlUsers() throws IntViewException {
    try {
      // Checks if already open a connection.
      if (conn == null || conn.isClosed()) {
        openConnection(true);
      }
      Vector<SqlUser> users = new Vector<SqlUser>();
      // Reads the server's own user table, so the connected account needs read access to it; group
      // by collapses the rows one account has per host into a single name.
      ResultSet rs = (ResultSet) executeSelect("select User from mysql.user group by User order by User;", false);
      while (rs.next()) {
        users.add(new SqlUser(rs.getString(1)));
      }
      // The result set is closed only on success; if reading a row throws, the exception is
      // wrapped and closeSelect is not reached.
      closeSelect(rs);
      SqlUser[] su = new SqlUser[users.size()];
      return users.toArray(su);
    } catch (Exception e) {
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.user"), e);
    }
  }
  
  /**
   * Checks if is the given user, grant level is such that it can use the intview administration functions.
   * 
   * @param user
   *          the user
   * @return true, if is admin
   * @throws IntViewException
   *           the int view exception
   */
  @Override
  public boolean checkIsAdmin(String user) throws IntViewException {
    // Administration rights depend on the name alone, with no grant lookup; a null user throws
    // NullPointerException.
    return user.equals("root");
  }
  
  /**
   * Method that creates the special database used to index document and allow searches;
   * 
   * @param attributes
   *          are the fixed attributes that must be searchable (other attributes are supposed to be stored but not
   *          searched);
   * @return the result of the operation
   * @throws IntViewException
   *           the int view exception
   */
  @Override
  public boolean createDocIndexDataBase(List<String> attributes) throws IntViewException {
    // Checks if already open a connection.
    if (conn == null) {
      // A null connection is opened on intviewdb, where the table belongs.
      openConnection(true);
    }
    Statement st = null;
    try {
      st = conn.createStatement();
    } catch (Exception e) {
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
    }
    try {
      // The flat index table is dropped and rebuilt each time, so earlier rows and any columns
      // from a previous attribute list are lost.
      st.execute("DROP TABLE IF EXISTS  ivddocsflat");
      StringBuffer sb = new StringBuffer();
      sb.append("CREATE TABLE ivddocsflat (ddocid bigint, ddesc varchar(255), dname varchar(255), " + "dcrtuser varchar(10), " +
      		"dmoduser varchar(10), dauto smallint, dcrtdate date, " +
      		"dmoddate date ");
      if (attributes != null) {
        for (String string : attributes) {
          // Each attribute name becomes both a column name and, below, an index name, so names
          // must be valid unquoted MySQL identifiers and must not repeat or clash with the fixed
          // columns.
          sb.append(new StringBuilder(", ").append(string).append(" varchar(255) ").toString());
        }
      }
      // ddocid is the key, so each document has at most one row here.
      sb.append(", PRIMARY KEY (ddocid))");
      st.execute(sb.toString());
      st.execute("ALTER TABLE ivddocsflat ADD INDEX flat1(ddesc ASC)");
      st.execute("ALTER TABLE ivddocsflat ADD INDEX flat2(dname ASC)");
      st.execute("ALTER TABLE ivddocsflat ADD INDEX flat3(dcrtdate ASC)");
      st.execute("ALTER TABLE ivddocsflat ADD INDEX flat4(dmoddate ASC)");
      // index all other attributes;
      if (attributes != null) {
        for (String string : attributes) {
          // For attribute "code" this runs ALTER TABLE ivddocsflat ADD INDEX code(code ASC).
          st.execute(new StringBuilder("ALTER TABLE ivddocsflat ADD INDEX ").append(string).append("(").append(string).append(" ASC)").toString());
        }
        // Returning from inside try still runs the finally block, so the statement is closed on
        // this path as well.
        return true;
      }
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
}
