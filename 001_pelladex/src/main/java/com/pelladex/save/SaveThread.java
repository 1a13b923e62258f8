/*
 * Background reader that connects to TCP port 21004 on the local host address. It passes each
 * received line to SaveUI.showEvent until the stream ends or close is called. If the connection
 * cannot be made, it reports that once through showEvent.
 */
package com.pelladex.save;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;

public class SaveThread extends Thread {
	private SaveUI owner = null;
	private volatile boolean closed = false;
	private Socket socket = null;
	
	public SaveThread(SaveUI owner) {
		this.owner = owner;
	}
	
	public void run() {
		boolean connected = false;
		try {
			socket = new Socket(InetAddress.getLocalHost(), 21004);
			connected = true;
			BufferedReader din = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			String message;
			while ((!closed) && ((message = din.readLine()) != null)) {
				owner.showEvent(message);
			}
		} catch (Exception ex) {
			if (!connected) {
				owner.showEvent("Il server non sembra essere attivo");
			}
			if (!closed)
				ex.printStackTrace();
		} finally {
			try {
				if ((socket != null) && !socket.isClosed())
					socket.close();
			} catch (Exception ex2) {
			}
		}
	}
	
	/**
	 * Closing the socket makes a blocked readLine throw; closed is set first, so run skips
	 * printing that stack trace.
	 */
	public synchronized boolean close() {
		this.closed = true;
		try {
			socket.close();
		} catch (Exception ex) {
		}
		return true;
	}

}
