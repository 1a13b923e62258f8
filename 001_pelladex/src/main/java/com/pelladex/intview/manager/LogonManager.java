package com.pelladex.intview.manager;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ConnectionException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Static helpers for the line-based socket logon exchange.
 */
public class LogonManager {

	/**
	 * Opens a socket to the logon service.
	 * @param system
	 * @param port
	 * @return the connected socket
	 */
	public synchronized static Socket getSocket(String system, int port) {

		try {
			Socket socket;
			InetSocketAddress address = new InetSocketAddress(system, port);

			socket = new Socket();
			// Disables Nagle so the short lines are sent immediately.
			socket.setTcpNoDelay(true);
			// There is no timeout, so this blocks until the connection is made or the OS fails it.
			socket.connect(address);
			return socket;
		} catch (Throwable e) {
			// Every failure, checked ones included, is rethrown unchanged.
			throw rethrow(e);
		}
	}

	/**
	 * Sends user and password and reads one reply line; a reply starting
	 * with 500 is reported as an error.
	 * @param socket
	 * @param user
	 * @param password
	 * @return the reply line
	 */
	public static String getQueue(Socket socket, String user, String password) {

		try {
			OutputStream out = null;
			InputStream in = null;

			out = socket.getOutputStream();
			in = socket.getInputStream();
			// User and password are sent in upper case, each ending in CRLF, in the platform
			// default charset.
			out.write((user.toUpperCase() + "\r\n").getBytes()); //$NON-NLS-1$
			out.flush();
			out.write((password.toUpperCase() + "\r\n").getBytes()); //$NON-NLS-1$
			out.flush();
			byte b;
			char c;
			String line = new String();
			// Reads one byte at a time up to LF and drops CR. End of stream also ends the line.
			while ((b = (byte) in.read()) != -1) {
				c = (char) b;
				if (c == 13)
					continue;
				if (c == 10)
					break;
				line += c;
			}
			// The text after the 500 code becomes the message, so "500 text" gives "text".
			if (line.startsWith("500")) //$NON-NLS-1$
				throw new ConnectionException(ExceptionType.ERROR,
						line.substring(3).trim(), null);
			return line;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Rethrows any throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
