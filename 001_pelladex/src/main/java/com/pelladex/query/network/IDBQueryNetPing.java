/*
 * Probes ten consecutive host numbers on one subnet for an open port from a background thread, and
 * reports each host that accepts a connection to the progress view. Listeners get a "Scan host"
 * event before each attempt and an "EOS" event after the loop.
 */
package com.pelladex.query.network;

import com.pelladex.query.SWTUI.ScanProgressBarSWTUI;
import com.pelladex.query.events.HostFoundEvent;
import com.pelladex.query.interfaces.IDBHostListener;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

public class IDBQueryNetPing extends Thread {
	private int port = 0;
	private int startAdr = 0;
	private byte[] adr;
	private ScanProgressBarSWTUI reach = null;
	private Vector<IDBHostListener> hostListeners = null;
	
	public IDBQueryNetPing(ScanProgressBarSWTUI reach, byte[] adr, int startAdr, int port){
		this.reach = reach;
		this.startAdr = startAdr;
		this.adr = adr;
		this.port = port;
		hostListeners = new Vector<IDBHostListener>();
	}
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override public void run() {
		startFind();
	}
	
	private void startFind() {
		// Runs from startAdr to startAdr+9 in the last address byte, skipping 0, -1 and anything
		// above 127; for example, startAdr 120 tries only 120 to 127.
		for (int j = startAdr;j<=(startAdr+9);j++) {
			if((j==0)|(j==-1)) continue;
			if(j>127) continue;
			// Writes into the array passed to the constructor, so the caller's bytes change too.
			adr[adr.length-1] = (byte) j;
			try {
				final InetSocketAddress isa = new InetSocketAddress(InetAddress.getByAddress(adr), port);
				fireHost(new HostFoundEvent("Scan host"));
				Socket sc = new Socket();
				// Hosts that don't connect within 10 ms throw and are not added.
				sc.connect(isa, 10);
				sc.close();	
				reach.addFound(isa);
			} 
			catch (IOException e) {/*unreachable distribution*/}
		}
		fireHost(new HostFoundEvent("EOS"));
	}
	
	public synchronized void addHostListener(IDBHostListener listener){
		hostListeners.add(listener);
	}
	public synchronized void removeHostListener(IDBHostListener listener){
		hostListeners.remove(listener);
	}
	protected void fireHost(HostFoundEvent hostEvent){
		Iterator<IDBHostListener> i = hostListeners.iterator();
		while(i.hasNext()){
			i.next().hostFound(hostEvent);
		}
	}
}
