/*
 * Connects to SQL Server through the Microsoft JDBC driver and builds the application's schema in
 * a database named intviewdb, acting as the SQL Server version of SqlAgent. openConnection
 * replaces the shared conn field. The other methods open conn when it is null, and the metadata
 * and transaction methods also reopen it when it is closed. createDataBase first connects at
 * server level to run CREATE DATABASE, then reconnects into intviewdb to create the tables, and
 * finally calls createDocIndexDataBase to build the flat search table. The query and update
 * overrides pass every SQL string through fixSql before handing it to the superclass.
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
            // Loading the driver class by name first means a missing driver jar reports the
            // error.sql.driver message, formatted with SqlServer, instead of the general open
            // error.
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } catch (ClassNotFoundException e) {
            throw new SqlException(ExceptionType.ERROR, String.format(Messages.getString("error.sql.driver"), "SqlServer"),
                e);
        }
        try {
            Properties p = new Properties();
            String user = connProps.getProperty("sql.user");
            // User and password are set only when configured, so an absent key leaves the property
            // out rather than passing null.
            if (user != null) {
                p.setProperty("user", user);
            }
            String password = connProps.getProperty("sql.password");
            if (password != null) {
                p.setProperty("password", password);
            }
            String connString = "jdbc:sqlserver://" + connProps.getProperty("sql.server").trim() + ":1433";
            p.setProperty("translate binary", "true");

            if (specificDb) {
                connString += ";databaseName=intviewdb";
            }
            connString += ";useUnicode=true;characterEncoding=UTF-8";
            conn = DriverManager.getConnection(connString, p);
            return true;
        } catch (Exception e) {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbopen"), e);
        }
    }

    @Override
    public boolean createDataBase() throws IntViewException {

        // With no connection yet, a server-level one is opened, because the target database does
        // not exist until the next statement runs. An existing conn is used as it is.
        if (conn == null) {
            openConnection(false);
        }

        Statement st = null;
        try {
            st = conn.createStatement();
        } catch (Exception e) {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
        }
        try {
            String s = "CREATE DATABASE intviewdb ";
            st.execute(s);
            st.close();
            // Reconnecting with specificDb true points conn at the new database. Without this
            // step, the tables below would go into the login's default database.
            openConnection(true);
            st = conn.createStatement();
            s = "CREATE TABLE  ivfieldrules ("
                + "\t\t   ivuser varchar(10) not null, "
                + "\t\t   ivfield varchar(10) not null, "
                + "\t\t   ivrecord varchar(10) not null, "
                + "\t\t   ivfile varchar(10) not null, "
                + "\t\t   ivhidden bit not null, "
                + "\t\t   ivprotected bit not null, "
                + "\t\t   ivcclass varchar(256) , "
                + "\t\t   ivvclassparms varchar(1024) , "
                + "\t\t   ivchartparm varchar(256) , "
                + "\t\t   ivsetdft bit not null, "
                + "\t\t   ivonlydft bit not null, "
                + "\t\t   ivdftval varchar(2048), "
                + "\t\t   ivbackground int, " + "\t\t   ivforeground int)";
            st.execute(s);
            // Each primary key is added by its own ALTER TABLE right after the table is created,
            // so the table must exist before its constraint statement runs.
            s = "ALTER TABLE  ivfieldrules ADD CONSTRAINT ivfieldrulespk PRIMARY KEY("
                + "\t\t   ivuser, " + "\t\t   ivfield, " + "\t\t   ivrecord, " + "\t\t   ivfile)";
            st.execute(s);
            s = "CREATE TABLE  ivdocprops ("
                + "\t\t   ivdname varchar(10) not null, "
                + "\t\t   ivddes varchar(max), " + "\t\t   ivdtyp char, "
                + "        ivdmandatory bit not null, "
                + "        ivdevervisible bit not null, "
                + "\t\t   ivdfixedvals varchar(max), " + "\t\t   ivdsqlfld varchar(256), "
                + "\t\t   ivdsqltbl varchar(256), " + "\t\t   ivdsqloflds varchar(max))";
            st.execute(s);
            s = "ALTER TABLE  ivdocprops ADD CONSTRAINT ivdocpropspk PRIMARY KEY("
                + "\t\t   ivdname)";
            st.execute(s);
            s = "CREATE TABLE  ivdocviews ("
                + "\t\t   ivdvname varchar(10) not null, "
                + "\t\t   ivdvdes varchar(max), " + "\t\t   ivdvcprops varchar(max))";
            st.execute(s);
            s = "ALTER TABLE  ivdocviews ADD CONSTRAINT ivdocviewspk PRIMARY KEY("
                + "\t\t   ivdvname)";
            st.execute(s);
            s = "CREATE TABLE  ivdocacts ("
                + "\t\t   ivdaname varchar(10) not null, "
                + "\t\t   ivdatype varchar(10), " + "\t\t   ivdades varchar(max), "
                + "\t\t   ivdavalue varchar(max))";
            st.execute(s);
            s = "ALTER TABLE  ivdocacts ADD CONSTRAINT ivdocactspk PRIMARY KEY("
                + "\t\t   ivdaname)";
            st.execute(s);
            // ivdocsave is created without a primary key. It and ivddocslog are the only tables
            // here without one.
            s = "CREATE TABLE  ivdocsave (" + "\t\t   ivdsfssave bit, "
                + "\t\t   ivdsbase varchar(max), " + "\t\t   ivdsprops varchar(max))";
            st.execute(s);
            // did is an IDENTITY key, so the server assigns document ids. ddoc holds the document
            // bytes, and dname is nvarchar, so names keep Unicode text; the index created next is
            // on dname.
            s = "CREATE TABLE  ivddocs (did bigint IDENTITY PRIMARY KEY, ddoc varbinary(max), ddocpath varchar(max), ddesc varchar(max), dname nvarchar(255), dcrtdate date, dmoddate date, dcrtuser varchar(10), dmoduser varchar(10), dauto smallint )";
            st.execute(s);
            s = "CREATE NONCLUSTERED INDEX ivdocname ON ivddocs (dname ASC)";
            st.execute(s);
            // dattseq is part of the key, so one document id can hold several values for the same
            // attribute id.
            s = "CREATE TABLE  ivdjoinda (ddocid bigint not null, dattrid varchar(10) not null, dattseq int not null, dattrval varchar(max))";
            st.execute(s);
            s = "ALTER TABLE  ivdjoinda ADD CONSTRAINT ivdjoindapk PRIMARY KEY("
                + "\t\t   ddocid, dattrid, dattseq)";
            st.execute(s);
            s = "CREATE TABLE  ivfieldactions ("
                + "\t\t   ivauser varchar(10) not null, "
                + "\t\t   ivafield varchar(10) not null, "
                + "\t\t   ivarecord varchar(10) not null, "
                + "\t\t   ivafile varchar(10) not null, "
                + "\t\t   ivaprg int not null, "
                + "\t\t   ivaclass varchar(256), "
                + "\t\t   ivafallback varchar(256), "
                + "\t\t   ivadescr varchar(256), "
                + "\t\t   ivaclassparms varchar(8192), "
                + "\t\t   ivamenu varchar(256))";
            st.execute(s);
            s = "ALTER TABLE  ivfieldactions ADD CONSTRAINT ivfieldactionspk PRIMARY KEY("
                + "\t\t   ivauser, " + "\t\t   ivafield, " + "\t\t   ivarecord, " + "\t\t   ivafile,"
                + "           ivaprg)";
            st.execute(s);
            s = "CREATE TABLE  ivdevents ("
                + "\t\t   ivdeuser varchar(10) not null, "
                + "\t\t   ivdeprop varchar(10) not null, "
                + "\t\t   ivdepropv varchar(256) not null, "
                + "\t\t   ivdetype varchar(10) not null, "
                + "\t\t   ivdeact varchar(10) not null)";
            st.execute(s);
            s = "ALTER TABLE  ivdevents ADD CONSTRAINT ivdeventspk PRIMARY KEY("
                + "\t\t   ivdeuser, ivdeprop, ivdepropv, ivdetype, ivdeact)";
            st.execute(s);
            s = "CREATE TABLE  ivdauths ("
                + "\t\t   ivdauser varchar(10) not null, "
                + "\t\t   ivdaprop varchar(10) not null, "
                + "\t\t   ivdapropv varchar(256) not null, "
                + "\t\t   ivdaadd bit  not null, "
                + "\t\t   ivdaread bit not null, "
                + "\t\t   ivdamodify bit not null, "
                + "\t\t   ivdadel bit not null)";
            st.execute(s);
            s = "ALTER TABLE  ivdauths ADD CONSTRAINT ivdauthpk PRIMARY KEY("
                + "\t\t   ivdauser, ivdaprop, ivdapropv)";
            st.execute(s);
            s = "CREATE TABLE  ivfieldhelp ("
                + "\t\t   ivhfield varchar(10) not null, "
                + "\t\t   ivhrecord varchar(10) not null, "
                + "\t\t   ivhfile varchar(10) not null, "
                + "\t\t   ivhhelpfile varchar(1024), " + "\t\t   ivhtext nvarchar(max))";
            st.execute(s);
            s = "ALTER TABLE  ivfieldhelp ADD CONSTRAINT ivfieldhelppk PRIMARY KEY("
                + "\t\t   ivhfield, " + "\t\t   ivhrecord, " + "\t\t   ivhfile)";
            st.execute(s);
            s = "CREATE TABLE  ivddocslog (dlogusr varchar(10), dlogdate date, dlogtime time, dlogdname varchar(max), dlogdescr varchar(max))";
            st.execute(s);
            s = "CREATE TABLE  ivconsttrans ("
                + "\t\t   ivclocale varchar(12) not null, "
                + "\t\t   ivctext varchar(256) not null, "
                + "\t\t   ivctrans varchar(256))";
            st.execute(s);
            s = "ALTER TABLE  ivconsttrans ADD CONSTRAINT ivconsttranspk PRIMARY KEY("
                + "\t\t   ivclocale, " + "\t\t   ivctext)";
            st.execute(s);
            // ivchart and ivchartview take server-assigned IDENTITY keys, like ivddocs.
            s = "CREATE TABLE  ivchart (chartid bigint IDENTITY PRIMARY KEY, charttit varchar(255), chartsql varchar(4096), chartparms varchar(4096), charttime varchar(10), chartuser varchar(10), chartinfo varchar(4096), chartprg int )";
            st.execute(s);
            s = "CREATE TABLE  ivchartview (chviewid bigint IDENTITY PRIMARY KEY, chartid2 bigint , chviewvideofile varchar(10), chviewvideoformat varchar(10), chviewuser varchar(10), chviewseqz int )";
            st.execute(s);
        } catch (Exception e) {
            // On failure the statement is closed and the error is rethrown as SqlException. DDL
            // already run by earlier statements stays in place, because these statements run one
            // by one on the connection.
            try {
                st.close();
            } catch (Exception e1) {
            }
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
        } finally {
            // The finally block also closes the statement on the success path, and any error from
            // close is ignored.
            try {
                st.close();
            } catch (SQLException e) {
            }
        }
        // Passing null builds the flat table with only its fixed columns. This call reuses conn,
        // which now points at intviewdb.
        createDocIndexDataBase(null);
        return true;
    }

    @Override
    public boolean createDocIndexDataBase(List<String> attributes) throws IntViewException {
        // Unlike createDataBase, a missing connection here is opened straight into intviewdb,
        // since the table lives there.
        if (conn == null) {
            openConnection(true);
        }

        Statement st = null;
        try {
            st = conn.createStatement();
        } catch (Exception e) {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e);
        }
        try {
            String s = "DROP TABLE IF EXISTS  ivddocsflat";
            // Any failure of the drop is swallowed so that it cannot stop the create that follows.
            try {
                st.execute(s);
            } catch (Exception e) {
            }

            StringBuffer sb = new StringBuffer();
            sb
                .append("CREATE TABLE  ivddocsflat (ddocid bigint, ddesc varchar(255), dname varchar(255), dcrtuser varchar(10), dmoduser varchar(10), dauto smallint, dcrtdate date, dmoddate date ");
            // Each attribute name becomes a column name exactly as given, and null or an empty
            // list adds none. Example: attributes [CUST, YEAR] append ", CUST varchar(255) , YEAR
            // varchar(255) " before the primary key clause.
            if (attributes != null) {
                for (String string : attributes) {
                    sb.append(", " + string + " varchar(255) ");
                }
            }
            sb.append(", PRIMARY KEY (ddocid))");
            st.execute(sb.toString());

            st.execute("CREATE NONCLUSTERED INDEX flat1 ON  ivddocsflat (ddesc ASC)");
            st.execute("CREATE NONCLUSTERED INDEX flat2 ON ivddocsflat (dname ASC)");
            st.execute("CREATE NONCLUSTERED INDEX flat3 ON ivddocsflat (dcrtdate ASC)");
            st.execute("CREATE NONCLUSTERED INDEX flat4 ON ivddocsflat (dmoddate ASC)");

            // Each attribute column gets an index named after the attribute itself, so every
            // attribute name must also be usable as an index name.
            if (attributes != null) {
                for (String string : attributes) {
                    st.execute("CREATE NONCLUSTERED INDEX " + string + " ON ivddocsflat (" + string + " ASC)");
                }
            }
        } catch (Exception e) {
            // This uses the same close-then-wrap handling as createDataBase, with the finally
            // block closing the statement on success.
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
    public ResultSet getTables(String catalog) throws IntViewException {
        try {
            ResultSet dbres = null;
            if (conn == null || conn.isClosed()) {
                openConnection(true);
            }
            DatabaseMetaData d = conn.getMetaData();
            String[] ty = { "TABLE" };

            dbres = d.getTables(catalog, null, null, ty);
            return dbres;
        } catch (Exception e) {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e);
        }
    }

    @Override
    public ResultSet getTableFields(String catalog, String table) throws IntViewException {
        try {
            ResultSet dbres = null;
            if (conn == null || conn.isClosed()) {
                openConnection(true);
            }
            DatabaseMetaData d = conn.getMetaData();
            dbres = d.getColumns(catalog, null, table, null);
            return dbres;
        } catch (Exception e) {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e);
        }
    }

    @Override
    public SqlUser[] getSqlUsers() throws IntViewException {
        // Always throws with the error.sql.sqlserver message, so user listing is not offered by
        // this agent.
        throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.sqlserver"), null);
    }

    @Override
    public boolean checkIsAdmin(String user) throws IntViewException {
        // Only the exact, case-sensitive login sa counts as admin, and a null user throws
        // NullPointerException.
        return user.equals("sa");
    }

    @Override
    public ResultSet executeSelect(String select, boolean updatable) throws IntViewException {
        // Each execute override rewrites the SQL with fixSql and then runs the superclass version,
        // so every query and update sent through this agent gets that rewrite.
        return super.executeSelect(fixSql(select), updatable);
    }

    @Override
    public int executeUpdate(String update) throws IntViewException {
        return super.executeUpdate(fixSql(update));
    }

    @Override
    public ResultSet executeSelect(String select, boolean updatable, String preSql) throws IntViewException {
        return super.executeSelect(fixSql(select), updatable, preSql);
    }

    @Override
    public ResultSet executeSelect(String select, boolean updatable, String preSql, List<?> parms, List<String> parmsNames)
        throws IntViewException {
        return super.executeSelect(fixSql(select), updatable, preSql, parms, parmsNames);
    }

    @Override
    public int executeUpdate(String update, List<?> parms, List<String> parmsNames) throws IntViewException {
        return super.executeUpdate(fixSql(update), parms, parmsNames);
    }

    @Override
    protected void openTransactionStatement() throws Exception {
        // The connection is reopened first when missing or closed, because the auto-commit setting
        // belongs to the connection it is applied to.
        if (conn == null || conn.isClosed()) {
            openConnection(true);
        }
        conn.setAutoCommit(false);
        transactionStatement = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE,
            ResultSet.HOLD_CURSORS_OVER_COMMIT);
    }

}
