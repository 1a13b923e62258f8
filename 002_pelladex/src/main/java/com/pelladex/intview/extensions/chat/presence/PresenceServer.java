/*
 * Runs as a thread that receives datagrams on the manager's shared multicast socket and hands each
 * well-formed presence announcement, with its sender's address, to every registered listener as a
 * ChatPresenceEvent. close ends the loop by closing that shared socket.
 */
package com.pelladex.intview.extensions.chat.presence;

import com.pelladex.intview.events.ChatPresenceEvent;
import com.pelladex.intview.listeners.ChatPresenceListener;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Vector;

/* parse and fire incoming presence events */
/* these events are received until the listening thread is stopped */

public class PresenceServer extends Thread {
	
	public static final int PRESENCE_PORT = 2203;

	private Vector<ChatPresenceListener> listeners = null;
	private volatile boolean stopThread = false;
	
	private PresenceSocketMgr mgr = null;
	
	public PresenceServer(PresenceSocketMgr mgr) {
		listeners = new Vector<ChatPresenceListener>();
		this.mgr = mgr;
	}
	
	@Override
	public void run() {
		try {
			MulticastSocket socket = mgr.getSocket();
			while (!stopThread) {
				byte[] buf = new byte[256];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				parseAnswer(new String(packet.getData(), 0, packet.getLength()), packet.getAddress());
			}
		} catch (SocketException e) {
			// close sets the flag before closing the socket, so the exception from the blocked
			// receive is printed only when the socket failed for some other reason.
			if (!stopThread) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parseAnswer(String received, InetAddress client) {
		if (received.length() >= 6 && received.startsWith("HELO ")) {
			// Exactly one @ is required: HELO ann@2203 gives user ann and port 2203, while a name
			// containing @ splits into more parts and is dropped, as is a non-numeric port.
			String[] s = received.split("@");
			if (s.length != 2) {
				return;
			}
			String user = s[0].substring(5);
			int port = 0;
			try {
				port = Integer.parseInt(s[1]);
			} catch (Exception e) {
				return;
			}
			firePresenceEvent(new ChatPresenceEvent(user, client, port));
		}
	}

	public synchronized boolean close() {
		stopThread = true;
		try {
			MulticastSocket s = this.mgr.getSocket();
			if (s != null && !s.isClosed()) {
				s.close();
			}
		} catch (Exception e) {}
		return true;
	}
	
	public synchronized void addPresenceListener(ChatPresenceListener listener) {
		listeners.add(listener);
	}
	
	public synchronized void removePresenceListener(ChatPresenceListener listener) {
		listeners.remove(listener);
	}
	
	protected void firePresenceEvent(ChatPresenceEvent presenceEvent) {
		for (ChatPresenceListener listener : listeners) {
			listener.userPresent(presenceEvent);
		}
	}

}
