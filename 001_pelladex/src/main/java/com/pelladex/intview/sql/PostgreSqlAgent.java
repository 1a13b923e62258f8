/*
 * Gives the program its PostgreSQL access. openConnection builds a jdbc:postgresql URL from the
 * sql.server, sql.user and sql.password settings in the inherited connProps and stores the
 * connection in the inherited conn field. createDataBase creates the intviewdb database on a
 * connection opened without it, reconnects into it and creates the tables, adding most primary
 * keys and indexes with separate statements. It then calls createDocIndexDataBase, which drops and
 * rebuilds the flat document index table. The metadata and user readers reopen into intviewdb when
 * conn is null or closed, and every failure surfaces as SqlException with a Messages key.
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
import java.util.Vector;

/**
 * postgrelsql的数据库存取代理.
 */
public class PostgreSqlAgent extends SqlAgent
{
public PostgreSqlAgent()
{
   super();
}

@Override
public boolean openConnection(boolean openDataBase) throws SqlException
{
   /*
    * 初始化postgres驱动.
    */

   try
   {
      // Loading the driver class registers it with DriverManager. If the class is missing, the
      // message is formatted with the name "PosgreSql" exactly as written.
      Class.forName("org.postgresql.Driver");
   }
   catch (ClassNotFoundException e)
   {
      throw new SqlException(ExceptionType.ERROR, String.format(Messages
         .getString("error.sql.driver"), "PosgreSql"), e);
   }

   /*
    * 取得sql连接
    */

   try
   {
      // Only credentials present in connProps are passed to the driver, as user and password.
      Properties dbprops = new Properties();
      String value;

      /*
       * 取得sql登录名
       */

      if ((value = connProps.getProperty("sql.user")) != null)
         dbprops.setProperty("user", value);

      /*
       * 取得sql口令
       */

      if ((value = connProps.getProperty("sql.password")) != null)
         dbprops.setProperty("password", value);

      /*
       * 取得服务器名和端口
       */

      String url = new String("jdbc:postgresql://"
         + connProps.getProperty("sql.server").trim());

      /*
       * 取得数据库名,若建库还没有做,此处不填写.
       */

      // The driver needs the "/" even without a database (it then opens the user's own database).
      url = url + "/" + (openDataBase ? "intviewdb" : "");

      /*
       * 打开连接
       */

      conn = DriverManager.getConnection(url, dbprops);
      return true;
   }

   catch (Exception e)
   {
      // A missing sql.server key makes trim throw NullPointerException, which is also reported
      // here as error.sql.dbopen.
      throw new SqlException(ExceptionType.ERROR, Messages
         .getString("error.sql.dbopen"), e);
   }
}

/**
 * The order of statements matters: every ALTER TABLE and CREATE INDEX refers to a table created
 * just before it. The first statement fails if intviewdb already exists.
 */
@Override
public boolean createDataBase() throws SqlException
{
   /*
    * 如果没有连接,打开
    */

   if (conn == null)
      openConnection(false);

   /*
    * 获取执行语句
    */

   Statement stmt;

   // Kept apart from the main try so that the close calls below never see a null stmt.
   try
   {
      stmt = conn.createStatement();
   }
   catch (Exception e)
   {
      throw new SqlException(ExceptionType.ERROR, Messages
         .getString("error.sql.dbmgr"), e);
   }

   /*
    * 建立intviewdb数据库.
    */

   try
   {

      /*
       * 执行数据库建库SQL语句
       */

      stmt
         .execute("CREATE DATABASE intviewdb WITH ENCODING = 'UTF8' TABLESPACE = pg_default;");

      /*
       * 打开数据库
       */

      stmt.close();
      // A PostgreSQL connection is bound to one database, so a new connection into intviewdb is
      // the only way to create the tables inside it.
      openConnection(true);
      // The old statement is closed and belongs to the replaced connection, so a new one is
      // created.
      stmt = conn.createStatement();

      /*
       * 字段规则表
       */

      stmt.execute("CREATE TABLE ivfieldrules ("
         + "\t\t   ivuser varchar(10), " + "\t\t   ivfield varchar(10), "
         + "\t\t   ivrecord varchar(10), " + "\t\t   ivfile varchar(10), "
         + "\t\t   ivhidden boolean, " + "\t\t   ivprotected boolean, "
         + "\t\t   ivcclass varchar(256), "
         + "\t\t   ivvclassparms varchar(1024), " + "\t\t   ivsetdft boolean, "
         + "\t\t   ivonlydft boolean, " + "\t\t   ivdftval varchar(2048), "
         + "\t\t   ivchartparm varchar(256), ivbackground int, ivforeground int, ivtooltip varchar(256))");

      // After this key is added, a second rule for the same user, field, record and file is
      // rejected.
      stmt
         .execute("ALTER TABLE ivfieldrules "
            + "ADD CONSTRAINT ivfieldrulespk "
            + "PRIMARY KEY("
            + "\t\t   ivuser, "
            + "\t\t   ivfield, "
            + "\t\t   ivrecord, " + "\t\t   ivfile)");

      /*
       * documentum模版属性
       */

      stmt.execute("CREATE TABLE ivdocprops ("
         + "\t\t   ivdname varchar(10), " + "\t\t   ivddes text, "
         + "\t\t   ivdtyp \"char\", " + "        ivdmandatory boolean, "
         + "        ivdevervisible boolean, " + "\t\t   ivdfixedvals text, "
         + "\t\t   ivdsqlfld varchar(256), "
         + "\t\t   ivdsqltbl varchar(256), " + "\t\t   ivdsqloflds text)");

      // ivdtyp above is declared as quoted "char", PostgreSQL's one-byte type. Unquoted char would
      // mean char(1).
      stmt.execute("ALTER TABLE ivdocprops "
         + "ADD CONSTRAINT ivdocpropspk " + "PRIMARY KEY("
         + "\t\t   ivdname)");

      /*
       * retrival views
       */

      stmt.execute("CREATE TABLE ivdocviews (" + "\t\t   ivdvname varchar(10), "
         + "\t\t   ivdvdes text, " + "\t\t   ivdvcprops text)");

      // Each view name can be defined only once.
      stmt.execute("ALTER TABLE ivdocviews "
         + "ADD CONSTRAINT ivdocviewspk " + "PRIMARY KEY("
         + "\t\t   ivdvname)");

      /*
       * 可触发添加事件.
       */

      stmt
         .execute("CREATE TABLE ivdocacts ("
            + "\t\t   ivdaname varchar(10), "
            + "\t\t   ivdatype varchar(10), "
            + "\t\t   ivdades text, " + "\t\t   ivdavalue text)");

      // Each action name can be defined only once.
      stmt.execute("ALTER TABLE ivdocacts "
         + "ADD CONSTRAINT ivdocactspk " + "PRIMARY KEY("
         + "\t\t   ivdaname)");

      /*
       * 保存说明
       */

      stmt.execute("CREATE TABLE ivdocsave (" + "\t\t   ivdsfssave boolean, "
         + "\t\t   ivdsbase text, " + "\t\t   ivdsprops text)");

      /*
       * documentum模版
       */

      stmt.execute("CREATE TABLE ivddocs (did bigserial NOT NULL, "
         + "ddoc bytea, ddocpath text, ddesc text, dname text, dcrtdate date, dmoddate date, dcrtuser varchar(10), dmoduser varchar(10), dauto smallint "
         + ")");

      /*
       * 索引名
       */

      stmt.execute("CREATE INDEX ivdocname ON ivddocs (dname)");

      // did is a bigserial, so the server fills it from a sequence. The key is added after the
      // dname index.
      stmt.execute("ALTER TABLE ivddocs "
         + "ADD CONSTRAINT ivdocspk "
         + "PRIMARY KEY("
         + "\t\t   did)");

      /*
       * documentum模版关联的属性
       */

      stmt
         .execute("CREATE TABLE ivdjoinda (ddocid bigint, dattrid varchar(10), dattrval text)");

      // One value per attribute per document.
      stmt.execute("ALTER TABLE ivdjoinda "
         + "ADD CONSTRAINT ivdjoindapk " + "PRIMARY KEY("
         + "\t\t   ddocid, dattrid)");

      /*
       * 字段动作类
       */

      stmt.execute("CREATE TABLE ivfieldactions ("
         + "\t\t   ivauser varchar(10), " + "\t\t   ivafield varchar(10), "
         + "\t\t   ivarecord varchar(10), " + "\t\t   ivafile varchar(10), "
         + "\t\t   ivaprg int, " + "\t\t   ivaclass varchar(256), "
         + "\t\t   ivadescr varchar(256), "
         + "\t\t   ivaclassparms varchar(1024))");

      // ivaprg in the key lets one field location carry several numbered actions.
      stmt.execute("ALTER TABLE ivfieldactions "
         + "ADD CONSTRAINT ivfieldactionspk " + "PRIMARY KEY("
         + "\t\t   ivauser, " + "\t\t   ivafield, " + "\t\t   ivarecord, "
         + "\t\t   ivafile," + "           ivaprg)");

      /*
       * 事件的表
       */

      stmt.execute("CREATE TABLE ivdevents ("
         + "\t\t   ivdeuser varchar(10), " + "\t\t   ivdeprop varchar(10), "
         + "\t\t   ivdepropv varchar(256), "
         + "\t\t   ivdetype varchar(10), " + "\t\t   ivdeact varchar(10))");

      // All five columns form the key, so each event combination is stored once.
      stmt.execute("ALTER TABLE ivdevents "
         + "ADD CONSTRAINT ivdeventspk " + "PRIMARY KEY("
         + "\t\t   ivdeuser, ivdeprop, ivdepropv, ivdetype, ivdeact)");

      /*
       * 将权限分不同的用户权限
       */

      stmt.execute("CREATE TABLE ivdauths (" + "\t\t   ivdauser varchar(10), "
         + "\t\t   ivdaprop varchar(10), " + "\t\t   ivdapropv varchar(256), "
         + "\t\t   ivdaadd boolean, " + "\t\t   ivdaread boolean, "
         + "\t\t   ivdamodify boolean, " + "\t\t   ivdadel boolean)");

      // One permission row per user, property and value.
      stmt.execute("ALTER TABLE ivdauths " + "ADD CONSTRAINT ivdauthpk "
         + "PRIMARY KEY(" + "\t\t   ivdauser, ivdaprop, ivdapropv)");

      /*
       * 字段的帮助文档
       */

      stmt.execute("CREATE TABLE ivfieldhelp ("
         + "\t\t   ivhfield varchar(10), " + "\t\t   ivhrecord varchar(10), "
         + "\t\t   ivhfile varchar(10), " + "\t\t   ivhhelpfile varchar(1024), "
         + "\t\t   ivhtext text)");

      // One help entry per field, record and file, with no user column.
      stmt.execute("ALTER TABLE ivfieldhelp "
         + "ADD CONSTRAINT ivfieldhelppk " + "PRIMARY KEY("
         + "\t\t   ivhfield, " + "\t\t   ivhrecord, " + "\t\t   ivhfile)");

      /*
       * documentum log
       */

      stmt
         .execute("CREATE TABLE ivddocslog (dlogusr varchar(10), dlogdate date, dlogtime time, dlogdname text, dlogdescr text)");

      /*
       * 语言翻译资源表.
       */

      stmt.execute("CREATE TABLE ivconsttrans ("
         + "\t\t   ivclocale varchar(12), " + "\t\t   ivctext varchar(256), "
         + "\t\t   ivctrans varchar(256))");

      // One translation per locale and source text.
      stmt.execute("ALTER TABLE ivconsttrans "
         + "ADD CONSTRAINT ivconsttranspk " + "PRIMARY KEY("
         + "\t\t   ivclocale, " + "\t\t   ivctext)");

      /*
       * grafici e loro associazione ai video; sottomenu e azione di riserva delle azioni dei campi
       */

      stmt.execute("CREATE TABLE ivchart (chartid bigserial PRIMARY KEY, charttit varchar(255), chartsql varchar(4096), chartparms varchar(4096), charttime varchar(10), chartuser varchar(10), chartinfo varchar(4096), chartprg int)");
      // Here bigserial PRIMARY KEY declares the key inline instead of through a later ALTER TABLE.
      stmt.execute("CREATE TABLE ivchartview (chviewid bigserial PRIMARY KEY, chartid2 bigint, chviewvideofile varchar(10), chviewvideoformat varchar(10), chviewuser varchar(10), chviewseqz int)");
      // Must follow the creation of ivfieldactions. The two columns are appended after
      // ivaclassparms.
      stmt.execute("ALTER TABLE ivfieldactions ADD ivamenu varchar(256), ADD ivafallback varchar(256)");
   }
   catch (Exception e)
   {

      /*
       * 关闭语句
       */

      try
      {
         // Close errors are ignored so that the original failure is reported. Tables created
         // before it stay in place.
         stmt.close();
      }
      catch (Exception e1)
      {
         ;
      }

      // The cause is kept in the exception, so the failing statement's error stays available.
      throw new SqlException(ExceptionType.ERROR, Messages
         .getString("error.sql.dbmgr"), e);
   }
   finally
   {
      try
      {
         // Also runs on success, closing the last statement of the new connection.
         stmt.close();
      }
      catch (SQLException e)
      {
         ;
      }
   }

   /*
    * 建索引库
    */

   createDocIndexDataBase(null);

   // Reached only after both the schema and the flat index table exist.
   return true;
}

/**
 * Drops and rebuilds ivddocsflat on each call with the fixed columns plus one varchar(255) column
 * per docProps entry, then adds the key and indexes. Dropping the table also removes its indexes,
 * so the fixed index names flat1 to flat4 can be created again on the next rebuild.
 */
@Override
public boolean createDocIndexDataBase(List docProps) throws SqlException
{
   /*
    * 如果没有连接,打开
    */

   if (conn == null)
      openConnection(true);

   /*
    * 获取执行语句
    */

   Statement stmt;

   try
   {
      // Uses the current conn. Only a null conn triggers a reopen into intviewdb.
      stmt = conn.createStatement();
   }
   catch (Exception e)
   {
      throw new SqlException(ExceptionType.ERROR, Messages
         .getString("error.sql.dbmgr"), e);
   }

   try
   {

      /*
       * 文档索引表.
       */

      stmt.execute("DROP TABLE IF EXISTS ivddocsflat");

      // With docProps [author] the statement becomes ...dmoddate date , author varchar(255) ).
      StringBuffer buf = new StringBuffer();

      buf
         .append("CREATE TABLE ivddocsflat (ddocid bigint, ddesc varchar(255), dname varchar(255), dcrtuser varchar(10), dmoduser varchar(10), dauto smallint, dcrtdate date, dmoddate date ");

      if (docProps != null)
      {
         Iterator iter = docProps.iterator();

         while (iter.hasNext())
            buf.append(", " + (String)iter.next() + " varchar(255) ");
      }

      // No key is declared here. It is added by the next statement.
      buf.append(")");

      stmt.execute(buf.toString());

      // Requires ddocid to be unique and not null for every row in the table.
      stmt
         .execute("ALTER TABLE ivddocsflat "
            + "ADD CONSTRAINT ivddocsflatpk " + "PRIMARY KEY("
            + "\t\t   ddocid)");

      /*
       * 创建索引.
       */

      stmt.execute("CREATE INDEX flat1 ON ivddocsflat (ddesc)");
      // Indexes cover description, name and both dates. The user and auto columns get none.
      stmt.execute("CREATE INDEX flat2 ON ivddocsflat (dname)");
      stmt.execute("CREATE INDEX flat3 ON ivddocsflat (dcrtdate)");
      stmt.execute("CREATE INDEX flat4 ON ivddocsflat (dmoddate)");

      if (docProps != null)
      {
         Iterator iter = docProps.iterator();

         while (iter.hasNext())
         {
            String fld = (String)iter.next();

            // Each property index is named after its column, for example CREATE INDEX author ON
            // ivddocsflat (author). In PostgreSQL an index name must not clash with another
            // relation name in the same schema.
            stmt.execute("CREATE INDEX " + fld + " ON ivddocsflat ("
               + fld + ")");
         }
      }
   }
   catch (Exception e)
   {

      /*
       * 关闭语句
       */

      try
      {
         stmt.close();
      }
      catch (Exception e1)
      {
         ;
      }

      // A failure can leave the table with only part of its key or indexes.
      throw new SqlException(ExceptionType.ERROR, Messages
         .getString("error.sql.dbmgr"), e);
   }
   finally
   {
      try
      {
         stmt.close();
      }
      catch (SQLException e)
      {
         ;
      }
   }

   // Reached only when every statement succeeded.
   return true;
}

@Override
public ResultSet getTables(String catalog) throws SqlException
{
   /*
    * 打开连接.
    */

   try
   {
      // Reopens into intviewdb when conn was never set or has been closed. catalog is then passed
      // as the database name.
      if (conn == null || conn.isClosed())
         openConnection(true);

      return conn.getMetaData().getTables(catalog, null, null,
         new String[]{"TABLE"});
   }
   catch (Exception e)
   {
      throw new SqlException(ExceptionType.ERROR, Messages
         .getString("error.sql.dbrtv"), e);
   }
}

/**
 * Returns the open column ResultSet for tabName; a null column pattern gives every column.
 */
@Override
public ResultSet getTableFields(String catalog, String tabName)
   throws SqlException
{
   /*
    * 打開連接.
    */

   try
   {
      if (conn == null || conn.isClosed())
         openConnection(true);

      /*
       * 获取字段
       */

      DatabaseMetaData metaData;

      // The caller receives the ResultSet and must read it while conn stays open.
      return (metaData = conn.getMetaData()).getColumns(catalog, null,
         tabName, null);
   }
   catch (Exception e)
   {
      throw new SqlException(ExceptionType.ERROR, Messages
         .getString("error.sql.dbrtv"), e);
   }
}

/**
 * 获取服务器上的用户.
 */
@Override
public SqlUser[] getSqlUsers() throws SqlException
{
   /*
    * 打開連接.
    */

   try
   {
      if (conn == null || conn.isClosed())
         openConnection(true);

      /*
       * 读取用户.
       */

      Vector vector = new Vector();
      // Reads names from the pg_user view, one row per name, sorted alphabetically.
      ResultSet rs = executeSelect(
         "select usename from pg_user group by usename order by usename;",
         false);

      while (rs.next())
         vector.add(new SqlUser(rs.getString(1)));

      closeSelect(rs);

      // An empty view gives a zero-length array rather than null.
      return (SqlUser[])vector.toArray(new SqlUser[vector.size()]);

   }
   catch (Exception e)
   {
      throw new SqlException(ExceptionType.ERROR, Messages
         .getString("error.sql.user"), e);
   }

}

@Override
public boolean checkIsAdmin(String user)
{
   // Only the exact, case-sensitive name root counts as administrator. A null user throws
   // NullPointerException.
   return user.equals("root");
}

}
