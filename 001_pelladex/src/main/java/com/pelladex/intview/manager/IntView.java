/*
 * Runs the client side of a session with an IBM i (AS400) host. The constructors load XML settings
 * from a local folder or a located resource directory, reset the working state and start the video
 * tool. openConnection authenticates with the host, opens a logon socket, gets a queue path and
 * starts the control, extension and chart managers. waitLoop then reads command lines from that
 * socket and dispatches each by operation type to the video, extension, chart or PC command
 * handlers, writing replies back and notifying registered listeners. close releases each manager
 * and the host connection.
 */
package com.pelladex.intview.manager;

import com.ibm.as400.access.AS400;
import com.pelladex.common.security.TextEncoder;
import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.LocaleUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.as400.AS400ByteReader;
import com.pelladex.intview.commons.as400.AS400ByteWriter;
import com.pelladex.intview.commons.as400.AS400GenericBuffer;
import com.pelladex.intview.commons.as400.AS400GenericRecordBuffer;
import com.pelladex.intview.control.ControlManager;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.OperationBufferType;
import com.pelladex.intview.enums.SqlServerType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.events.ManagerEvent;
import com.pelladex.intview.events.ManagerEvent.EventType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.help.HelpManager;
import com.pelladex.intview.help.HelpObj;
import com.pelladex.intview.listeners.ManagerListener;
import com.pelladex.intview.network.VideoNetworkClient;
import com.pelladex.intview.pccmd.PcCmdExecutor;
import com.pelladex.intview.sql.DB2400SqlAgent;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.widgets.Control;

/**
 * Contiene la l&oacute;gica del cliente intView
 */
public class IntView {

	/**
	 * Host connection; its user and password are set only after authentication succeeds in
	 * openConnection, and changePassword changes its user id.
	 */
	private AS400 as400 = null;
	private URL baseUrl = null;
	private URL repositoryUrl = null;
	private URL extensionsUrl = null;
	private URL connectionFileUrl = null;
	private URL propsFileUrl = null;
	private URL videoFileUrl = null;
	private URL extensionsFileUrl = null;
	private String systemName = null;
	private String userName = null;
	private String password = null;
	/**
	 * Queue path returned at logon; startVideo takes the starting video name from its fourth
	 * slash-separated part.
	 */
	private String queue = null;
	private boolean videoSuspended = false;
	private Properties projectProps = null;
	private Properties attributesProps = null;
	private Properties videoProps = null;
	/**
	 * Reused for every line waitLoop reads, so it holds only the most recently decoded command.
	 */
	private AS400GenericBuffer genericBuffer = null;
	private Socket socket = null;
	/**
	 * Used only by the READ case of waitLoop to pull indicators out of the record data.
	 */
	private AS400GenericRecordBuffer recordBuffer = null;
	private VideoManager videoMgr = null;
	private HelpManager helpMgr = null;
	private ControlManager controlMgr = null;
	private ExportManager exportMgr = null;
	private ExtensionManager extensionMgr = null;
	private ChartManager chartMgr = null;
	/**
	 * Listeners in registration order; add and remove are synchronized on this object.
	 */
	private Vector managerListeners = null;
	private SqlAgent sqlSystemAgent = null;
	private String sessionNo = null;

	/**
	 * Folder and file names below are resolved against baseUrl; on a CLIENT install the folder
	 * sits under the user's home directory.
	 */
	public static final String INTVIEW_DIR = "intview";
	public static final String INTVIEW_REPOSITORY_DIR = "repository";
	public static final String INTVIEW_CONN_FILE = "intview.xml";
	public static final String INTVIEW_PROPS_FILE = "intviewprops.xml";
	public static final String INTVIEW_VIDEO_FILE = "intviewvideo.xml";
	public static final String INTVIEW_EXTENSION_FILE = "intviewexts.xml";
	public static final String INTVIEW_EXTENSIONS_DIR = "extensions";

	/**
	 * Inicia el cliente intView
	 */
	public IntView() {

		// Order matters: the URLs and properties must exist before resetState builds the buffers
		// and listener list, and both must exist before startVideo runs.
		loadConfiguration();
		resetState();
		startVideo();
	}

	/**
	 * Inicia el cliente intView para la sesi&oacute;n indicada
	 * 
	 * @param sessionNo
	 *            el n&uacute;mero de la sesi&oacute;n
	 */
	public IntView(String sessionNo) {

		// Stored before loading so it is set for the whole start sequence.
		this.sessionNo = sessionNo;
		loadConfiguration();
		resetState();
		startVideo();
	}

	/**
	 * Inicia las extensiones y un video
	 */
	private void startVideo() {

		// The tool receives this instance, so it sees the fields set by loadConfiguration and
		// resetState.
		IntViewVideo vTool = new IntViewVideo(this);

		// Nothing below runs when the tool reports no connection, leaving the video, export and
		// chart wiring unset.
		if (vTool.isConnected()) {

			videoMgr = vTool.loadVideoManager();
			exportMgr = vTool.loadExportManager();
			// Relies on chartMgr, which is created only at the end of a successful openConnection.
			chartMgr.addChartListener(vTool);

			vTool.buildExtensionVideo();
			// Example: a queue of "/S.LIB/L.LIB/VID.DTAQ" splits into "", "S.LIB", "L.LIB",
			// "VID.DTAQ", so the video name is "VID".
			vTool.startApp(extractVideoName(queue));
		}
	}

	/**
	 * Extrae de una ruta el nombre del video
	 * 
	 * @param queue
	 * @return
	 */
	private static String extractVideoName(String queue) {

		String videoName = "";

		// Any failure (null queue, fewer than four parts, or no dot so indexOf gives -1) leaves
		// the name as the empty string.
		try {

			String[] qsplit = queue.split("/");
			videoName = qsplit[3].substring(0, qsplit[3].indexOf('.'));

		} catch (Exception e) {

		}

		return videoName;
	}

	/**
	 * Reinicia el estado de las variables
	 */
	private void resetState() {

		// Drops connection references and gives fresh buffers; the new Vector also discards any
		// listeners registered before.
		as400 = null;
		queue = null;
		socket = null;
		genericBuffer = new AS400GenericBuffer();
		recordBuffer = new AS400GenericRecordBuffer(VideoBufferType.GENERIC);
		managerListeners = new Vector();
	}

	/**
	 * Carga las configuraciones necesarias para la aplicaci&oacute;n
	 */
	private void loadConfiguration() {

		try {

			// Only the CLIENT type creates the local folder tree: intview, intview/repository and
			// intview/extensions.
			if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {

				File fs = null;

				fs = new File(System.getProperty("user.home") + File.separator + INTVIEW_DIR);
				if (!fs.exists()) {

					fs.mkdirs();
				}

				File fs2 = null;

				fs2 = new File(fs.getCanonicalPath() + File.separator
						+ INTVIEW_REPOSITORY_DIR);

				if (!fs2.exists()) {

					fs2.mkdirs();
				}

				File fs3 = null;

				fs3 = new File(fs.getCanonicalPath() + File.separator
						+ INTVIEW_EXTENSIONS_DIR);

				if (!fs3.exists()) {

					fs3.mkdirs();
				}
			}

			FileSystemFinder fileSysFind = null;

			// The lookup table turns the enum into case numbers: 1 is CLIENT, 2 is WEB; any other
			// type leaves baseUrl null, so the relative URLs below cannot be built and the
			// exception is only printed.
			switch (IntView.getClientTypeMap()[IntViewEnviroment.CLIENT_TYPE
					.ordinal()]) {

			case 1:
				// The folder exists at this point, and File.toURI adds a trailing slash for an
				// existing directory, which the relative URLs below need.
				baseUrl = new File(System.getProperty("user.home")
						+ File.separator + INTVIEW_DIR).toURI().toURL();
				break;
			case 2:
				fileSysFind = new FileSystemFinder();
				// The trailing slash makes relative names resolve inside intview instead of
				// replacing its last path segment.
				baseUrl = fileSysFind.getURL(INTVIEW_DIR + "/");
				break;
			}

			// Example: with a base of file:/home/u/intview/ this gives
			// file:/home/u/intview/repository/.
			repositoryUrl = new URL(baseUrl, INTVIEW_REPOSITORY_DIR + "/");
			extensionsUrl = new URL(baseUrl, INTVIEW_EXTENSIONS_DIR + "/");
			connectionFileUrl = new URL(baseUrl, INTVIEW_CONN_FILE);
			extensionsFileUrl = new URL(baseUrl, INTVIEW_EXTENSION_FILE);
			propsFileUrl = new URL(baseUrl, INTVIEW_PROPS_FILE);
			videoFileUrl = new URL(baseUrl, INTVIEW_VIDEO_FILE);

		} catch (Exception e) {

			e.printStackTrace();
		}

		projectProps = new Properties();

		try {

			// Any failure here, such as a missing file, a null URL or bad XML, falls back to
			// defaults: empty system, user, password and locale, logon port 2200, repository port
			// 2201 and save.password "0".
			projectProps.loadFromXML(connectionFileUrl.openStream());

		} catch (Exception e) {

			projectProps.setProperty("system.name", "");
			projectProps.setProperty("system.user", "");
			projectProps.setProperty("system.password", "");
			projectProps.setProperty("system.save.password", "0");
			projectProps.setProperty("system.logon.port", "2200");
			projectProps.setProperty("repository.name", "");
			projectProps.setProperty("repository.port", "2201");
			projectProps.setProperty("locale.name", "");
		}

		attributesProps = new Properties();

		try {

			// An IOException, which covers a missing file and malformed XML, falls back to the
			// bundled resources/dft.xml; any other exception leaves the properties empty.
			attributesProps.loadFromXML(propsFileUrl.openStream());

		} catch (IOException e) {

			try {

				FileSystemFinder fileSysFind = new FileSystemFinder();
				attributesProps.loadFromXML(fileSysFind.getURL(
						"resources/dft.xml").openStream());

			} catch (Exception e2) {
			}

		} catch (Exception e) {
		}

		videoProps = new Properties();

		try {

			// Same fallback scheme as above, with resources/videodft.xml as the bundled default.
			videoProps.loadFromXML(videoFileUrl.openStream());

		} catch (IOException e) {

			try {

				FileSystemFinder fileSysFind = new FileSystemFinder();
				videoProps.loadFromXML(fileSysFind.getURL(
						"resources/videodft.xml").openStream());

			} catch (Exception e2) {
			}

		} catch (Exception e) {
		}

		// getHelpObj creates the help manager lazily on first use.
		helpMgr = null;
	}

	/**
	 * Realiza la conexi&oacute;n hacia el sistema
	 * 
	 * @return
	 */
	public boolean openConnection() {

		try {

			// Returns false when authentication fails; any exception is rethrown unchecked through
			// sneakyThrow, so callers get the original checked exception without a throws clause.
			systemName = projectProps.getProperty("system.name");
			as400 = new AS400(systemName);
			userName = projectProps.getProperty("system.user");
			// The stored password is decoded before use; the decoded value is kept in the password
			// field and reused for logon, control and SQL.
			password = TextEncoder.decode(projectProps
					.getProperty("system.password"));

			if (as400.authenticate(userName, password)) {

				as400.setUserId(userName);
				as400.setPassword(password);

				// The client locale is set before logon so the managers created below see it.
				IntViewEnviroment.setClientLocale(LocaleUtils.stringToLocale(projectProps
						.getProperty("locale.name")));
				// A non-numeric logon port makes Integer.parseInt throw, which reaches the caller
				// through the catch below.
				socket = LogonManager.getSocket(
						projectProps.getProperty("system.name"),
						Integer.parseInt(projectProps
								.getProperty("system.logon.port")));
				// This is the socket waitLoop reads from, so waitLoop depends on this call having
				// succeeded.
				queue = LogonManager.getQueue(socket, userName, password);
				controlMgr = new ControlManager(
						projectProps.getProperty("system.name"), userName,
						password, queue);

				// When the extension properties carry no SQL user, the
				// credentials of the system connection are used instead.
				Properties extProps = loadExtensionProps();
				// loadExtensionProps returns null on failure, and ExtensionManager then receives
				// null.
				if (extProps != null) {

					String sqlUser = extProps.getProperty("sql.user");

					if (sqlUser == null || sqlUser.isEmpty()) {

						extProps.setProperty("sql.user", userName);
						extProps.setProperty("sql.password", password);
					}
				}

				// Extensions are initialized before the control thread starts and before the chart
				// manager is created.
				extensionMgr = new ExtensionManager(extProps);
				extensionMgr.initExtensions(systemName, userName, as400, this);
				controlMgr.start();
				chartMgr = new ChartManager();

				return true;
			}

			return false;

		} catch (Exception e) {

			throw IntView.<RuntimeException>sneakyThrow(e);
		}
	}

	/**
	 * Carga las configuraciones de las extensiones
	 * 
	 * @return
	 */
	private Properties loadExtensionProps() {

		VideoNetworkClient client = new VideoNetworkClient();
		Properties prop = null;

		try {

			// On a CLIENT install the extension file is first fetched from the repository server
			// into the base folder, then read back from extensionsFileUrl.
			if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {

				client.getVideo(INTVIEW_EXTENSION_FILE, null, null,
						projectProps.getProperty("repository.name"),
						Integer.parseInt(projectProps
								.getProperty("repository.port")), baseUrl);
			}

			prop = new Properties();
			prop.loadFromXML(extensionsFileUrl.openStream());

			return prop;

		} catch (Exception e) {

			// Any failure, including a bad repository port or unreadable XML, yields null rather
			// than partly filled properties.
			return null;
		}
	}

	/**
	 * Graba el archivo de configuraci&oacute;n del cliente
	 * @throws URISyntaxException 
	 * 
	 * @throws IOException
	 */
	public void saveConnectionProperties() throws IOException, URISyntaxException {

		// Only a CLIENT install writes settings; any other type returns without saving.
		if (IntViewEnviroment.CLIENT_TYPE != IntViewClientType.CLIENT) {
			return;
		}

		// Only the exact text "false" blanks the stored password before writing; any other value
		// keeps it.
		if (projectProps.getProperty("system.save.password").equals("false")) {

			projectProps.setProperty("system.password", "");
		}

		// connectionFileUrl must be a file: URL for toURI and File to name a writable path; the
		// Messages text becomes the XML comment.
		projectProps.storeToXML(new FileOutputStream(new File(
				connectionFileUrl.toURI())), Messages
				.getString("text.manager.connprops"));
	}

	/**
	 * Graba las propiedades generales
	 * 
	 * @throws IOException
	 */
	public void saveAttributesProperties() throws IOException,  URISyntaxException {

		if (IntViewEnviroment.CLIENT_TYPE != IntViewClientType.CLIENT) {
			return;
		}

		attributesProps.storeToXML(new FileOutputStream(new File(
				propsFileUrl.toURI())), Messages
				.getString("text.manager.genprops"));
	}

	/**
	 * Graba las propiedades de interfaces y programas
	 * 
	 * @throws IOException
	 */
	public void saveVideoProperties() throws IOException,  URISyntaxException {

		if (IntViewEnviroment.CLIENT_TYPE != IntViewClientType.CLIENT) {
			return;
		}

		videoProps.storeToXML(new FileOutputStream(new File(
				videoFileUrl.toURI())), Messages
				.getString("text.manager.videoprops"));
	}

	/**
	 * Ciclo que lee los comandos y los transelada hacia los objetos de
	 * negocio/presentaci&oacute;n
	 */
	public void waitLoop() {

		byte btoWrite[] = null;
		byte btoRead[] = null;
		AS400ByteWriter oStream = null;
		AS400ByteReader iStream = null;

		try {

			try {

				// Both streams wrap the logon socket from openConnection.
				iStream = new AS400ByteReader(socket.getInputStream());
				oStream = new AS400ByteWriter(socket.getOutputStream());

				// Each line is one command; the end of the stream (null) leaves the loop and ends
				// in a DataException.
				while ((btoRead = iStream.readLine()) != null) {

					genericBuffer.loadData(btoRead);

					// Case numbers come from getBufferTypeMap: 1 INIT, 2 CLOSE, 3 OUTPUT, 4 CHAIN,
					// 5 READC, 6 INPUTWAIT, 7 READ, 8 STARTUP, 9 SHUTDOWN, 11 SPCCHART, 12
					// SPCPCCMD; FORCEDOUTPUT maps to 10 and unmapped types to 0, neither of which
					// has a case here, so they are ignored.
					switch (IntView.getBufferTypeMap()[genericBuffer.getBType()
							.ordinal()]) {

					case 1:

						// INIT: the video manager loads the video named by file, record and
						// library from the repository, and the object it returns is attached to
						// the extensions.
						extensionMgr.attachVideo(videoMgr.addVideo(extensionMgr
								.getServerLocale(), projectProps
								.getProperty("repository.name"), Integer
								.parseInt(projectProps
										.getProperty("repository.port")),
								repositoryUrl, genericBuffer.getFileVideoName(),
								genericBuffer.getRecordVideoName(), genericBuffer
										.getFileLibName()));
						break;

					case 2:

						// CLOSE: the removed video is detached from the extensions, then a garbage
						// collection is requested.
						extensionMgr.detachVideo(videoMgr
								.removeVideo(genericBuffer.getFileVideoName()));
						Runtime.getRuntime().gc();
						break;

					case 3:

						// OUTPUT: listeners are told only when the record loads, and the event
						// goes out as FORCEDOUTPUT; no reply is written.
						if (videoMgr.loadRecord(genericBuffer)) {

							ManagerEvent manevent = new ManagerEvent(Messages
									.getString("text.manager.videorequest"),
									videoMgr.getActiveRecord(),
									EventType.OUTPUT);

							fireManagerEvent(manevent,
									OperationBufferType.FORCEDOUTPUT);
						}

						break;

					case 4:

						// CHAIN and READC send back whatever bytes the video manager builds for
						// the request.
						btoWrite = videoMgr.chainRecord(genericBuffer);
						oStream.writeLine(btoWrite);
						break;

					case 5:

						btoWrite = videoMgr.readcRecord(genericBuffer);
						oStream.writeLine(btoWrite);
						break;

					case 6:

						// INPUTWAIT: listeners run synchronously first, so the reply below
						// reflects the active record as it stands after all of them return.
						videoMgr.loadRecord(genericBuffer);
						ManagerEvent manevent = new ManagerEvent(Messages
								.getString("text.manager.videomgr"),
								videoMgr.getActiveRecord(), EventType.IO);

						fireManagerEvent(manevent, genericBuffer.getBType());

						btoWrite = videoMgr.getActiveRecord().getAsRecBuf(true)
								.getData(0);
						oStream.writeLine(btoWrite);

						break;

					case 7:

						// READ: the record is not reloaded; only its indicators are taken from the
						// record data and applied to the active record before listeners run.
						recordBuffer.loadData(genericBuffer.getRecordData(), 0);
						videoMgr.setActiveRecordInd(recordBuffer.getInds0199(0).getInds());

						ManagerEvent event = new ManagerEvent(Messages
								.getString("text.manager.videomgr"),
								videoMgr.getActiveRecord(), EventType.IO);

						fireManagerEvent(event, genericBuffer.getBType());

						btoWrite = videoMgr.getActiveRecord().getAsRecBuf(true)
								.getData(0);
						oStream.writeLine(btoWrite);

						break;

					case 8:

						// STARTUP and SHUTDOWN carry no record, so the event data is null.
						ManagerEvent evStart = new ManagerEvent(Messages
								.getString("text.manager.envstart"), null,
								EventType.STARTUP);

						fireManagerEvent(evStart, genericBuffer.getBType());
						break;

					case 9:

						ManagerEvent evShutdown = new ManagerEvent(Messages
								.getString("text.manager.envstop"), null,
								EventType.SHUTDOWN);

						fireManagerEvent(evShutdown, genericBuffer.getBType());
						// SHUTDOWN is the only path that leaves the loop without an exception; the
						// finally block closes the same objects again.
						iStream.close();
						oStream.close();

						if (socket != null && !socket.isClosed()) {

							socket.close();
						}

						return;

					case 11:

						// SPCCHART and SPCPCCMD pass the raw record data on and write no reply.
						chartMgr.loadChartData(genericBuffer.getRecordData());
						break;

					case 12:

						PcCmdExecutor.runCmd(genericBuffer.getRecordData());
						break;

					}

				}

				// Reached only when the stream ends without a SHUTDOWN command.
				throw new DataException(ExceptionType.ERROR, Messages
						.getString("error.manager.data"), null);

			} catch (IntViewException e) {

				// IntView exceptions pass through unchanged; any other exception is wrapped in a
				// DataException carrying the same message key.
				throw IntView.<RuntimeException>sneakyThrow(e);

			} catch (Exception e) {

				throw IntView.<RuntimeException>sneakyThrow(new DataException(ExceptionType.ERROR, Messages
						.getString("error.manager.data"), e));
			}

		} finally {

			// Runs on every exit, so streams and socket are closed even after an error; close
			// failures are ignored.
			if (iStream != null) {

				try {

					iStream.close();

				} catch (IOException ex2) {
				}
			}

			if (oStream != null) {

				try {

					oStream.close();

				} catch (IOException ex2) {
				}
			}

			if (socket != null && !socket.isClosed()) {

				try {

					socket.close();

				} catch (IOException ex1) {

				}
			}
		}
	}

	/**
	 * Cierra todos los objetos usados
	 * 
	 * @return
	 */
	public boolean close() {

		try {

			// Each resource is released independently, so a failure in one step does not stop the
			// others.
			if (sqlSystemAgent != null) {

				sqlSystemAgent.closeConnection();
			}

		} catch (Exception e) {
		}

		if (videoMgr != null) {

			videoMgr.close();
		}

		if (exportMgr != null) {

			exportMgr.close();
		}

		if (chartMgr != null) {

			chartMgr.close();
		}

		if (helpMgr != null) {

			helpMgr.close();
		}

		if (extensionMgr != null) {

			extensionMgr.close();
		}

		try {

			// If openConnection never ran, controlMgr is null and the resulting exception is
			// swallowed by this catch.
			if (controlMgr.isAlive()) {

				// The daemon is told to close before its thread is interrupted.
				controlMgr.closeDaemon();
				controlMgr.interrupt();
			}

		} catch (Exception e) {
		}

		try {

			if (as400 != null && as400.isConnected()) {

				as400.disconnectAllServices();
			}

		} catch (Exception e) {
		}

		// Returns true in every case, whatever the steps above did.
		return true;
	}

	/**
	 * @return projectProps
	 */
	public Properties getProjectProps() {

		return projectProps;
	}

	/**
	 * @return attributesProps
	 */
	public Properties getAttributesProps() {

		return attributesProps;
	}

	/**
	 * @return videoProps
	 */
	public Properties getVideoProps() {

		return videoProps;
	}

	/**
	 * Recarga el archivo video actual
	 */
	public void reloadCurrentVideo() {

		videoMgr.reloadRecord();
	}

	/**
	 * Exporta un video
	 * 
	 * @param type
	 * @param obj
	 * @return
	 */
	public boolean exportVideo(ExportType type, Object obj[]) {

		// The extension agent always goes first in the export arguments, followed by the caller's
		// objects.
		Object exportobj[] = new Object[1];
		exportobj[0] = extensionMgr.getAgent();

		if (obj != null) {

			int add = exportobj.length;
			// Example: with two caller objects the array grows from 1 to 3 slots, and the loop
			// copies obj[0] and obj[1] into slots 1 and 2.
			exportobj = Arrays.copyOf(exportobj, obj.length
					+ exportobj.length);

			for (int i = 0; add < exportobj.length; add++, i++) {

				exportobj[add] = obj[i];
			}
		}

		boolean exported = exportMgr.exportRequest(videoMgr.getActiveRecord(), type,
				exportobj);

		// Las extensiones saben que se han exportado los datos
		if (exported) {

			// Extensions are notified only when the export reports success.
			extensionMgr.dataExported(type);
		}

		return exported;
	}

	/**
	 * Agrega un objeto que escucha los eventos
	 * 
	 * @param l
	 */
	public synchronized void addManagerListener(ManagerListener l) {

		managerListeners.add(l);
	}

	/**
	 * Remueve un objeto que escucha los eventos
	 * 
	 * @param l
	 */
	public synchronized void removeManagerListener(ManagerListener l) {

		managerListeners.remove(l);
	}

	/**
	 * Aplica sobre cada listener el evento ocurrido
	 * 
	 * @param e
	 * @param bufferType
	 */
	protected void fireManagerEvent(ManagerEvent e, OperationBufferType bufferType) {

		Iterator manIterator = managerListeners.iterator();

		// STARTUP goes to systemStartup, SHUTDOWN to systemShutdown, and INPUTWAIT, READ and
		// FORCEDOUTPUT to manageVideo; other types notify nobody. Listeners run in registration
		// order on the caller's thread.
		switch (IntView.getBufferTypeMap()[bufferType.ordinal()]) {

		case 8:

			while (manIterator.hasNext()) {

				((ManagerListener) manIterator.next()).systemStartup(e);
			}
			break;
		case 9:

			while (manIterator.hasNext()) {

				((ManagerListener) manIterator.next()).systemShutdown(e);
			}
			break;
		case 6:
		case 7:
		case 10:

			while (manIterator.hasNext()) {

				((ManagerListener) manIterator.next()).manageVideo(e);
			}
			break;

		}
	}

	/**
	 * @return user
	 */
	public String getAsUser() {

		return userName;
	}

	/**
	 * @return controlMgr
	 */
	public ControlManager getControlMgr() {

		return controlMgr;
	}

	/**
	 * @return extensionMgr
	 */
	public ExtensionManager getExtensionMgr() {

		return extensionMgr;
	}

	/**
	 * Retorna un agente SQL con una sesi&oacute;n de conexi&oacute;n abierta
	 * hacia el sistema
	 * 
	 * @return SqlAgent
	 * @throws SqlException
	 */
	public SqlAgent getSqlSystemAgent() throws SqlException {

		// Built once with the host credentials from openConnection; later calls return the same
		// agent.
		if (sqlSystemAgent == null) {
			
			sqlSystemAgent = new DB2400SqlAgent();

			Properties sqlSystemProps = new Properties();

			sqlSystemProps.setProperty("sql.type",
					SqlServerType.DB2400.getServerName());
			sqlSystemProps.setProperty("sql.server", systemName);
			sqlSystemProps.setProperty("sql.user", userName);
			sqlSystemProps.setProperty("sql.password", password);

			sqlSystemAgent.loadProperties(sqlSystemProps);
			sqlSystemAgent.openConnection(true);
		}

		return sqlSystemAgent;
	}
	
	/**
	 * Retorna el sistema AS400 conectado
	 * 
	 * @return AS400
	 */
	public AS400 getAs400() {
		
		return as400;
	}

	/**
	 * Indica si el video est&aacute; suspendido
	 * 
	 * @return
	 */
	public boolean isVideoSuspended() {

		return videoSuspended;
	}

	/**
	 * Establece el estado del video
	 * 
	 * @param videoSuspended
	 */
	public void setVideoSuspended(boolean videoSuspended) {

		this.videoSuspended = videoSuspended;
	}

	/**
	 * Retorna la ruta donde est&aacute;n las extensiones
	 * 
	 * @return URL
	 */
	public URL getExtensionsPath() {

		return extensionsUrl;
	}

	/**
	 * Busca los datos de ayuda del control indicado, o del video activo si
	 * no se indica un control
	 * 
	 * @param c
	 * @return
	 */
	public HelpObj getHelpObj(Control c) throws HelpException, VideoException {

		HelpObj help = null;

		// Created on first request and kept for later calls until close.
		if (helpMgr == null) {

			helpMgr = new HelpManager();
		}

		// With no control, help is looked up for the active video by its trimmed name; otherwise
		// by the trimmed field, record and video names of the control's field.
		if (c == null) {

			help = helpMgr.loadHelp(extensionMgr.getAgent(), null, null,
					videoMgr.getActiveRecord().getFather().getVideoName().trim());

		} else {

			VideoField field = videoMgr.getFieldByControl(c);

			// A control with no matching video field yields a warning instead of a lookup.
			if (field == null) {

				throw new HelpException(ExceptionType.WARNING, Messages
						.getString("error.manager.helpfld"), null);
			}

			help = helpMgr
					.loadHelp(extensionMgr.getAgent(),
							field.getFieldName().trim(), field.getFather()
									.getRecordName().trim(), field.getFather()
									.getFather().getVideoName().trim());
		}

		// Help counts as missing when neither text nor file is present, and the caller gets a
		// warning.
		if (help == null
				|| (help.getHelpText() == null && help.getHelpFile() == null)) {

			throw new HelpException(ExceptionType.WARNING, Messages
					.getString("error.manager.help"), null);
		}

		return help;
	}

	/**
	 * @return Administrador de exportaci&oacute;n
	 */
	public ExportManager getExportMgr() {

		return exportMgr;
	}

	/**
	 * @return Administrador de videos
	 */
	public VideoManager getVideoMgr() {

		return videoMgr;
	}
	
	/**
	 * Cambia la clave del usuario
	 * @param userId
	 * @param oldpassword
	 * @param newpassword
	 * @return
	 */
	public String changePassword(String userId, String oldpassword, String newpassword) {
		
		try {

			// The user id on the shared host object is replaced before the change; on success the
			// new password is returned, on failure the exception is rethrown unchecked.
			as400.setUserId(userId);
			as400.changePassword(oldpassword, newpassword);

		} catch (Exception e) {

			throw IntView.<RuntimeException>sneakyThrow(e);
		}
		
		return newpassword;
	}

	/**
	 * Lazily built tables that turn an enum ordinal into a case number for the switches above;
	 * once built they are cached for the life of the class.
	 */
	private static int[] clientTypeMap = null;
	private static int[] bufferTypeMap = null;

	private static int[] getClientTypeMap() {

		if (IntView.clientTypeMap != null) {

			return IntView.clientTypeMap;
		}

		// Slots default to 0, which matches no case; each assignment is guarded by
		// NoSuchFieldError so a constant missing at run time also stays 0.
		int clientMap[] = new int[IntViewClientType.values().length];

		try {

			clientMap[IntViewClientType.CLIENT.ordinal()] = 1;

		} catch (NoSuchFieldError e) {
		}

		try {

			clientMap[IntViewClientType.WEB.ordinal()] = 2;

		} catch (NoSuchFieldError e) {
		}

		IntView.clientTypeMap = clientMap;
		return IntView.clientTypeMap;
	}

	private static int[] getBufferTypeMap() {

		if (IntView.bufferTypeMap != null) {

			return IntView.bufferTypeMap;
		}

		// Same scheme for operation types; the numbers set below are the case labels used in
		// waitLoop and fireManagerEvent.
		int bufferMap[] = new int[OperationBufferType.values().length];

		try {

			bufferMap[OperationBufferType.CHAIN.ordinal()] = 4;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.CLOSE.ordinal()] = 2;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.FORCEDOUTPUT.ordinal()] = 10;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.INIT.ordinal()] = 1;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.INPUTWAIT.ordinal()] = 6;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.OUTPUT.ordinal()] = 3;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.READ.ordinal()] = 7;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.READC.ordinal()] = 5;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.SHUTDOWN.ordinal()] = 9;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.STARTUP.ordinal()] = 8;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.SPCCHART.ordinal()] = 11;

		} catch (NoSuchFieldError e) {
		}

		try {

			bufferMap[OperationBufferType.SPCPCCMD.ordinal()] = 12;

		} catch (NoSuchFieldError e) {
		}

		IntView.bufferTypeMap = bufferMap;
		return IntView.bufferTypeMap;
	}

	/**
	 * Relanza una excepci&oacute;n sin declararla en la firma del m&eacute;todo
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {

		// The cast to T is erased at run time, so a checked exception leaves unchanged without
		// being declared; the return type lets callers write throw at the call site.
		throw (T) thrown;
	}
}
