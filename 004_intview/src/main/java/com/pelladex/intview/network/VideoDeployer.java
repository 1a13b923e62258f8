package com.pelladex.intview.network;

import com.pelladex.intview.events.NetworkEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Thread per la gestione dell'evento di accesso ad un video
 *
 */
public class VideoDeployer extends Thread {

	/**
	 * Package-private, while the other fields are private. It is closed at the end of work().
	 */
	Socket socket = null;
	private String repository = null;
	private String recursiveSrv = null;
	private boolean isZip = false;
	private VideoNetworkServer server = null;
	private VideoNetworkClientWrk worker = null;
	
	/**
	 * Costruttore base
	 * 
	 * @param repository Path del repository
	 * @param socket Socket in attesa di richiesta
	 * @param isZip Video compressi?
	 * @param recursiveSrv Server ricorsivo (dove ricercare i video non trovati localmente)
	 * @param server Server principale (instanza)
	 */
	public VideoDeployer(String repository, Socket socket, boolean isZip, String recursiveSrv, VideoNetworkServer server) {
		this.repository = repository;
		this.isZip = isZip;
		this.socket = socket;
		this.server = server;
		this.recursiveSrv = recursiveSrv;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		super.run();
		try {
			work();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Esegue il lavoro per il servizio
	 * 
	 * @throws Exception Eccezioni di qualsiasi tipo
	 */
	// Interpreta il comando: File:Library:Versione\n <- OBBLIGATORIO A CAPO IN ESO
	private void work() throws Exception {
		// Protocol: one request line "file[:lib[:version]]" ending in a newline. Without the
		// newline, readLine blocks until the peer closes.
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
		try {
		String request = null;
		if ((request = in.readLine()) != null) {
			// Chiede il file
			String[] parts = request.split(":");
			File file = null;
			boolean first = true;
			boolean gzip = false;
			boolean recursiveFind = false;
			// First pass resolves the path locally. If the file is missing and a recursive server
			// is set, it fetches once and retries. The retry drops the version suffix, because the
			// fetched file is saved under parts[0] only.
			do {
				if (parts.length > 2 && !recursiveFind) {
					file = new File(repository + File.separator + parts[1] + File.separator + parts[0].trim() + "." + parts[2]);
				}
				else if (parts.length > 1) {
					file = new File(repository + File.separator + parts[1] + File.separator + parts[0]);
				}
				else {
					file = new File(repository + File.separator + request);
				}
				if (!file.exists()) {
					// Se non esiste il file vede se esiste come compresso
					File gzFile = new File(file.getCanonicalPath() + ".gz");
					if (gzFile.exists()) {
						gzip = true;
						file = gzFile;
					}
				}
				// Caps the search at one recursive fetch, because first is cleared before the only
				// retry.
				if (file.exists() || recursiveSrv == null || !first) {
					break;
				}
				first = false;
			}
			// Lancia (una tantum) la ricerca ricorsiva
			while (recursiveFind = recursiveSearch(file, parts));
			// Serve solo file contenuti nel repository
			boolean inRepository = file.getCanonicalFile().toPath().startsWith(new File(repository).getCanonicalFile().toPath());
			if (!inRepository || !file.exists()) {
				// A reply starting with "5" tells the client the file is missing, and no body
				// follows.
				out.write("500 File inesistente\n");
				out.flush();
				String msg = "ERR Data: " + (new Date()).toString() + " Client: " + socket.getInetAddress().getHostAddress() + " File inesistente: " +request;
				System.out.println(msg);
				server.fireNetworkEvent(new NetworkEvent("Richiesta video", msg));
			}
			else {
				OutputStream output = null;
				if (isZip) {
					// The header line tells the client whether the body is gzip-compressed. It
					// must be flushed before the raw stream is written.
					out.write("GZIP\n");
					out.flush();
					output = new GZIPOutputStream(socket.getOutputStream());
				}
				else {
					out.write("FLAT\n");
					out.flush();
					output = socket.getOutputStream();
				}
				InputStream input = new FileInputStream(file);
				try {
				// Sul tipo di richiesta il file potrebbe essere in locale compresso
				if (gzip) {
					input = new GZIPInputStream(input);
				}
				int bytesRead = 0;
				byte[] buffer = new byte[1024];
				while ((bytesRead = input.read(buffer)) != -1) {
					output.write(buffer, 0, bytesRead);
				}
				// finish() writes the gzip trailer. Without it, the client's GZIPInputStream fails
				// at end of stream.
				if (output instanceof GZIPOutputStream) {
					((GZIPOutputStream) output).finish();
				}
				output.flush();
				// Attesa tra la flush e la chiusura degli stream
				sleep(1000);
				}
				finally {
				try {
					input.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				}
				try {
					output.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				String msg = "OK Data: " + (new Date()).toString() + " Client: " + socket.getInetAddress().getHostAddress() + " Richiesto file: " + request;
				System.out.println(msg);
				server.fireNetworkEvent(new NetworkEvent("Richiesta video", msg));
			}
		}
		}
		finally {
		try {
			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		try {
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Closing the streams usually closes the socket already. This check only covers the case
		// where it is still open.
		if (socket != null && !socket.isClosed()) {
			try {
				socket.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}		
		}
		}
	}
	
	/**
	 * Opera la ricerca ricorsiva (richiedendo il video ad un altro server) 
	 * 
	 * @param file File ricercato
	 * @param parts Parti del nome del file da ricercare
	 * @return <b>true</b> se ha trovato il video, altrimenti <b>false</b> 
	 */
	private boolean recursiveSearch(File file, String[] parts) {
		// Created lazily, and only when a recursive search is actually attempted.
		if (worker == null) {
			worker = new  VideoNetworkClientWrk();
		}
		try {
			File dir = null;
			if (parts.length > 1) {
				dir = new File(repository + File.separator + parts[1]);
			}
			else {
				dir = new File(repository);
			}
			// parts[1] comes from the client, so the directory must stay inside the repository
			// before mkdirs.
			if (!isInRepository(dir)) {
				throw new IOException("Percorso esterno al repository: " + dir.getPath());
			}
			if (!dir.exists()) {
				dir.mkdirs();
			}
			URL dirUrl = dir.toURI().toURL();
			// parts[0] is resolved against the directory URL the same way the worker saves it, so
			// the saved file stays inside the repository.
			if (!isInRepository(new File(new URL(dirUrl, parts[0]).toURI()))) {
				throw new IOException("Percorso esterno al repository: " + parts[0]);
			}
			worker.getVideo(parts[0], parts.length > 1 ? parts[1] : null, parts.length > 2 ? parts[2] : null, recursiveSrv, server.getPort(), dirUrl);
		}
		catch (Exception e) {
			String msg = "ERR Data: " + (new Date()).toString() + " Client: " + socket.getInetAddress().getHostAddress() + " Ricerca ricorsiva file: " + e.toString();
			System.out.println(msg);
			server.fireNetworkEvent(new NetworkEvent("Richiesta video ricorsiva", msg));
			return false;
		}
		String msg = "INFO Data: " + (new Date()).toString() + " Client: " + socket.getInetAddress().getHostAddress() + " Ricerca ricorsiva file: " + file.getName();
		System.out.println(msg);
		server.fireNetworkEvent(new NetworkEvent("Richiesta video ricorsiva", msg));
		return true;
	}

	private boolean isInRepository(File f) throws IOException {
		return f.getCanonicalFile().toPath().startsWith(new File(repository).getCanonicalFile().toPath());
	}
}
