/*
 * Connects to the server named by the UI on TCP port 21005 and sends a CLIENT line. It then
 * forwards each received line to ui.showEvent until the stream ends or close(), called from
 * another thread, closes the shared socket to break the blocking read.
 */
package com.pelladex.print.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * listener dei messaggi provenienti dal server
 */
public class SpoolServerThread extends Thread  {
	
	private SpoolServerUI ui = null;
	   
	/**
	 * Written by close() on another thread and read by the loop, hence volatile.
	 */
	private volatile boolean stopped = false;
	
	private Socket socket = null;
	
	public SpoolServerThread(SpoolServerUI ui){
		this.ui = ui;
	}
	  
	@Override
	public void run() {
		boolean connected = false;
		try {    		
			String name = ui.getServerName();
			socket = new Socket(InetAddress.getByName(name), 21005);
			connected=true;
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			//dico al listener che sono un CLIENT e non un server di stampa
			out.write("CLIENT");
			out.newLine();
			out.flush();
			
			String tmp = null;
			while(!stopped && (tmp=in.readLine())!=null) {
				ui.showEvent(extractMessage(tmp), parseSuccess(tmp));
			}
		} catch (UnknownHostException ue) {
			ui.showEvent("Il nome del server non sembra essere valido - 500",true);
		} catch (Exception e) {
			// Only a failure before the socket opened is reported; a close() during reading ends
			// here without a message.
			if(!connected){
				ui.showEvent("Il server non sembra essere attivo - 500",true);
			}
			if(!stopped){
				e.printStackTrace();
			}
		} finally {
			try {
				if(socket != null && !socket.isClosed()){
					socket.close();
				}      		
			} catch (Exception e) {
			}
		}
	}
	
	//legge il valore booleano che precede il $ (se assente vale true)
	private static boolean parseSuccess(String tmp) {
		// Examples: "true$ok" gives true, "no$ok" gives false because parseBoolean accepts only
		// "true" in any letter case, and "ok" with no '$' gives true.
		int pos = tmp.indexOf("$");
		boolean result = true;
		if(pos != -1){
			try {
				result = Boolean.parseBoolean(tmp.substring(0, pos));
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	private static String extractMessage(String tmp) {
		// Returns the text after the first '$', or the whole line when there is none; "a$b$c"
		// yields "b$c".
		int pos = tmp.indexOf("$");
		String str = tmp;
		if(pos != -1){
			try {
				str = tmp.substring(pos+1);
			} catch (Exception e) {
			}
		}
		return str;
	}

	/**
	 * Ferma il thread interrompendo la lettura sulla socket
	 * @return vero
	 */
	public synchronized boolean close(){
		// Set before closing, so the exception the blocked readLine then throws is not printed.
		stopped = true;
		try { 
			socket.close(); 
		} catch (Exception e){ 
		}
		return true;
	}
	
}
