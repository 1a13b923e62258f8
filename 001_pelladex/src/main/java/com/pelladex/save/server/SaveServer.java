package com.pelladex.save.server;

import com.pelladex.common.business.PropertyManager;
import com.pelladex.save.events.SaveEvent;
import com.pelladex.save.interfaces.SaveManager;
import com.pelladex.save.network.SaveNetServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

public class SaveServer implements SaveManager {

	private String sysname = null; // indirizzo as400 sistema corrente.
	private String user = null; // utente per connessione as400.
	private String password = null; // password per connessione as400
	private int savePort = 0; // porta SaveNet.
	private int saveDays = 0; // n. giorni per i save
	private String savePath = null; // path dove sono presenti i save
	private String saveStart = null; // ora partenza scansione save
	private String saveEnd = null; // ora stop scansione save
	private PropertyManager propertyManager = null;
	private SaveNetServer netServer = null;
	private Vector clients = new Vector();

	/**
	 * Starts the program
	 * 
	 * @param args The arguments
	 */

	public static void main(java.lang.String[] args) {

		// All startup work runs inside the constructor, so this call blocks while clients are
		// being accepted.
		new SaveServer();

	}

	/**
	 * Constructor
	 */

	public SaveServer() {

		super();

		// carica le proprietà
		loadProperties();

		// verifica le proprietà sono state settate, prima di servire.
		validateSettings();

		// Enabled save net server server
		startNetServer();

		// accetta connessioni dai device esterni
		acceptClients();

	}

	/**
	 * Loads the properties
	 */

	private void loadProperties() {

		try {
			propertyManager = new PropertyManager(null);
			propertyManager.loadProperty(false, true, true);
			sysname = propertyManager.getSysname();
			user = propertyManager.getUser();
			password = propertyManager.getPassword();
			savePort = propertyManager.getSavePort();
			saveDays = propertyManager.getSaveDays();
			savePath = propertyManager.getSavePath();
			saveStart = propertyManager.getSaveStart();
			saveEnd = propertyManager.getSaveEnd();

		}

		catch (Exception e) {

			// Any failure while loading properties ends the process with exit code 1.
			System.err.println(e);
			System.exit(1);

		}

	}

	/**
	 * Validates the properties
	 */

	private void validateSettings() {
		if(this.sysname == null || this.user == null || this.password == null || this.sysname.isEmpty()) {
			System.err.println("Non sono state settate in modo corretto le proprietà!\n Impossibile continuare");
			System.exit(1);
		}
	}

	/**
	 * Starts the server
	 */

	private void startServer() {

		// carica le proprietà
		try {
			propertyManager = new PropertyManager(null);
			propertyManager.loadProperty(false, true, true);
			sysname = propertyManager.getSysname();
			user = propertyManager.getUser();
			password = propertyManager.getPassword();
			savePort = propertyManager.getSavePort();
			saveDays = propertyManager.getSaveDays();
			savePath = propertyManager.getSavePath();
			saveStart = propertyManager.getSaveStart();
			saveEnd = propertyManager.getSaveEnd();
		}

		catch (Exception e) {
			System.err.println(e);
			System.exit(1);
		}

		// attiva il server
		netServer = new SaveNetServer(this, saveDays, savePath, saveStart, saveEnd);
		netServer.setDaemon(true);
		netServer.start();

		// riceve connessioni da clienti
		try {
			ServerSocket server = new ServerSocket(21004, 0, InetAddress.getLocalHost());
			for(;;) {
				clients.add(server.accept());
			}
		}

		catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * Starts the net server
	 */

	private void startNetServer() {
		// As a daemon thread, the net server does not keep the JVM alive by itself.
		netServer = new SaveNetServer(this, saveDays, savePath, saveStart, saveEnd);
		netServer.setDaemon(true);
		netServer.start();
	}

	/**
	 * Accepts clients
	 */

	private void acceptClients() {
		try {
			// Binds port 21004 with the default backlog (0) on the local host address only, not on
			// all interfaces. The configured savePort is not used here.
			ServerSocket server = new ServerSocket(21004, 0, InetAddress.getLocalHost());
			// Never returns normally: the constructor stays in this loop, so validateSettings runs
			// only after accept or bind throws.
			for (;;) {
				clients.add(server.accept());
			}
		}
		catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * Gets the port number
	 */
	@Override
	public int getServerPort() { return savePort; }

	@Override
	public String getAs400Adr() { return sysname; }

	@Override
	public String getAS400User() { return user; }

	@Override
	public String getAS400Pwd() { return password; }

	@Override
	public void saveEvent(SaveEvent event) {

		// il messaggio ricevuto viene inviato ai device client.
		sendToClients(event.getSource().toString());
	}

	/**
	 * Sends the message
	 * 
	 * @param mess The message to send
	 */

	private synchronized void sendToClients(String mess) {
		try {
			
			// controlla connessioni soket, in caso di disconnessione le elimina
			int i = 0;
			Socket temp;
			// Decrementing i after remove keeps the next socket, which shifts into slot i, from
			// being skipped.
			for (i = 0; i < clients.size(); i++) {
				temp = (Socket) clients.get(i);
				if (temp.isClosed() || !temp.isConnected() || !temp.isBound()) {
					clients.remove(i);
					i--;
				}
			}
			
			// spedisce messaggio a ogni device client
			for (i = 0; i < clients.size(); i++) {
				temp = (Socket) clients.get(i);
				try {
					OutputStream outStr = temp.getOutputStream();

					// scrive byte per byte il messaggio
					char chr[] = mess.toCharArray();
					for (int t = 0; t < chr.length; t++) {
						outStr.write(chr[t]);
					}
					// scrive separatore
					outStr.write('\n');

					// spedisce messaggio
					outStr.flush();
				}
				catch (SocketException e) {
					// A socket that fails with SocketException is dropped so later messages skip
					// it; i-- keeps the following socket from being skipped. Other IOExceptions
					// leave this loop and stop delivery to the remaining clients.
					clients.remove(temp);
					i--;
				}
			}
		}
		catch (Exception e) {
			System.err.println(e.toString());
		}
	}
}
