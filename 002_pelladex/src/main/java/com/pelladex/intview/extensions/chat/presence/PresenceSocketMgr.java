/*
 * Owns the single multicast socket used for presence, opening it lazily on the presence port,
 * joining the group, and reopening it whenever it has been closed.
 */
package com.pelladex.intview.extensions.chat.presence;

import java.net.InetAddress;
import java.net.MulticastSocket;

public class PresenceSocketMgr {

	public static final String ADDRESS = "239.192.0.1"; // multicast group for presence announcements
	public static final int PRESENCE_PORT = 2203;
	
	private MulticastSocket socket = null;
	
	public synchronized MulticastSocket getSocket() {
		try {
			if (socket == null || socket.isClosed()) {
				socket = new MulticastSocket(PRESENCE_PORT);
				InetAddress address = InetAddress.getByName(ADDRESS);
				socket.joinGroup(address);
			}
		} catch (Exception e) {
			return null;
		}
		
		return socket;
	}
	
	public boolean close() {
		try {
			if (this.socket != null && !this.socket.isClosed()) {
				this.socket.close();
			}
		} catch (Exception e) {
		}
		return true;
	}
}
