/*
 * Announces this user's presence by sending one multicast datagram on the socket shared through
 * PresenceSocketMgr; the socket stays open after sending, as it belongs to the manager.
 */
package com.pelladex.intview.extensions.chat.presence;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ChatException;
import com.pelladex.intview.exceptions.IntViewException;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/* dispatch presence to network */
public class PresenceDispatcher {
	
	private String user = null;
	private PresenceSocketMgr psm = null;
	
	public PresenceDispatcher(String user, PresenceSocketMgr psm) {
		this.user = user;
		this.psm = psm;
	}
	
	public void dispatch() throws IntViewException {
		try {
			MulticastSocket socket = psm.getSocket();
			
			byte[] buf = new byte[256];
			// For user ann this yields the text HELO ann@2203, the form PresenceServer parses.
			String bStr = "HELO "+user+"@"+Integer.toString(PresenceSocketMgr.PRESENCE_PORT);
			buf = bStr.getBytes();
			
			InetAddress group = InetAddress.getByName(PresenceSocketMgr.ADDRESS);
			DatagramPacket packet = new DatagramPacket(buf, buf.length, group, PresenceSocketMgr.PRESENCE_PORT);
			socket.send(packet);	
		} catch (Exception e) {
			throw new ChatException(ExceptionType.ERROR,
					Messages.getString("error.extensions.chatpres"), e);
		}
	}

	public boolean close() {
		// nothing to release; the socket is owned by PresenceSocketMgr
		return true;
	}

}
