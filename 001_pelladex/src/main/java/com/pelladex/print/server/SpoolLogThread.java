/*
 * Answers one log request on a socket that has already been accepted. It reads three lines: the
 * first and last date as epoch milliseconds, then an event count. It asks the spool server's SQL
 * log for the matching events and writes each one as a line, ending with an "EOF" line. The
 * finally block closes the writer, reader and socket however run ends.
 */
package com.pelladex.print.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.net.Socket;
import java.sql.Date;
import java.util.Iterator;
import java.util.List;

class SpoolLogThread extends Thread {

	private final BufferedWriter writer;
	private final Socket socket;
	private final BufferedReader reader;
	private final SpoolServer spoolServer;

	public SpoolLogThread(final BufferedWriter writer,
			final BufferedReader reader, final Socket socket,
			final SpoolServer spoolServer) {
		this.writer = writer;
		this.reader = reader;
		this.socket = socket;
		this.spoolServer = spoolServer;
	}

	@Override
	public void run() {
		try {
			final String firstDateString = reader.readLine();
			final String lastDateString = reader.readLine();
			final String eventNbrString = reader.readLine();
			// A missing or non-numeric line makes Long.parseLong throw; the error is only printed
			// and the client gets no "EOF".
			final Date firstDate = new Date(Long.parseLong(firstDateString));
			final Date lastDate = new Date(Long.parseLong(lastDateString));
			final long eventNbr = Long.parseLong(eventNbrString);
			final List events = spoolServer.getSqlLog().getEvents(
					firstDate, lastDate, eventNbr);
			final Iterator iterator = events.iterator();
			while (iterator.hasNext()) {
				writer.append((CharSequence) iterator.next());
				writer.newLine();
			}
			writer.append("EOF");
			writer.newLine();
			writer.flush();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			try {
				writer.close();
			} catch (final Exception ignore) {
			}
			try {
				reader.close();
			} catch (final Exception ignore) {
			}
			try {
				if (!socket.isClosed())
					socket.close();
			} catch (final Exception ignore) {
			}
		}
	}

}
