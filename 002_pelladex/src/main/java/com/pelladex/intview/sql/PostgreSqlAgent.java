/*
 * Provides the PostgreSQL agent. It opens JDBC connections to the configured server, either at
 * server level or into the intviewdb database, and builds that database with its application
 * tables. It also rebuilds the flat document index table with one column per attribute and answers
 * metadata and user queries. Connection settings come from the inherited connProps, so
 * loadProperties must be called first, and the database methods reuse or reopen the inherited conn
 * field. createDataBase depends on call order: it creates the database over a server-level
 * connection, reconnects into it, creates the tables, then calls createDocIndexDataBase with no
 * attributes. Database failures are rethrown as SqlException with a localized message.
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
import java.util.Vector;

/**
 * Statement handling is split: getSqlUsers goes through the base class's executeSelect and
 * closeSelect, while the DDL methods create and close their own Statement directly on conn.
 */
public class PostgreSqlAgent extends SqlAgent
{

    /**
     * Loads the driver class by name before connecting, so a missing PostgreSQL driver surfaces as
     * SqlException before any connection attempt. The method returns true or throws; it never
     * returns false.
     */
    @Override
    public boolean openConnection(boolean specificDb) throws IntViewException
    {
        try
        {
            Class.forName("org.postgresql.Driver");
        }
        catch (ClassNotFoundException e)
        {
            throw new SqlException(ExceptionType.ERROR, String.format(Messages.getString("error.sql.driver"), "PosgreSql"), e); //$NON-NLS-1$
        }

        try
        {
            Properties p = new Properties();

            // user and password go to the driver only when present in connProps; an absent key
            // leaves that property out entirely.
            String user = connProps.getProperty("sql.user"); //$NON-NLS-1$
            if (user != null)
            {
                p.setProperty("user", user); //$NON-NLS-1$
            }

            String password = connProps.getProperty("sql.password"); //$NON-NLS-1$
            if (password != null)
            {
                p.setProperty("password", password); //$NON-NLS-1$
            }

            String connString = new StringBuilder("jdbc:postgresql://").append(connProps.getProperty("sql.server").trim()).toString(); //$NON-NLS-1$ //$NON-NLS-2$
            // false gives the server-level connection that createDataBase needs before intviewdb
            // exists; true connects straight into intviewdb.
            if (specificDb)
            {
                connString = new StringBuilder(connString).append("/intviewdb").toString(); //$NON-NLS-1$
            }
            // A fresh JDBC connection starts in auto-commit mode, which createDataBase relies on
            // because PostgreSQL refuses CREATE DATABASE inside a transaction block.
            conn = DriverManager.getConnection(connString, p);

            return true;
        }
        catch (Exception e)
        {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbopen"), e); //$NON-NLS-1$
        }
    }

    /**
     * Opens a server-level connection only when conn is null; otherwise CREATE DATABASE runs on
     * whatever connection conn already holds. Each DDL statement commits on its own, so a failure
     * part-way leaves the database and any tables already created in place. A second call fails
     * once intviewdb exists.
     */
    @Override
    public boolean createDataBase() throws IntViewException
    {
        if (conn == null)
        {
            openConnection(false);
        }

        Statement st = null;

        try
        {
            st = conn.createStatement();
        }
        catch (Exception e)
        {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e); //$NON-NLS-1$
        }

        try
        {
            st.execute("CREATE DATABASE intviewdb WITH ENCODING = 'UTF8' " + //$NON-NLS-1$
                "TABLESPACE = pg_default;"); //$NON-NLS-1$

            // This statement belongs to the server-level connection, so it is closed before
            // openConnection(true) replaces conn with a connection into intviewdb. Every table
            // below is therefore created inside the new database.
            st.close();
            openConnection(true);
            st = conn.createStatement();
            // Each table is created first, and its primary key is added by a separate ALTER TABLE
            // with a named constraint. This key spans user, field, record and file, so there is
            // one rule row per combination.
            st.execute(
                "CREATE TABLE ivfieldrules (" + //$NON-NLS-1$
                "		   ivuser varchar(10), " + //$NON-NLS-1$
                "		   ivfield varchar(10), " + //$NON-NLS-1$
                "		   ivrecord varchar(10), " + //$NON-NLS-1$
                "		   ivfile varchar(10), " + //$NON-NLS-1$
                "		   ivhidden boolean, " + //$NON-NLS-1$
                "		   ivprotected boolean, " + //$NON-NLS-1$
                "		   ivcclass varchar(256), " + //$NON-NLS-1$
                "		   ivvclassparms varchar(1024), " + //$NON-NLS-1$
                "		   ivchartparm varchar(256) , " + //$NON-NLS-1$
                "		   ivsetdft boolean, " + //$NON-NLS-1$
                "		   ivonlydft boolean, " + //$NON-NLS-1$
                "		   ivdftval varchar(2048), " + //$NON-NLS-1$
                "		   ivbackground int, " + //$NON-NLS-1$
                "		   ivforeground int)"); //$NON-NLS-1$

            st.execute(
                "ALTER TABLE ivfieldrules ADD CONSTRAINT ivfieldrulespk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivuser, " + //$NON-NLS-1$
                "		   ivfield, " + //$NON-NLS-1$
                "		   ivrecord, " + //$NON-NLS-1$
                "		   ivfile)"); //$NON-NLS-1$

            // ivdtyp uses PostgreSQL's quoted "char" type, a single-byte internal type that
            // differs from char(1).
            st.execute(
                "CREATE TABLE ivdocprops (" + //$NON-NLS-1$
                "		   ivdname varchar(10), " + //$NON-NLS-1$
                "		   ivddes text, " + //$NON-NLS-1$
                "		   ivdtyp \"char\", " + //$NON-NLS-1$
                "        ivdmandatory boolean, " + //$NON-NLS-1$
                "        ivdevervisible boolean, " + //$NON-NLS-1$
                "		   ivdfixedvals text, " + //$NON-NLS-1$
                "		   ivdsqlfld varchar(256), " + //$NON-NLS-1$
                "		   ivdsqltbl varchar(256), " + //$NON-NLS-1$
                "		   ivdsqloflds text)"); //$NON-NLS-1$

            st.execute(
                "ALTER TABLE ivdocprops ADD CONSTRAINT ivdocpropspk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivdname)"); //$NON-NLS-1$			

            st.execute(
                "CREATE TABLE ivdocviews (" + //$NON-NLS-1$
                "		   ivdvname varchar(10), " + //$NON-NLS-1$
                "		   ivdvdes text, " + //$NON-NLS-1$
                "		   ivdvcprops text)"); //$NON-NLS-1$

            st.execute(
                "ALTER TABLE ivdocviews ADD CONSTRAINT ivdocviewspk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivdvname)"); //$NON-NLS-1$

            st.execute(
                "CREATE TABLE ivdocacts (" + //$NON-NLS-1$
                "		   ivdaname varchar(10), " + //$NON-NLS-1$
                "		   ivdatype varchar(10), " + //$NON-NLS-1$
                "		   ivdades text, " + //$NON-NLS-1$
                "		   ivdavalue text)"); //$NON-NLS-1$

            st.execute(
                "ALTER TABLE ivdocacts ADD CONSTRAINT ivdocactspk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivdaname)"); //$NON-NLS-1$

            // ivdocsave gets no primary key, unlike the tables around it.
            st.execute(
                "CREATE TABLE ivdocsave (" + //$NON-NLS-1$
                "		   ivdsfssave boolean, " + //$NON-NLS-1$
                "		   ivdsbase text, " + //$NON-NLS-1$
                "		   ivdsprops text)"); //$NON-NLS-1$

            // did is bigserial, so PostgreSQL fills it from a sequence when an insert omits it;
            // ddoc holds the document bytes as bytea.
            st.execute("CREATE TABLE ivddocs (did bigserial NOT NULL, ddoc bytea, ddocpath text, ddesc text, dname text, dcrtdate date, dmoddate date, dcrtuser varchar(10), dmoduser varchar(10), dauto smallint )"); //$NON-NLS-1$
            st.execute("ALTER TABLE ivddocs ADD INDEX ivdocname(dname(256))"); //$NON-NLS-1$

            st.execute(
                "ALTER TABLE ivddocs ADD CONSTRAINT ivdocspk PRIMARY KEY(" + //$NON-NLS-1$   
                "		   did)"); //$NON-NLS-1$		

            // ivchart and ivchartview also use bigserial ids. chartid2 in ivchartview holds a
            // chart id as a plain bigint with no foreign key constraint.
            st.execute("CREATE TABLE  ivchart (chartid bigserial NOT NULL, charttit varchar(255), chartsql varchar(4096), chartparms varchar(4096), charttime varchar(10), chartuser varchar(10), chartinfo varchar(4096), chartprg integer )"); //$NON-NLS-1$
            st.execute(
                "ALTER TABLE ivchart ADD CONSTRAINT ivchartpk PRIMARY KEY(" + //$NON-NLS-1$              
                "		   chartid)"); //$NON-NLS-1$   

            st.execute("CREATE TABLE  ivchartview (chviewid bigserial NOT NULL, chartid2 bigint , chviewvideofile varchar(10), chviewvideoformat varchar(10), chviewuser varchar(10), chviewseqz integer )"); //$NON-NLS-1$
            st.execute(
                "ALTER TABLE ivchartview ADD CONSTRAINT ivchartviewpk PRIMARY KEY(" + //$NON-NLS-1$              
                "		   chviewid)"); //$NON-NLS-1$  

            // Keyed by document id, attribute id and sequence, so one attribute can hold several
            // numbered values for the same document.
            st.execute("CREATE TABLE ivdjoinda (ddocid bigint, dattrid varchar(10), dattseq int, dattrval text)"); //$NON-NLS-1$

            st.execute(
                "ALTER TABLE ivdjoinda ADD CONSTRAINT ivdjoindapk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ddocid, dattrid, dattseq)"); //$NON-NLS-1$

            st.execute(
                "CREATE TABLE ivfieldactions (" + //$NON-NLS-1$
                "		   ivauser varchar(10), " + //$NON-NLS-1$
                "		   ivafield varchar(10), " + //$NON-NLS-1$
                "		   ivarecord varchar(10), " + //$NON-NLS-1$
                "		   ivafile varchar(10), " + //$NON-NLS-1$
                "		   ivaprg int, " + //$NON-NLS-1$
                "		   ivaclass varchar(256), " + //$NON-NLS-1$
                "		   ivadescr varchar(256), " + //$NON-NLS-1$
                "		   ivaclassparms varchar(8192), " + //$NON-NLS-1$
                "		   ivafallback varchar(256), " + //$NON-NLS-1$
                "		   ivamenu varchar(256))"); //$NON-NLS-1$

            // The key adds ivaprg to the user, field, record and file columns, so one field can
            // carry several actions told apart by that number.
            st.execute(
                "ALTER TABLE ivfieldactions ADD CONSTRAINT ivfieldactionspk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivauser, " + //$NON-NLS-1$
                "		   ivafield, " + //$NON-NLS-1$
                "		   ivarecord, " + //$NON-NLS-1$
                "		   ivafile, " + //$NON-NLS-1$
                "          ivaprg)"); //$NON-NLS-1$	

            st.execute(
                "CREATE TABLE ivdevents (" + //$NON-NLS-1$
                "		   ivdeuser varchar(10), " + //$NON-NLS-1$
                "		   ivdeprop varchar(10), " + //$NON-NLS-1$
                "		   ivdepropv varchar(256), " + //$NON-NLS-1$
                "		   ivdetype varchar(10), " + //$NON-NLS-1$
                "		   ivdeact varchar(10))"); //$NON-NLS-1$

            // Every column is part of the key, so only exact duplicate event rows are rejected.
            st.execute(
                "ALTER TABLE ivdevents ADD CONSTRAINT ivdeventspk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivdeuser, ivdeprop, ivdepropv, ivdetype, ivdeact)"); //$NON-NLS-1$				

            st.execute(
                "CREATE TABLE ivdauths (" + //$NON-NLS-1$
                "		   ivdauser varchar(10), " + //$NON-NLS-1$
                "		   ivdaprop varchar(10), " + //$NON-NLS-1$
                "		   ivdapropv varchar(256), " + //$NON-NLS-1$
                "		   ivdaadd boolean, " + //$NON-NLS-1$
                "		   ivdaread boolean, " + //$NON-NLS-1$
                "		   ivdamodify boolean, " + //$NON-NLS-1$
                "		   ivdadel boolean)"); //$NON-NLS-1$

            // One authorization row per user, property and property value.
            st.execute(
                "ALTER TABLE ivdauths ADD CONSTRAINT ivdauthpk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivdauser, ivdaprop, ivdapropv)"); //$NON-NLS-1$

            st.execute(
                "CREATE TABLE ivfieldhelp (" + //$NON-NLS-1$
                "		   ivhfield varchar(10), " + //$NON-NLS-1$
                "		   ivhrecord varchar(10), " + //$NON-NLS-1$
                "		   ivhfile varchar(10), " + //$NON-NLS-1$
                "		   ivhhelpfile varchar(1024), " + //$NON-NLS-1$
                "		   ivhtext text)"); //$NON-NLS-1$

            st.execute(
                "ALTER TABLE ivfieldhelp ADD CONSTRAINT ivfieldhelppk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivhfield, " + //$NON-NLS-1$
                "		   ivhrecord, " + //$NON-NLS-1$
                "		   ivhfile)"); //$NON-NLS-1$				

            // ivddocslog has no primary key, so repeated identical log rows are accepted.
            st.execute("CREATE TABLE ivddocslog (dlogusr varchar(10), dlogdate date, dlogtime time, dlogdname text, dlogdescr text)"); //$NON-NLS-1$

            st.execute(
                "CREATE TABLE ivconsttrans (" + //$NON-NLS-1$
                "		   ivclocale varchar(12), " + //$NON-NLS-1$
                "		   ivctext varchar(256), " + //$NON-NLS-1$
                "		   ivctrans varchar(256))"); //$NON-NLS-1$

            st.execute(
                "ALTER TABLE ivconsttrans ADD CONSTRAINT ivconsttranspk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ivclocale, " + //$NON-NLS-1$
                "		   ivctext)"); //$NON-NLS-1$	

        }
        catch (Exception e)
        {
            // Closes the statement before wrapping the error. The finally block closes it again,
            // which JDBC treats as a no-op on an already closed statement.
            try
            {
                st.close();
            }
            catch (Exception e1)
            {
            }

            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e); //$NON-NLS-1$
        }
        finally
        {
            try
            {
                st.close();
            }
            catch (SQLException e)
            {
            }
        }

        // Reached only after every table above was created. conn now points into intviewdb, so the
        // flat index table is built there with just its fixed columns.
        createDocIndexDataBase(null);

        return true;
    }

    /**
     * Rebuilds ivddocsflat from scratch; because the table is dropped first, any rows it held are
     * lost on each call. With no connection yet it opens straight into intviewdb. A null or empty
     * list yields only the fixed columns. Both return paths give true, and errors become
     * SqlException.
     */
    @Override
    public boolean createDocIndexDataBase(List<String> attributes) throws IntViewException
    {
        if (conn == null)
        {
            openConnection(true);
        }

        Statement st = null;

        try
        {
            st = conn.createStatement();
        }
        catch (Exception e)
        {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e); //$NON-NLS-1$
        }

        try
        {
            // IF EXISTS keeps the first call, made before the table exists, from failing.
            st.execute("DROP TABLE IF EXISTS ivddocsflat"); //$NON-NLS-1$

            StringBuffer sb = new StringBuffer();
            sb.append("CREATE TABLE ivddocsflat (ddocid bigint, ddesc varchar(255), dname varchar(255), dcrtuser varchar(10), dmoduser varchar(10), dauto smallint, dcrtdate date, dmoddate date "); //$NON-NLS-1$

            if (attributes != null)
            {
                // Each attribute becomes a varchar(255) column named through quoteIdentifier.
                // Example: ["Customer", "Order No"] adds "customer" varchar(255) and "order no"
                // varchar(255). Two attributes that differ only in ASCII case map to the same
                // column name, and PostgreSQL then rejects the CREATE TABLE.
                for (String string : attributes)
                {
                    sb.append(new StringBuilder(", ").append(quoteIdentifier(string)).append(" varchar(255) ").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            sb.append(")"); //$NON-NLS-1$

            st.execute(sb.toString());

            st.execute(
                "ALTER TABLE ivddocsflat ADD CONSTRAINT ivddocsflatpk PRIMARY KEY(" + //$NON-NLS-1$
                "		   ddocid)"); //$NON-NLS-1$

            // Dropping the table above also drops these indexes, so the fixed names flat1 to flat4
            // are free again on each rebuild.
            st.execute("CREATE INDEX flat1 ON ivddocsflat (ddesc)"); //$NON-NLS-1$
            st.execute("CREATE INDEX flat2 ON ivddocsflat (dname)"); //$NON-NLS-1$
            st.execute("CREATE INDEX flat3 ON ivddocsflat (dcrtdate)"); //$NON-NLS-1$
            st.execute("CREATE INDEX flat4 ON ivddocsflat (dmoddate)"); //$NON-NLS-1$

            if (attributes != null)
            {
                for (String s : attributes)
                {
                    String id = quoteIdentifier(s);
                    // No index name is given, so PostgreSQL generates one from the table and
                    // column names; each attribute column gets its own index.
                    st.execute(new StringBuilder("CREATE INDEX ON ivddocsflat (").append(id).append(")").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                }

                return true;

            }

        }
        catch (Exception e)
        {
            try
            {
                st.close();
            }
            catch (Exception e1)
            {
            }

            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbmgr"), e); //$NON-NLS-1$
        }
        finally
        {
            try
            {
                st.close();
            }
            catch (SQLException e)
            {
            }
        }

        return true;
    }

    /**
     * Reconnects into intviewdb when the connection is missing or closed. The null schema and name
     * patterns match every schema and table, and the type filter keeps base tables only, leaving
     * out views. The caller must close the returned ResultSet, because it is not registered for
     * closeSelect.
     */
    @Override
    public ResultSet getTables(String catalog) throws IntViewException
    {
        try
        {
            if ((conn == null) || (conn.isClosed()))
            {
                openConnection(true);
            }

            DatabaseMetaData d = conn.getMetaData();
            String[] ty =
            {
                "TABLE" //$NON-NLS-1$
            };

            return d.getTables(catalog, null, null, ty);
        }
        catch (Exception e)
        {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e); //$NON-NLS-1$
        }
    }

    /**
     * table is a JDBC name pattern, so '_' and '%' in it act as wildcards. The null column pattern
     * returns every column. As with getTables, the caller closes the result.
     */
    @Override
    public ResultSet getTableFields(String catalog, String table) throws IntViewException
    {
        try
        {
            if ((conn == null) || (conn.isClosed()))
            {
                openConnection(true);
            }

            DatabaseMetaData d = conn.getMetaData();

            return d.getColumns(catalog, null, table, null);
        }
        catch (Exception e)
        {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.dbrtv"), e); //$NON-NLS-1$
        }
    }

    /**
     * Reads role names from the pg_user view through executeSelect as a read-only select. GROUP BY
     * yields one row per name and ORDER BY sorts them, so the array comes back in name order.
     * closeSelect then releases the statement that executeSelect registered for this result.
     */
    @Override
    public SqlUser[] getSqlUsers() throws IntViewException
    {
        try
        {
            if ((conn == null) || (conn.isClosed()))
            {
                openConnection(true);
            }

            Vector<SqlUser> users = new Vector<SqlUser>();
            ResultSet rs = executeSelect("select usename from pg_user group by usename order by usename;", false); //$NON-NLS-1$
            while (rs.next())
            {
                users.add(new SqlUser(rs.getString(1)));
            }

            closeSelect(rs);

            SqlUser[] su = new SqlUser[users.size()];

            return users.toArray(su);
        }
        catch (Exception e)
        {
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.user"), e); //$NON-NLS-1$
        }
    }

    /**
     * True only when the name is exactly root, compared case-sensitively; no database lookup is
     * made, and a null user throws NullPointerException.
     */
    @Override
    public boolean checkIsAdmin(String user) throws IntViewException
    {
        return user.equals("root"); //$NON-NLS-1$
    }

    /**
     * Builds a double-quoted PostgreSQL identifier. ASCII capitals are lowered so the name matches
     * what PostgreSQL folds an unquoted reference to, other characters are kept, and each embedded
     * double quote is doubled. Example: My"Col becomes "my""col".
     */
    private static String quoteIdentifier(String name)
    {
        StringBuilder sb = new StringBuilder("\""); //$NON-NLS-1$
        for (char c : name.toCharArray())
        {
            if (c >= 'A' && c <= 'Z')
            {
                // Adding 'a' - 'A', which is 32, shifts an ASCII capital to its lowercase letter;
                // capitals outside A to Z pass through unchanged.
                c = (char) (c + ('a' - 'A'));
            }
            else if (c == '"')
            {
                // Appends an extra quote here, and the original one is appended below, so it ends
                // up doubled.
                sb.append('"');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
