/*
 * Opens a TCP socket and performs a line-based logon exchange over it. getSocket connects with
 * Nagle's algorithm off. getQueue then sends the encrypted user and password lines and returns the
 * decrypted reply line, throwing when the reply starts with 500.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.enc.EncUtils;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ConnectionException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LogonManager {
	
	public synchronized static Socket getSocket(String system, int port) throws Exception {
		InetSocketAddress isa = new InetSocketAddress(system, port);
		Socket s = new Socket();
		s.setTcpNoDelay(true);
		s.connect(isa);
		return s;
	}

	public static String getQueue(Socket sock, String user, String password) throws Exception {
		OutputStream out = sock.getOutputStream();
		InputStream in = sock.getInputStream();
		byte[] b;
		b = (EncUtils.encrypt(user.toUpperCase()) + "\r\n").getBytes();
		out.write(b);
		out.flush();
		b = (EncUtils.encrypt(password) + "\r\n").getBytes("CP1252");
		out.write(b);
		out.flush();
		byte b1 = -1;
		String theLine = new String();
		// Reads one byte at a time up to LF, dropping CR and taking each byte as one char.
		while ((b1 = (byte)in.read()) != -1) {
			char c = (char)b1;
			if (c == '\r') continue;
			if (c == '\n') break;
			theLine += c;
		}
		theLine = EncUtils.decrypt(theLine);
		if (theLine.startsWith("500")) throw new ConnectionException(ExceptionType.ERROR, theLine.substring(3).trim(), null);
		return theLine;
	}

}
