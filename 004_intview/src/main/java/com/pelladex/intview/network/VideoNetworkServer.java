package com.pelladex.intview.network;

import com.pelladex.intview.events.NetworkEvent;
import com.pelladex.intview.listeners.NetworkEventListener;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

/**
 * Gestisce i video in modalità server
 */
public class VideoNetworkServer extends Thread {
	
	private ServerSocket serverSock = null;
	private String repository = null;
	private int port = 0;
	private boolean isZip = false;
	private String recursiveSrv = null;
	private volatile boolean stopThread = false;
	private Vector<NetworkEventListener> listeners = null;
	
	/**
	 * Standalone (se si vuol lanciare da CLI) 
	 * 
	 * @param args Argomenti CLI
	 */
	public static void main(String[] args) {
		// Arguments: port, repository, zip flag, optional recursive server. Any parse error or
		// missing argument prints the usage text.
		try {
			VideoNetworkServer vns = new VideoNetworkServer();
			vns.startServer(Integer.parseInt(args[0]), args[1], Boolean.parseBoolean(args[2]), args.length > 3 ? args[3] : null);
		}
		catch (Exception e) {
			System.out.print("Uso:\nVideoNetworkServer [porta] [repository path] [zip (true/false)] [server ricorsivo opz]\n");
		}
	}
	
	/**
	 * Costruttore base
	 */
	public VideoNetworkServer() {
		super();
		listeners = new Vector<NetworkEventListener>();
	}

	/**
	 * Avvia il server
	 * 
	 * @param port Porta di in ascolto
	 * @param repository Repository dei video
	 * @param isZip Video compressi?
	 * @param recursiveSrv Server ricorsivo (dove ricercare i video non trovati localmente)
	 */
	public void startServer(int port, String repository, boolean isZip, String recursiveSrv) {
		this.port = port;
		this.repository = repository;
		this.isZip = isZip;
		this.recursiveSrv = recursiveSrv;
		// Thread.start() may be called only once, so a second startServer on the same instance
		// throws IllegalThreadStateException.
		stopThread = false;
		start();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		try {
			serverSock = new ServerSocket(port);
			while (!stopThread) {
		    	// Each connection is served on its own VideoDeployer thread, so the accept loop
		    	// never waits on a transfer.
		    	Socket client = serverSock.accept();
		    	VideoDeployer vd = new VideoDeployer(repository, client, isZip, recursiveSrv, this);
		    	vd.start();
			}
		}
		catch(Exception e) {
			// Closing the socket from closeServer makes accept() throw. That exception is expected
			// and is not printed.
			if (!stopThread) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Ferma il server
	 */
	public synchronized void closeServer() {
		try {
			// The flag is set before the socket is closed, so run() sees it when accept() fails.
			stopThread = true;
			if (serverSock != null) {
				serverSock.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Aggiunge il listener per gli eventi di rete client
	 * 
	 * @param listener
	 */
	public synchronized void addNetworkEventListener(NetworkEventListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Rimuove il listener per gli eventi di rete client
	 * 
	 * @param listener
	 */
	public synchronized void removeNetworkEventListener(NetworkEventListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Tratta la gestione degli eventi di rete client
	 * 
	 * @param netEvent
	 */
	protected synchronized void fireNetworkEvent(NetworkEvent netEvent) {
		// Called from deployer threads. Being synchronized, it runs listeners one at a time and
		// blocks add and remove while they run.
		Iterator<NetworkEventListener> i = listeners.iterator();
		while(i.hasNext()) {
			i.next().handleMessage(netEvent);
		}
	}
	
	/**
	 * Restituisce la porta di ascolto del server
	 * 
	 * @return Porta di ascolto
	 */
	public int getPort() {
		return port;
	}
}
