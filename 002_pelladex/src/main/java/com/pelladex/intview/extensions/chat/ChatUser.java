/*
 * Keeps the state of one chat peer: name, address and port, exchanged messages, last-seen time and
 * text still being assembled. Text parsed by updateReadBuffer or updateWriteBuffer yields messages
 * that updateHistory stores and getHistory returns as a snapshot array.
 */
package com.pelladex.intview.extensions.chat;

import java.net.InetAddress;
import java.util.Date;
import java.util.Vector;

public class ChatUser implements Comparable<ChatUser> {
	
	private String user = null;
	private InetAddress address = null;
	private int ipPort = 0;
	private Vector<ChatMessage> history = null;
	private Date lastSee = null;
	private StringBuffer readBuffer = null;
	
	public ChatUser() {
		initHistory();
	}
	
	private void initHistory() {
		history = new Vector<ChatMessage>();
	}
	
	public synchronized ChatMessage[] getHistory() {
		if (history == null) {
			return null;
		}
		ChatMessage[] cm = new ChatMessage[history.size()];
		for (int i = 0; i < cm.length; i++) {
			cm[i] = history.elementAt(i);
		}
		return cm;
	}
	
	public synchronized void setLastSee() {
		lastSee = new Date();
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public int getIpPort() {
		return ipPort;
	}

	public void setIpPort(int ipPort) {
		this.ipPort = ipPort;
	}

	public Date getLastSee() {
		return lastSee;
	}
	
	/**
	 * Retries the parse on all the text gathered so far and clears the buffer only once a message
	 * comes back, so a message split over several reads is rebuilt; null means more text is
	 * needed.
	 */
	protected ChatMessage updateReadBuffer(String string) {
		if (readBuffer == null) {
			readBuffer = new StringBuffer();
		}
		readBuffer.append(string);
		
		ChatMessage cm = ChatMessage.prepReadBuffer(readBuffer.toString());
		if (cm != null) {
			readBuffer = null;
		}
		
		return cm;
	}
	
	protected ChatMessage updateWriteBuffer(String string) {
		ChatMessage cm = ChatMessage.prepWriteBuffer(string);
		return cm;
	}
	
	protected void updateHistory(ChatMessage cm) {
		if (cm != null) {
			this.history.add(cm);
		}
	}

	/**
	 * Orders users by name; both names must be set, since a null one makes this throw.
	 */
	@Override
	public int compareTo(ChatUser other) {
		return this.getUser().compareTo(other.getUser());
	}


}
