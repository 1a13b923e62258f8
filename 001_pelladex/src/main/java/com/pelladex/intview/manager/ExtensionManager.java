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
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Admin class to manage all the available extensions
 * 
 */
public class ExtensionManager {

	// The sql agent used by the extensions.
	private SqlAgent agent = null;

	// Variables that specifies the keys used to search inside the properties
	// that will be loaded from file
	// Moreover they contain the properties defined
	// These variables will be loaded inside the file properties
	public static final String PROPS_SQL_SERVER = "sql.server";
	public static final String PROPS_SQL_TYPE = "sql.type";
	public static final String PROPS_SQL_USER = "sql.user";
	public static final String PROPS_SQL_PASSWORD = "sql.password";
	/**
	 * This is a key prefix that is followed by the extension name. For example, an extension named
	 * "Foo" is controlled by "extension.Foo=true".
	 */
	public static final String PROPS_EXTENSION = "extension.";
	public static final String PROPS_ENV_IMAGES_PATH = "env.images.path";
	public static final String DB_NAME = "intviewdb";
	public static final String PROPS_ENV_HELP_FILES_PATH = "env.help.file.path";
	public static final String PROPS_STARTUP_SCRIPT = "env.startup.script";

	/** Server locale */
	public static final String PROPS_LOCALE_SERVER = "env.locale.server";

	// The properties loaded from the file.
	private Properties props = null;

	// Environment variables obtained from the parameters file
	private String envImagesPath = null;
	private String envHelpFilesPath = null;
	
	/** Server locale */
	private Locale serverLocale = null; 

	// The vector with the instances of the extensions enabled
	private Vector<GenericExtension> extensions = null;

	/**
	 * Constructor
	 */
	public ExtensionManager() {
		this.agent = null;
		this.props = null;
		this.envImagesPath = null;
		this.serverLocale = null;
		this.envHelpFilesPath = null;
		// The vector is never null after construction, so the iterating methods test isEmpty() and
		// never null.
		this.extensions = new Vector<GenericExtension>();
	}

	/**
	 * Constructor
	 * 
	 * @param props
	 *            the properties to manage the extensions
	 */
	public ExtensionManager(Properties props) {
		// this() must run first so that the extensions vector exists before the properties are
		// applied.
		this();
		this.setProps(props);
	}

	/**
	 * Reset the manager variables
	 */
	private void reset() {
		// This leaves the same state as the no-argument constructor, with an empty vector rather
		// than null.
		this.agent = null;
		this.props = null;
		this.envImagesPath = null;
		this.serverLocale = null;
		this.envHelpFilesPath = null;
		this.extensions = new Vector<GenericExtension>();
	}

	/**
	 * Inits all the extensions discovered by the GenericExtension interface
	 * 
	 * @param user
	 *            the current user connected
	 * @param params
	 *            the current parameters
	 * @param is5250
	 *            the AS400 system
	 * @param init
	 *            the init object (Client/IntView)
	 * @throws ExtensionException
	 */
	@SneakyThrows
	public void initExtensions(String user, String params, AS400 is5250,
			IntView init) throws ExtensionException {

		// Try to open the connection
		this.openAgent(true);

		try {

			// Check if a startup script was defined to invoke
			if (this.props != null) {
				this.runStartupScript();
			}

			// Discover the extensions
			ExtensionFinder extensionFinder = new ExtensionFinder();
			// Extension jars are looked up under the process working directory, which new
			// File("").getCanonicalPath() resolves to. When none are found, the ServiceLoader
			// falls back to the class loader of IntViewClnStr, so only extensions already on the
			// application classpath are discovered.
			URL[] extensionJarURLs = extensionFinder.findExtensionsJar(
					new File("").getCanonicalPath(),
					GenericExtension.class);

			// init the extensions using the ServicesLoader
			for (GenericExtension ext : ServiceLoader.load(
					GenericExtension.class,
					extensionJarURLs != null && extensionJarURLs.length > 0 ? new URLClassLoader(
							extensionJarURLs) : IntViewClnStr.class
							.getClassLoader())) {

				// Check that the extension is enabled to avoid to init
				// inside the extension.
				if (this.isExtensionEnabled(ext.getName())) {

					// check that the extension need to work
					if (ext.isEnabled()) {
						// An extension is initialised only when its "extension.<name>" property
						// parses as true and its own isEnabled() agrees. It receives the agent
						// opened above, so it shares this manager's connection. The full form is
						// the one the extensions override (no user group, not secured); it goes on
						// to the 5-argument one.
						ext.extensionInit(user, params, null, false, this.agent, init,
								false);

						// Add the extension to the vector
						this.extensions.add(ext);
					}
				}
			}

		} catch (IntViewException ex) {
			// IntViewException subtypes are rethrown unchanged so callers see the original type
			// and message. Any other failure, such as an IOException from the canonical path, is
			// wrapped as an ExtensionException. A failure in openAgent happens before this try and
			// propagates as its own SqlException.
			throw ex;
		} catch (Exception ex) {
			throw new ExtensionException(ExceptionType.ERROR, Messages
					.getString("error.manager.extensions"), ex);
		}
	}

	/**
	 * Run the startup script if the property was defined by the user.
	 */
	private void runStartupScript() {
		// Check the startup script property value
		String script = this.props.getProperty(PROPS_STARTUP_SCRIPT);

		// Check if a script was set to call when the app starts
		if (script != null && !script.isEmpty()) {
			// Exec the script
			PcCmdExecutor.runCmd(script);
		}
	}

	/**
	 * This method check if the extension defined by argument is enabled to load
	 * or not.
	 * 
	 * @param extName
	 *            the extension name to check
	 * @return true if the extension defined by paramater can be initiated
	 */
	private boolean isExtensionEnabled(String extName) {

		// Check the props
		if (this.props == null) {
			return false;
		}

		// Check the extension property in the props
		String value = this.props.getProperty(PROPS_EXTENSION + extName);
		// A missing key means disabled. Boolean.parseBoolean accepts "true" in any letter case, so
		// "TRUE" enables the extension, while "yes" or "1" leave it disabled.
		if (value == null) {
			return false;
		}

		// return the boolean parse value
		return Boolean.parseBoolean(value);
	}

	/**
	 * This method open a connection in the properties loaded using a sql agent
	 * and the sql server specified in the properties
	 * 
	 * @param init5250
	 *            passed to the agent when opening the connection
	 * @return the sql agent instance created and opened.
	 */
	public SqlAgent openAgent(boolean init5250) throws SqlException {
		return this.openAgent(init5250, this.props);
	}

	/**
	 * This method open a connection in the properties defined as argument using
	 * a sql agent and the sql server specified in the properties
	 * 
	 * @param props
	 *            the generic properties to load and open the agent connection
	 * @return the sql agent instance created and opened.
	 * @throws SqlException
	 */
	public SqlAgent openAgent(boolean init5250, Properties props)
			throws SqlException {

		// Check opened agent
		this.closeAgent();

		// check the sql type obtained from properties
		SqlServerType sqlServer = null;
		// The previous agent has already been closed at this point. If the type lookup or the open
		// fails below, this.agent still refers to that closed agent. Reading from null props also
		// lands in this catch and becomes an SqlException.
		try {
			String sqlType = props.getProperty(PROPS_SQL_TYPE);
			for (SqlServerType server : SqlServerType.values()) {
				// The match is exact and case sensitive against getServerName(). A missing
				// "sql.type" gives null, which matches nothing and is reported as an unsupported
				// server below.
				if (server.getServerName().equals(sqlType)) {
					sqlServer = server;
					break;
				}
			}
		} catch (Exception ex) {
			throw new SqlException(ExceptionType.ERROR, Messages
					.getString("error.manager.sqlmgr"), ex);
		}

		// check that some value was found (if the driver is supported)
		if (sqlServer == null) {
			// An unknown or missing type stops here, before any agent is created.
			throw new SqlException(ExceptionType.ERROR, Messages
					.getString("error.manager.sqlserver"), null);
		}

		// Create the agent for the sql server type
		switch (sqlServer) {
		case MYSQL:
			this.agent = new MySqlAgent();
			break;
		case POSTGRESQL:
			this.agent = new PostgreSqlAgent();
			break;
		case DB2400:
			this.agent = new DB2400SqlAgent();
			break;
		default:
			throw new SqlException(ExceptionType.ERROR, Messages
					.getString("error.manager.sqlserver"), null);
		}

		// init the agent loading the properties
		this.agent.loadProperties(props);

		// open the connection with the sql
		// Init this connection
		this.agent.openConnection(init5250);

		// The agent is kept in the field as well as returned, so closeAgent() and close() can
		// release it later. Calling openAgent again replaces it.
		return this.agent;
	}

	/**
	 * This method check if the agent and close the connection if necessary.
	 */
	public boolean closeAgent() {
		// Close the connection, returning false if it fails
		try {
			// A manager with no agent counts as closed successfully.
			if (this.agent != null) {
				this.agent.closeConnection();
			}
		} catch (IntViewException ex) {
			// Only an IntViewException is turned into false. Other runtime exceptions from
			// closeConnection propagate to the caller.
			return false;
		}
		return true;
	}

	/**
	 * This method must be called when the admin is removed to close the
	 * connections.
	 */
	public boolean close() {

		// Iterate over each extension
		for (Iterator it = this.extensions.iterator(); it.hasNext();) {
			// Extensions are closed before the agent because they were handed that same agent in
			// initExtensions.
			GenericExtension ext = (GenericExtension) it.next();

			// close the resources.
			ext.close();
		}

		// Finally close the agent and the connection
		return this.closeAgent();
	}

	/**
	 * @return the agent
	 */
	public SqlAgent getAgent() {
		return this.agent;
	}

	/**
	 * @return the props
	 */
	public Properties getProps() {
		return props;
	}

	/**
	 * @param props
	 *            the props to set
	 */
	public void setProps(Properties props) {
		this.props = props;
		// Check that the properties are defined
		if (this.props != null) {
			// Each derived value is re-read from the properties on every call. Absent keys leave
			// the corresponding field null.
			this.envImagesPath = this.props.getProperty(PROPS_ENV_IMAGES_PATH);
			this.envHelpFilesPath = this.props
					.getProperty(PROPS_ENV_HELP_FILES_PATH);
			
			// The locale string is converted by LocaleUtils. A missing "env.locale.server" key
			// passes null to it.
			this.serverLocale = LocaleUtils.stringToLocale(this.props
					.getProperty(PROPS_LOCALE_SERVER));
		} else {
			this.envImagesPath = null;
			this.envHelpFilesPath = null;
			this.serverLocale = null;
		}
	}

	/**
	 * Apply the props defined
	 */
	private void applyProps() {
		// Check that the properties are defined
		if (this.props == null) {
			this.envImagesPath = null;
			this.envHelpFilesPath = null;
			this.serverLocale = null;
			return;
		}

		// Assign the env images path
		this.envImagesPath = this.props.getProperty(PROPS_ENV_IMAGES_PATH);

		// Assign the env help files path
		this.envHelpFilesPath = this.props
				.getProperty(PROPS_ENV_HELP_FILES_PATH);
		
		// Server locale
		this.serverLocale = LocaleUtils.stringToLocale(this.props
				.getProperty(PROPS_LOCALE_SERVER));
	}

	/**
	 * This method attach the video received as argument to the extensions.
	 * 
	 * @param video
	 *            the video to pass to the extensions.
	 */
	@SneakyThrows
	public void attachVideo(VideoFile video) {

		// Check the video received as argument
		if (video == null || this.extensions.isEmpty()) {
			// A null video or an empty extension list makes the call a no-op.
			return;
		}

		// Iterate over each extension
		for (Iterator it = this.extensions.iterator(); it.hasNext();) {
			GenericExtension ext = (GenericExtension) it.next();

			// Attach the video
			ext.attachVideo(video);
		}
	}

	/**
	 * This method remove the video received as argument from the extensions.
	 * 
	 * @param video
	 *            the video to remove from each extension
	 */
	public void detachVideo(VideoFile video) {

		// Check the video received as argument
		if (video == null || this.extensions.isEmpty()) {
			// A null video or an empty extension list makes the call a no-op, mirroring
			// attachVideo.
			return;
		}

		// Iterate over each extension
		for (Iterator it = this.extensions.iterator(); it.hasNext();) {
			GenericExtension ext = (GenericExtension) it.next();

			// Detach the video
			ext.detachVideo(video);
		}
	}

	/**
	 * @return the extensions
	 */
	public Vector<GenericExtension> getExtensions() {
		// This is the live vector rather than a copy, so changes made by the caller affect attach,
		// detach and close.
		return this.extensions;
	}

	/**
	 * This method indicates to the extensions that the format is open
	 *
	 * @param formatFields
	 *            the fields defined in the format
	 */
	@SneakyThrows
	public void openVideoFormat(VideoField[][] formatFields) {

		// Nothing to do without extensions
		if (this.extensions.isEmpty()) {
			return;
		}

		// Transform the bidimensional array into a vector
		Vector allFields = new Vector();
		// The grid is flattened row by row and null cells are skipped. For example, a 2x3 grid
		// with one null cell yields 5 fields. A null grid or a null row throws
		// NullPointerException.
		for (VideoField[] fields : formatFields) {
			for (VideoField fld : fields) {
				if (fld != null) {
					// Add the field to the vector
					allFields.add(fld);
				}
			}
		}

		// Iterate over each extension
		for (Iterator it = this.extensions.iterator(); it.hasNext();) {
			GenericExtension ext = (GenericExtension) it.next();

			// Notify the opened format
			ext.openVideoFormat(allFields);
		}
	}

	/**
	 * This method return the extension requested if the extension was found
	 * <br>
	 * Using this method is possible to call the methods of the implemented
	 * extension
	 * 
	 * @param extensionClass
	 *            the extension class to retrieve the instance initiated
	 * @return the extension initiated that implements the extension defined as
	 *         parameter
	 */
	public GenericExtension getExtension(Class extensionClass) {

		// Search the extensions
		for (Object extObj : this.extensions) {

			// Check that the instance is of same type as the class
			if (extensionClass.isInstance(extObj)) {
				// The first match in load order is returned. Instances of subclasses or
				// implementing classes also match. Null is returned when no enabled extension
				// fits.
				return (GenericExtension) extObj;
			}
		}

		// Not found
		return null;
	}
	
	/**
	 * Tells the extensions that the video has been exported
	 * 
	 * @param expTyp
	 *            the type of the export done
	 */
	public void dataExported(ExportType expTyp) {
		for (GenericExtension ext : this.extensions) {
			ext.dataExported(expTyp);
		}
	}

	/**
	 * @return the path to read the images
	 */
	public String getEnvImagesPath() {
		return this.envImagesPath;
	}

	/**
	 * @return the path to read the help files
	 */
	public String getEnvHelpFilesPath() {
		return this.envHelpFilesPath;
	}

	/**
	 * @return the serverLocale
	 */
	public Locale getServerLocale() {
		return serverLocale;
	}

}
