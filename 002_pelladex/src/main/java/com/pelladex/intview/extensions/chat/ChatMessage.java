/*
 * Holds one chat line with its creation time, its text and its direction, and converts it to and
 * from the framed form sent over the network. Outgoing text becomes a ME message, and an incoming
 * frame is unwrapped into a YOU message.
 */
package com.pelladex.intview.extensions.chat;

import java.util.Date;

public class ChatMessage {
	public static final String TOP_OF_ROW = "$TOR$ ";
	public static final String END_OF_ROW = "$EOR$ ";

	protected enum Who {ME, YOU};

	private Date messageDate = null;
	private String message = null;
	private Who whoIs = null;

	public ChatMessage(String message, Who whoIs) {
		this.messageDate = new Date();
		this.message = message;
		this.whoIs = whoIs;
	}

	public Date getMessageDate() {
		return messageDate;
	}

	public String getMessage() {
		return message;
	}

	public Who getWhoIs() {
		return whoIs;
	}

	protected static ChatMessage prepWriteBuffer(String message) {
		ChatMessage cm = new ChatMessage(message, Who.ME);
		return cm;
	}
	
	/**
	 * Extracts a received message framed between TOP_OF_ROW and END_OF_ROW,
	 * or returns null if the data is not a complete frame.
	 */
	protected static ChatMessage prepReadBuffer(String data) {
		if (!data.startsWith(TOP_OF_ROW))
			return null;
		if (!data.endsWith(END_OF_ROW))
			return null;
		// Takes the text between the two markers, so TOP_OF_ROW + "hi" + END_OF_ROW yields "hi".
		// The timestamp is the moment of parsing, not of sending.
		ChatMessage cm = new ChatMessage(data.substring(TOP_OF_ROW.length(), data.lastIndexOf(END_OF_ROW)), Who.YOU);
		return cm;
	}

	public String getRawData() {
		if (message == null)
			return null;
		return TOP_OF_ROW + message + END_OF_ROW;
	}
}
