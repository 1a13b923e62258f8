/*
 * Keeps a set of configuration properties and uses them to open one SQL agent, choosing the
 * database type named by the sql.type property, and to load extensions. The properties must be
 * set, through the constructor or setProps, before initExtensions or openAgent(boolean) is called,
 * because both read them. initExtensions opens the agent and runs an optional startup command. It
 * then finds GenericExtension implementations through ServiceLoader in extension jars, when
 * ExtensionFinder returns any, and starts each one that is both switched on in the properties and
 * enabled, giving it the agent. After that, video events, export notices and close are passed to
 * the loaded extensions in the order they were loaded.
 */
package com.pelladex.intview.manager;

import com.ibm.as400.access.AS400;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.discover.ExtensionFinder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.exceptions.ExtensionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.startup.IntViewClnStr;
import com.pelladex.intview.pccmd.PcCmdExecutor;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.MySqlAgent;
import com.pelladex.intview.sql.PostgreSqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlServerAgent;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Vector;

import org.eclipse.swt.widgets.Composite;

public class ExtensionManager
{
	// ATRIBUTOS E CONSTANTES ---------------------------------------------------------------------------------------

	private SqlAgent agent=null;
	
	public static final String PROPS_SQL_SERVER = "sql.server";
	public static final String PROPS_SQL_TYPE = "sql.type"; 
	public static final String PROPS_SQL_USER = "sql.user";
	public static final String PROPS_SQL_PASSWORD = "sql.password";
	public static final String PROPS_ENCRYPTION = "sql.encryption";
	
	/**
	 * An extension is switched on by a property named this prefix followed by the extension's
	 * getName(), for example extension.foo=true.
	 */
	public static final String PROPS_EXTENSION="extension.";

	public static final String PROPS_ENV_IMAGES_PATH = "env.images.path";

	public final static String DB_NAME="intviewdb";

	public static final String PROPS_ENV_HELP_FILES_PATH = "env.help.file.path";

	public static final String PROPS_STARTUP_SCRIPT = "env.startup.script";

	public static final String PROPS_LOCALE_SERVER = "env.locale.server";

	private Properties props=null;

	private Vector<GenericExtension> extensions=null;

	private String envImagesPath=null, envHelpFilesPath=null;

	private Locale serverLocale=null;

	// FUNCOES -----------------------------------------------------------------------------------------------------

	public ExtensionManager()
	{
		super();
		localInit();
	}

	public ExtensionManager(Properties p)
	{
		// Runs localInit first, then setProps, which also derives the image path, help path and
		// server locale.
		this();		
		setProps(p);
	}

	private void localInit()
	{
		agent=null;
		props=null;
		envImagesPath=null;
		serverLocale=null;
		envHelpFilesPath=null;

		extensions=new Vector<GenericExtension>();
	}

	public void initExtensions(String asName, String asUser, boolean secured, AS400 as400, IntView iw) throws IntViewException
	{
		// The agent is opened against the specific database before the startup command runs and
		// before any extension is loaded; if it fails, nothing else in this method happens.
		openAgent(true);

		try
		{
			if(props!=null)
				executeStartUpCmd();

			ExtensionFinder<GenericExtension> eFdr=new ExtensionFinder<>();
			// The jars are looked for first under the current working directory.
			URL[] extensionJarURLs = eFdr.findExtensionsJar(new File("").getCanonicalPath(), GenericExtension.class);
						
			// under a debugger the extensions are taken from the user's home directory
			if ( ManagementFactory.getRuntimeMXBean().getInputArguments().stream().anyMatch(s -> {return s.contains("-agentlib:jdwp");}) )
				extensionJarURLs = eFdr.findExtensionsJar(System.getProperty("user.home") + File.separator + "vela" + File.separator + "intview", GenericExtension.class);
			
			// The jars that were found are loaded through a new URLClassLoader; when none are
			// found, the class loader of IntViewClnStr is searched instead.
			ServiceLoader<GenericExtension> loader = ServiceLoader.load(GenericExtension.class, (extensionJarURLs!=null && extensionJarURLs.length>0 ? new URLClassLoader(extensionJarURLs) : IntViewClnStr.class.getClassLoader()));

			for(GenericExtension ge : loader)
			{
				// Boolean.parseBoolean accepts "true" in any case, so a value such as "yes" leaves
				// the extension off. If extensionInit throws, the loop stops, and the extensions
				// already added stay in the list.
				if(chkActive(ge.getName()) && ge.isEnabled())
				{	

					ge.extensionInit(asName, asUser, secured, this.agent, iw, false); 

					extensions.add(ge);
				}
			}
		} 
		catch(IntViewException e)
		{
			// IntViewException subclasses are rethrown unchanged; any other exception is wrapped
			// in an ExtensionException.
			throw e;
		}
		catch(Exception e)
		{
			throw new ExtensionException(ExceptionType.ERROR, Messages.getString("error.manager.extensions"), e);
		}
	}

	private void executeStartUpCmd() throws Exception
	{
		String scrCmd = props.getProperty(PROPS_STARTUP_SCRIPT);
		// A missing or empty startup script setting means no command is run.
		if(scrCmd==null || scrCmd.isEmpty())
			return;

		PcCmdExecutor.runCmd(scrCmd);
	}

	private boolean chkActive(String sName)
	{
		// With no properties, no extension counts as active.
		if(props==null)
			return false;

		String t=props.getProperty(PROPS_EXTENSION+sName);

		if(t==null)
			return false;

		return Boolean.parseBoolean(t);
	}

	public SqlAgent openAgent(boolean specificDb) throws IntViewException
	{
		return openAgent(specificDb, props);
	}

	public SqlAgent openAgent(boolean specificDb, Properties props) throws IntViewException
	{
		// If the type lookup fails after this, the agent field still refers to the old, closed
		// agent.
		closeAgent();

		SqlServerType sst=null;
		try
		{
			// A null props makes this line throw, and the catch turns that into a SqlException for
			// the SQL manager error; a type that is missing or unknown leaves sst null and gives
			// the sqlserver error instead.
			String serverName=props.getProperty(PROPS_SQL_TYPE);

			for(SqlServerType s : SqlServerType.values())
				if(s.getServerName().equals(serverName))
				{
					sst=s;
					break;
				}
		}
		catch(Exception e)
		{
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.manager.sqlmgr"), e);
		}

		if(sst==null)
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.manager.sqlserver"), null);

		switch(sst)
		{
		case MYSQL:
			agent=new MySqlAgent();
			break;
		case POSTGRESQL:
			agent=new PostgreSqlAgent();
			break;
		case DB2400:
			agent=new DB2400SqlAgent();
			break;
		case SQLSERVER:
			agent=new SqlServerAgent();
			break;
		default:
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.manager.sqlserver"), null);
		}

		// Properties are loaded into the agent before its connection is opened; specificDb is
		// passed on as it is.
		agent.loadProperties(props);
		agent.openConnection(specificDb);
		return agent;
	}

	/**
	 * Returns false only when closeConnection throws; with no agent it returns true.
	 */
	public boolean closeAgent()
	{
		if(agent!=null)
			try
		{
				agent.closeConnection();
		}
		catch(IntViewException e)
		{
			return false;
		}

		return true;
	}

	public boolean close()
	{
		// Extensions are closed before the agent, and the result shows only whether the agent
		// closed.
		for(GenericExtension g : extensions)
			g.close();

		return closeAgent();
	}

	public SqlAgent getAgent()
	{
		return agent;
	}

	public Properties getProps()
	{
		return props;
	}

	public void setProps(Properties p)
	{
		props=p;

		initData();
	}

	private void initData()
	{
		// Without properties, all derived settings are cleared; the server locale is parsed from
		// its property by LocaleUtils.
		if(props==null)
		{
			envImagesPath=null;
			envHelpFilesPath=null;
			serverLocale=null;
		}
		else
		{
			envImagesPath=props.getProperty(PROPS_ENV_IMAGES_PATH);
			envHelpFilesPath=props.getProperty(PROPS_ENV_HELP_FILES_PATH);
			serverLocale=LocaleUtils.stringToLocale(props.getProperty(PROPS_LOCALE_SERVER));
		}
	}

	public void attachVideo(VideoFile vf) throws IntViewException
	{
		// Does nothing for a null file or when no extension is loaded.
		if(vf==null || extensions.isEmpty())
			return;

		for(GenericExtension g : extensions)
			g.attachVideo(vf);
	}

	public void detachVideo(VideoFile vf)
	{
		if(vf==null || extensions.isEmpty())
			return;

		for(GenericExtension g : extensions)
			g.detachVideo(vf);
	}

	public Vector<GenericExtension> getExtensions()
	{
		return extensions;
	}

	public void openVideoFormat(Map<Integer, VideoField>[] videoFields) throws IntViewException
	{
		if(extensions.isEmpty())
			return;

		// The values of all maps are gathered into one list in array order, skipping null maps;
		// the map keys are dropped.
		Vector<VideoField> vfs=new Vector<VideoField>();
		for(Map<Integer, VideoField> vfMap : videoFields)
		{
			if(vfMap==null)
				continue; 
			for(Map.Entry<Integer, VideoField> entry : vfMap.entrySet())
			{
				if(entry==null)
					continue;

				vfs.add(entry.getValue());
			}
		}

		for(GenericExtension g : extensions)
			g.openVideoFormat(vfs);
	}

	public void toggleRightArea(boolean on, Composite activeComposite)
	{
		for(GenericExtension g : extensions)
			g.toggleRightArea(on, activeComposite);
	}

	/**
	 * Returns the first loaded extension of the given class or a subclass, or null if there is
	 * none.
	 */
	public GenericExtension getExtension(Class<? extends GenericExtension> class1)
	{
		for(GenericExtension ge : extensions)
			if(class1.isInstance(ge))
				return ge;

		return null;
	}

	public String getEnvImagesPath()
	{
		return envImagesPath;
	}

	public String getEnvHelpFilesPath()
	{
		return envHelpFilesPath;
	}

	public Locale getServerLocale()
	{
		return serverLocale;
	}

	public void dataExported(ExportType expTyp)
	{
		for(GenericExtension g : extensions)
			g.dataExported(expTyp);
	}
}
