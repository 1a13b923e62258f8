/*
 * Sends one message per call over a new TCP connection to the user's address and port, writing the
 * framed raw data and closing at once. Any failure is rethrown as ChatException, so the shown code
 * either returns true or throws, never returning false.
 */
package com.pelladex.intview.extensions.chat;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ChatException;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

public class ChatNetClient {
	public boolean sendMessage(ChatUser cu, ChatMessage cm) throws ChatException {
		try {
			Socket sock = new Socket(cu.getAddress(), cu.getIpPort());			
			PrintWriter out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
			out.write(cm.getRawData());
			out.flush();
			out.close();
			sock.close();
			return true;
		} catch (Exception e) {
			throw new ChatException(ExceptionType.ERROR, Messages.getString("error.extensions.msgsnd"), e);
		}
	}

	public boolean close() {
		return true;
	}
}
