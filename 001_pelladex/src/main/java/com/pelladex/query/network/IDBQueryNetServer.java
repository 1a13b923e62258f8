package com.pelladex.query.network;

import com.pelladex.query.business.IDBQuery;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Thread in attesa sulla rete: accetta connessioni per le dial.
 */
public class IDBQueryNetServer extends Thread {
	IDBQuery query = null;
	/**Costruttore dal parametro con inserita la dial.
	 */
	public IDBQueryNetServer(IDBQuery query){
		this.query = query;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override public void run() {
		super.run();
		try {
		    serverInAttesa();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rimane in attesa sulla rete di una richiesta, per ogni richiesta accettata 
	 * si istanzia un IDBQueryNetMajordomo.
	 * @see IDBQueryNetMajordomo
	 * @throws IOException
	 */
	private void serverInAttesa()throws IOException{
		// Each accepted client gets its own IDBQueryNetMajordomo thread. The loop only ends by
		// exception.
		ServerSocket ss = new ServerSocket(query.getConn().getPort());
		while (true) {
			Socket client = ss.accept();
			IDBQueryNetMajordomo nm = new IDBQueryNetMajordomo(query, client);
			nm.start();
		}
	}
}
