package com.pelladex.print.server;

import com.ibm.as400.access.AS400;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.events.PrintNetEvent;
import com.pelladex.print.interfaces.PrintEventListener;
import com.pelladex.print.interfaces.PrintServerManager;
import com.pelladex.print.logs.SQLLog;
import com.pelladex.print.network.PrintNetServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * Spool server process. It starts the print network and serves log and notification clients on
 * LOG_PORT.
 */
public class SpoolServer implements PrintEventListener, PrintServerManager {

	private String systemName = null;

	private String userName = null;

	private String userPassword = null;

	private int printPort = 0;
	
	private AS400 as400 = null;

	// gestore proprieta'
	private PropertyManager propertyManager = null;

	// rete di server per la stampa
	private PrintNetServer netServer = null;

	// log sql
	private SQLLog sqlLog = null;

	// lista di client connessi in modalita' CLIENT
	private Vector clientSockets = null;

	public static final int LOG_PORT = 21005;
	public static final String STD_CLIENT = "CLIENT";
	public static final String LOG_CLIENT = "LOG";

	public static void main(String[] args) {
		// Creo la classe
		new SpoolServer();
	}

	/**
	 * The constructor does not return while the log listener runs. netServer is a daemon, so it
	 * does not keep the JVM alive once the listener stops.
	 */
	public SpoolServer() {
		clientSockets = new Vector();
		// carico le proprieta'
		loadProperties();
		// creo il database interno
		createSqlLog();
		// lancio la rete di server per la stampa e li ascolto
		netServer = new PrintNetServer(this);
		netServer.setDaemon(true);
		netServer.start();
		// mi metto in ascolto per eventuali connessioni di log
		listenForLogClients();
	}

	private void loadProperties() {
		try {
			propertyManager = new PropertyManager(null);
			// Any failure while loading properties ends the process with status 1.
			propertyManager.loadProperty(false, true,true);
			systemName = propertyManager.getSysname();
			userName = propertyManager.getUser();
			userPassword = propertyManager.getPassword();
			printPort = propertyManager.getPrintPort();
		} catch (Exception ex) {
			System.err.println(ex);
			System.exit(1);
		}
	}

	private void connectAs400() {
		// Missing credentials or an empty system name end the process with status 1, even when
		// reached later from getAs400.
		if (systemName == null || userName == null || userPassword == null
				|| systemName.equals("")) {
			System.err.println(
					"Le propriet\u00e0 non sono settate correttamente! Impossibile continuare");
			System.exit(1);
		}
		try {
			if (as400 != null){
				// Services of the old connection are dropped before it is replaced; errors are
				// ignored.
				as400.disconnectAllServices();
			}
		} catch (Exception ignore) {
		}
		as400 = new AS400(systemName, userName, userPassword);
	}

	/**
	 * Replaces the connection unconditionally, without the property check done by connectAs400.
	 */
	public synchronized void reloadAS() {
		try {
			if (as400 != null) {
				as400.disconnectAllServices();
			}
		} catch (Exception ignore) {
		}
		as400 = new AS400(systemName, userName, userPassword);
	}

	public void finalize() {
		// disconnetto le risorse
		try {
			if (as400 != null) {
				as400.disconnectAllServices();
			}
		} catch (Exception ignore){}
		try {
			if (sqlLog != null) {
				sqlLog.closeDB();
			}
		} catch (Exception ignore) {}
		try {
			if (netServer != null && netServer.isAlive()) {
				netServer.interrupt();
			}
		} catch (Exception ignore) {}

		try {
			super.finalize();
		} catch (Throwable t) {
			// Rethrows whatever super.finalize throws without declaring it.
			throw sneakyThrow(t);
		}
	}

	private void initialize() {
		// creo il vettore contenitore dei client
		clientSockets = new Vector();
		// carico le proprieta'
		try {
			propertyManager = new PropertyManager(null);
			propertyManager.loadProperty(false, true, true);
			systemName = propertyManager.getSysname();
			userName = propertyManager.getUser();
			userPassword = propertyManager.getPassword();
			printPort = propertyManager.getPrintPort();
		} catch (Exception ex) {
			System.err.println(ex);
			System.exit(1);
		}
		// creo il database interno
		try {
			File astr = new File("");
			sqlLog = new SQLLog(propertyManager, astr.getCanonicalPath());
		} catch (Exception ex) {
			System.err.println(ex);
			sqlLog = null;
		}

		// lancio la rete di server per la stampa e li ascolto
		netServer = new PrintNetServer(this);
		netServer.setDaemon(true);
		netServer.start();
		// mi metto in ascolto per eventuali connessioni di log
		listenForLogClients();
	}

	private void createSqlLog() {
		try {
			// The canonical path of an empty File is the working directory, which is passed to
			// SQLLog.
			File astr = new File("");
			sqlLog = new SQLLog(propertyManager, astr.getCanonicalPath());
		} catch (Exception ex) {
			System.err.println(ex);
			// If the log cannot be created, sqlLog stays null and getSqlLog returns null.
			sqlLog = null;
		}
	}

	private void startNetServer() {
		netServer = new PrintNetServer(this);
		netServer.setDaemon(true);
		netServer.start();
	}

	/*********************************************************************
	 * METODI IMPLEMENTATI Serve per leggere da PrintNetServer
	 *********************************************************************/
	public int getServerPort() {
		return printPort;
	}

	/*********************************************************************
	 * METODI IMPLEMENTATI PER PrintEventListener Serve per leggere da
	 * PrintMajordomo
	 ********************************************************************/
	public void printNetEvent(PrintNetEvent inEvent) {
		// gestisco l'azione: se ci sono dei client connessi in modalita' CLIENT
		// gli invio l'oggetto
		broadcast(Boolean.toString(inEvent.isRelevant()) + "$"
				+ inEvent.getSource().toString());
	}

	/*********************************************************************
	 * GESTIONE CONNESSIONI IN ENTRATA Il server si mette in ascolto sulla
	 * porta SpoolServer.LOG_PORT e si aspetta di ricevere
	 * SpoolServer.LOG_CLIENT per avviare la connessione in modalita' log
	 * oppure SpoolServer.STD_CLIENT per la modalita' client.
	 * 
	 * Per i client connessi in modalita' client, il server invia la notifica di
	 * un'eventuale operazione (printNetEvent)
	 ********************************************************************/
	private void listenForLogClients() {
		// mi metto in ascolto
		try {
			// The first line decides the mode: LOG_CLIENT gets a log thread, STD_CLIENT is kept
			// for broadcasts, anything else is ignored.
			ServerSocket listeningSocket = new ServerSocket(LOG_PORT);
			// in ascolto
			while (true) {
				Socket clientSocket = listeningSocket.accept();
				String outString = null;
				BufferedReader inStream = new BufferedReader(
						new InputStreamReader(clientSocket.getInputStream()));
				try {
					// This blocks the accept loop until the client sends its first line.
					outString = inStream.readLine();
				} catch (IOException e) {
					System.err.println(e.toString());
					continue;
				}
				if (outString == null)
					continue;
				// controllo la richiesta
				if (outString.equals(LOG_CLIENT)) {
					// The log thread takes over the socket and closes it when done.
					SpoolLogThread pm = new SpoolLogThread(
							new BufferedWriter(new OutputStreamWriter(
									clientSocket.getOutputStream())),
							inStream, clientSocket, this);
					pm.start();
				} else if (outString.equals(STD_CLIENT)) {
					// Notification sockets stay open; only the socket is kept, not its reader.
					clientSockets.add(clientSocket);
					continue;
				} else
					continue;
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	private void handleClient(Socket clientSocket) throws IOException {
		String outString = null;
		BufferedReader inStream = new BufferedReader(new InputStreamReader(
				clientSocket.getInputStream()));
		outString = inStream.readLine();
		if (outString == null)
			return;
		// controllo la richiesta
		if (outString.equals(LOG_CLIENT)) {
			SpoolLogThread pm = new SpoolLogThread(new BufferedWriter(
					new OutputStreamWriter(clientSocket.getOutputStream())),
					inStream, clientSocket, this);
			pm.start();
		} else if (outString.equals(STD_CLIENT))
			clientSockets.add(clientSocket);
	}

	public PrintEventListener getEventListener() {
		return this;
	}

	/**
	 * Collegamento all'AS400
	 */
	public AS400 getAs400() {
		// Se la connessione e' scaduta la ristabilisco
		if (as400 == null || !as400.isConnected()) {
			connectAs400();
		}
		return as400;
	}
	
	/**
	 * Propertymanager
	 */
	public PropertyManager getPropMgr() {
		return propertyManager;
	}

	/**
	 * SqlLog
	 */
	public SQLLog getSqlLog() {
		return sqlLog;
	}

	/**
	 * Invio su tutte le socket contenute in clientSockets il messaggio
	 */
	private synchronized void broadcast(String inMessage) {
		try {
			// prima pulisco la lista dei client da eventuali socket chiuse (non
			// catturando le Exception)
			for (int i = 0; i < clientSockets.size(); i++) {
				Socket tmpSocket = (Socket) clientSockets.get(i);
				if (tmpSocket.isClosed() || !tmpSocket.isConnected()
						|| !tmpSocket.isBound())
					clientSockets.remove(i);
			}
			// ciclo su tutti i client e invio il messaggio
			for (int i = 0; i < clientSockets.size(); i++) {
				Socket tmpSocket = (Socket) clientSockets.get(i);
				try {
					OutputStream outStream = tmpSocket.getOutputStream();
					char[] outArray = inMessage.toCharArray();
					// write(int) sends only the low 8 bits of each char; for example 'è' (U+00E8)
					// goes out as byte 0xE8.
					for (int k = 0; k < outArray.length; k++)
						outStream.write(outArray[k]);
					// Each message ends with '\n', so clients can read it line by line.
					outStream.write('\n');
					outStream.flush();
				} catch (SocketException ex) {
					// rimuovo la socket dal Vector (e resto sullo stesso indice, ora del client successivo)
					clientSockets.remove(tmpSocket);
					// After the removal the next client has moved to this index.
					i--;
				}
			}
		} catch (Exception e) {
			System.err.println(e.toString());
		}
	}

	/**
	 * Recupero i valori delle variabili di spedizione Mail
	 */
	public int getMailRetryNbr() {
		return propertyManager.getRetryNbr();
	}

	public int getMailRetryTime() {
		return propertyManager.getRetryTime();
	}

	public String getMailSignature() {
		return propertyManager.getSignature();
	}

	public boolean getHonorDsn() {
		return propertyManager.isHonorDsn();
	}

	// solleva l'eccezione senza doverla dichiarare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
