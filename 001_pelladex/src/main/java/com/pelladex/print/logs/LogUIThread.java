/*
 * Runs a background thread that fetches stored log lines from the print server over TCP and passes
 * them to a LogUI. run connects to port 21005 on the host the UI names and sends a LOG request
 * with start date, end date and type mask. It then turns each reply line of the form code:message
 * into a LogType and text. Reading stops at EOF, at end of stream, or when close() sets the stop
 * flag from another thread; closing the socket also unblocks a pending readLine.
 */
package com.pelladex.print.logs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

public class LogUIThread extends Thread {

	private LogUI ui = null;
	private volatile boolean stopped = false;
	private Socket socket = null;
	
	final private Date startDate;
	
	final private Date endDate;
	
	final private long logMask;
	
	public LogUIThread(final LogUI ui, final Date startDate, final Date endDate, final long logMask) {
	
		this.ui = ui;
		this.startDate = startDate;
		this.endDate = endDate;
		this.logMask = logMask;
	
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
	
		boolean connected = false;
		
		try {
			
			final String serverName = ui.getServerName();
			
			socket = new Socket(InetAddress.getByName(serverName), 21005);
			
			connected = true;
			
			final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			
			// The request is four lines: the word LOG, then start and end as epoch milliseconds,
			// then the mask as a decimal number.
			writer.write("LOG");
			
			writer.newLine();
			
			writer.flush();
			
			writer.write(Long.toString(startDate.getTime()));
			
			writer.newLine();
			
			writer.write(Long.toString(endDate.getTime()));
				
			writer.newLine();
			
			writer.write(Long.toString(logMask));
			
			writer.newLine();
			
			writer.flush();
			
			String riga = null;
			
			while(!stopped && ((riga = reader.readLine()) != null) && !riga.equals("EOF"))
				
				ui.showEvent(parseLogType(riga), extractMessage(riga));

		} catch(final UnknownHostException unknownHost) {
			
			ui.showEvent(LogType.ERROR, "Il nome del server non sembra essere valido - 500");
			
		} catch(final Exception exc) {
			
			// connected separates failing to reach the server from errors after connecting, so
			// only the first case is reported to the UI.
			if(!connected)
				
				ui.showEvent(LogType.ERROR, "Il server non sembra essere attivo - 500");
			
			// After close() the socket error thrown by readLine is expected, so it is not printed.
			if(!stopped)
				
				exc.printStackTrace();
			
		} finally {
			
			try {
				
				if(socket != null && !socket.isClosed())
					
					socket.close();
				
			} catch(final Exception exc) {}
			
		}
	
	}
	
	private static String extractMessage(final String s) {
		
		final int pos;

		if((pos = s.indexOf(":")) < 0)

			return s;

		return s.substring(pos + 1);
	
	}

	private static LogType parseLogType(final String s) {
		
		final int pos;

		// No colon, or a colon at index 0, means there is no code, so the line counts as INFO. For
		// example "E:boom" gives ERROR, and extractMessage gives "boom". An unknown code such as
		// "X:text" still falls back to INFO.
		if((pos = s.indexOf(":")) <= 0)

			return LogType.INFO;

		final String code = s.substring(0, pos);
		
		for(final LogType ltype : LogType.values())
			
			if(ltype.getCode().equals(code))
				
				return ltype;
		
		return LogType.INFO;
	
	}

	/**
	 * Sets the flag before closing the socket so run treats the resulting exception as a requested
	 * stop. If the socket was never created, the exception from close is swallowed.
	 */
	public synchronized boolean close() {
	
		stopped = true;
		
		try {
			
			socket.close();
			
		} catch(final Exception exc) {}
		
		return true;
	
	}
	
}
