/*
 * Opens and caches one JDBC connection, either to an AS400 system through the AS400 driver or to a
 * local database given by a JDBC URL or an embedded HSQLDB file. getConnection reloads settings
 * from the PropertyManager when one is missing or a reload is forced. It loads each driver class
 * once per JVM, then picks connectAs400 or connectLocal by connType. Loading settings also starts
 * or stops the network query server to match the server flag. Only connType is saved to and
 * restored from XML, and changing it closes the open connection and notifies the listeners.
 */
package com.pelladex.query.business;

import com.pelladex.common.business.KManager;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.query.events.ConnectionChangedEvent;
import com.pelladex.query.interfaces.IDBConnectionListener;
import com.pelladex.query.interfaces.IDBSaveRestore;
import com.pelladex.query.network.IDBQueryNetServer;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IDBConnection implements IDBSaveRestore
{
	private String userName = null;
	private String password = null;
	private String sysName = null;
	private String curLib = null;
	private String key = null;
	private String jdbcUrl = null;
	private int rdbmsType = 0;
	private int port = 0;
	private boolean server = false;
	private Connection connection = null;
	
	public static final int ISERIES_CONNECTION = 0;
	public static final int LOCAL_CONNECTION = 1;
	private int connType = 0;
	
	private IDBQueryNetServer netServer = null;
	
	private IDBQuery query = null;
	private boolean netServerAllowed = false;
	private Vector connectionListeners = null;

	private PropertyManager propertyManager = null;
	
	/**
	 * These flags are static and shared by all instances, so each driver class goes through
	 * Class.forName at most once per JVM.
	 */
	private static boolean as400DriverLoaded = false;
	private static boolean hsqldbDriverLoaded = false;
	
	/**
	 * The connection type starts as LOCAL_CONNECTION until setConnType or an XML restore changes
	 * it. A null propertyManager is replaced by a new one built on the given shell.
	 */
	public IDBConnection(URL bundleURL, Shell shell, IDBQuery iDBQuery, boolean netServerAllowed, PropertyManager propertyManager)
	{		
		query = iDBQuery;
		this.netServerAllowed = netServerAllowed;
		
		connType = LOCAL_CONNECTION;
		
		connectionListeners = new Vector();
		
		if (propertyManager == null)
		{
			this.propertyManager = new PropertyManager(shell);
		}
		else
		{
			this.propertyManager = propertyManager;
		}	
	}
	
	public Connection getConnection()
	{
		return getConnection(false);
	}
	
	public Connection getConnection(boolean forceReload)
	{
		try
		{
			// A new connection is opened only when there is none, the cached one is closed, or
			// forceReload is set; otherwise the cached one is returned untouched.
			if (connection == null || connection.isClosed() || forceReload)
			{	
				// Settings are reread only while one cached string is still null or a reload is
				// forced, so later changes in the PropertyManager are not seen otherwise.
				if (userName == null || password == null || sysName == null || curLib == null || key == null || jdbcUrl == null || forceReload)
				{
					loadProperty(forceReload);
				}
				
				if (!as400DriverLoaded)
				{
					Class.forName("com.ibm.as400.access.AS400JDBCDriver");
					as400DriverLoaded = true;
				}
				
				// Il driver HSQL viene caricato solo per il tipo di db 0
				if (!hsqldbDriverLoaded && rdbmsType == 0)
				{
					Class.forName("org.hsqldb.jdbcDriver");
					hsqldbDriverLoaded = true;
				}
				
				if (connType == ISERIES_CONNECTION)
				{
					connectAs400();
				}
				else
				{
					connectLocal();
				}
			}
		}
		catch (Exception exp)
		{
			// le eccezioni (anche checked) vengono propagate al chiamante
			throw rethrow(exp);
		}	
		// This can still be null when neither connect method opened a connection, for example an
		// AS400 type with an empty system name.
		return connection;
	}
	
	/**
	 * A non-empty jdbcUrl wins. Otherwise only rdbmsType 0 opens the embedded file store: a
	 * user.home of /home/u gives jdbc:hsqldb:file:/home/u/.vela/localdb. Any other rdbmsType
	 * without a URL leaves connection unchanged.
	 */
	private void connectLocal() throws SQLException
	{
		String home = System.getProperty("user.home");
	    home = home + File.separator + ".vela" + File.separator + "localdb";
		
	    if (jdbcUrl != null && !jdbcUrl.equals(""))
		{
	    	connection = DriverManager.getConnection(jdbcUrl);	
		}
	    else
	    {
			try
			{			
				if (rdbmsType == 0)
				{
					// Connection failures on the embedded database are propagated to the caller of
					// getConnection.
					connection = DriverManager.getConnection("jdbc:hsqldb:file:" + home,"sa","");
				}
			}
			catch (SQLException e)
			{
			    throw e;
			}
	    }
	}

	/**
	 * Nothing is opened when sysName is null or empty. userName and password must be non-null,
	 * because Properties rejects null values.
	 */
	private void connectAs400() throws SQLException
	{
		if (sysName != null)
		{
			if (!sysName.equals(""))
			{
				Properties properties = new Properties();
				properties.setProperty("user",userName);
				properties.setProperty("password",password);
				properties.setProperty("translate binary", "true");
				connection = DriverManager.getConnection("jdbc:as400://" + sysName,properties);
			}
		}
	}

	/**
	 * Copies every setting into the cached fields, aligns the net server with the server flag and
	 * then passes the key to KManager.kCheck. It does not reopen the connection;
	 * getConnection(true) does both.
	 */
	public void loadProperty(boolean forceReload)
	{		
		propertyManager.loadProperty(forceReload);
		sysName = propertyManager.getSysname();
		userName = propertyManager.getUser();
		password = propertyManager.getPassword();
		curLib = propertyManager.getCurlib();
		key = propertyManager.getKey();
		port = propertyManager.getPort();
		server = propertyManager.isServer();
		jdbcUrl = propertyManager.getJDBCConnectionString();
		rdbmsType = propertyManager.getRDBMSType();
		
		updateNetServer(server);
		
		KManager.kCheck(key, "ALLAS400", 0);
	}
	
	/**
	 * Acts only when the net server is allowed. It starts a server when enabled and none exists,
	 * and interrupts and drops it when disabled. Errors from interrupt are ignored, so the
	 * reference is still cleared.
	 */
	private void updateNetServer(boolean enableServer)
	{
		if (netServerAllowed)
		{
			if (netServer != null || enableServer)
			{
				if (enableServer && netServer == null)
				{
					netServer = new IDBQueryNetServer(query);
					netServer.start();
				}
				else if (!enableServer && netServer != null)
				{
					try
					{
						if (!netServer.isInterrupted())
							netServer.interrupt();
					}
					catch (Exception exp)
					{
						
					}
					netServer = null;
				}
			}
		}
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		closeConnection();
		super.finalize();
	}
	
	/**
	 * Errors on close are swallowed. The field keeps the closed connection, and the isClosed check
	 * in getConnection later replaces it.
	 */
	private void closeConnection()
	{
		try
		{
			if (connection != null)
			{
				if (!connection.isClosed())
				{
					connection.close();
				}
			}
		}
		catch (Exception e)
		{
			// do nothing
		}
	}
	
	public int getConnType()
	{
		return connType;
	}

	/**
	 * Only a real change closes the connection and fires the event. The new type is stored first,
	 * so listeners read it.
	 */
	public void setConnType(int connTypeParam)
	{
		boolean fireNeeded = false;
		if (this.connType != connTypeParam)
		{
			closeConnection();
			fireNeeded = true;
		}
		
		this.connType = connTypeParam;
		
		if (fireNeeded)
		{
			fireConnectionChanged(new ConnectionChangedEvent(this));
		}
	}

	@Override
	public String getXML()
	{
		StringBuffer sb = null;
		
		sb = new StringBuffer();
		
		sb.append("  <connType>");
		sb.append(connType);
		sb.append("</connType>\r\n");
		
		return sb.toString();
	}
	
	/**
	 * Each node is applied and then getConnection(false) runs, so a restore opens a connection of
	 * the restored type. A null or empty list returns without connecting.
	 */
	public void propertyFromXML(NodeList nodes)
	{
		if (nodes == null || nodes.getLength() == 0)
			return;
		
		for (int i = 0; i < nodes.getLength(); i++)
		{
			propertyFromXML(nodes.item(i));
			getConnection(false);
		}
	}
	
	/**
	 * Parses the connType text as a decimal int. A non-numeric value throws NumberFormatException
	 * and an empty element throws NullPointerException.
	 */
	@Override
	public void propertyFromXML(Node node)
	{
		Node child = null;
		NodeList children = node.getChildNodes();
		for (int j = 0; j < children.getLength(); j++)
		{
			child = children.item(j);
			if (child.getNodeName().equals("connType"))
			{
				setConnType((new Integer(child.getFirstChild().getNodeValue())).intValue());
			}
		}
	}
	
	public String getCurlib()
	{
		return curLib;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public synchronized void addConnectionListener(IDBConnectionListener listener)
	{
		connectionListeners.add(listener);
	}
	
	public synchronized void removeConnectionListener(IDBConnectionListener listener)
	{
		connectionListeners.remove(listener);
	}

	/**
	 * Exceptions from one listener are dropped so the remaining listeners still get the event.
	 */
	protected void fireConnectionChanged(ConnectionChangedEvent e)
	{
		for (Object item : connectionListeners)
		{
			IDBConnectionListener target = (IDBConnectionListener) item;
			try
			{
				target.connectionChanged(e);
			}
			catch (Exception exp)
			{

			}
		}
	}

	/**
	 * Lets a checked exception leave getConnection undeclared: T is inferred as RuntimeException
	 * at the call site and the cast is erased, so the original Throwable is thrown unchanged.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
