package com.pelladex.intview.network;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.NetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Worker del client in rete
 */
public class VideoNetworkClientWrk {
	
	/**
	 * Esegue il lavoro richiedendo al server i video
	 * 
	 * @param file
	 * @param lib
	 * @param version
	 * @param server
	 * @param port
	 * @param repository
	 * @throws IntViewException
	 */
	public void getVideo(String file, String lib, String version, String server, int port, URL repository) throws IntViewException {
		// Opens a fresh connection per video. The socket is always closed in finally, whatever the
		// outcome.
		Socket sock = null;
		PrintWriter out = null;
		try {
			sock = new Socket(server, port);
			out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream()));
			// Builds the same "file[:lib[:version]]" line that VideoDeployer splits on ':'. A
			// version is sent only when lib is also present.
			if (lib != null && version != null) {
				out.println(file + ":" + lib + ":" + version);
			}
			else if (lib != null) {
				out.println(file + ":" + lib);
			}
			else {
				out.println(file);
			}
			out.flush();
			String type = "";
			int i = 0;
			// Reads the header one byte at a time up to '\n'. A buffered reader here could swallow
			// bytes of the body that follows.
			while ((i = sock.getInputStream().read()) != -1) {
				char c = (char) i;
				if (c == '\n') {
					break;
				}
				type += c;
			}
			boolean isZip = chkAns(type, file);
			// The file name is resolved against the repository URL, so the target directory must
			// exist. An existing file is replaced.
			URI fName = new URL(repository, file).toURI();
			File fo = new File(fName);
			if (fo.exists()) {
				fo.delete();
			}
			FileOutputStream fos = new FileOutputStream(fo);
			// A transfer that fails partway leaves no file behind, so it is fetched again.
			boolean done = false;
			try {
				InputStream is = null;
				if (isZip) {
					is = new GZIPInputStream(sock.getInputStream());
				}
				else {
					is = sock.getInputStream();
				}
				byte[] b = new byte[1024];
				int bl = 0;
				while ((bl = is.read(b)) != -1) {
					fos.write(b, 0, bl);
				}
				fos.flush();
				done = true;
			}
			finally {
				try {
					fos.close();
				}
				finally {
					if (!done) {
						fo.delete();
					}
				}
			}
		}
		catch(IntViewException e) {
			throw e;
		}
		catch(Exception e) {
			throw new NetworkException(ExceptionType.ERROR, Messages.getString("error.network.video"), e);
		}
		finally {
			if (sock != null) {
				try {
					sock.getInputStream().close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				out.close();
			}
			if (sock != null && !sock.isClosed()) {
				try {
					sock.close();
				}
				catch(IOException e) {
					e.printStackTrace();
				}							
			}
		}
	}
	
	/**
	 * Prende la risposta del server
	 * 
	 * @param line Stringa di richiesta
	 * @param file File richiesto
	 * @return Risposta dal server (se c'era un file compresso)
	 * @throws NetworkException Eccezioni di rete
	 */
	private boolean chkAns(String line, String file) throws NetworkException {
		// Any header starting with "5" is an error. Anything except exactly "GZIP" is read as an
		// uncompressed body.
		if (line != null) {
			if (line.startsWith("5")) {
				throw new NetworkException(ExceptionType.ERROR, Messages.getString("error.network.filenotfound") + " " + file, null);
			}
			return line.equals("GZIP");
		}
		throw new NetworkException(ExceptionType.ERROR, Messages.getString("error.network.server"), null);
	}
}
