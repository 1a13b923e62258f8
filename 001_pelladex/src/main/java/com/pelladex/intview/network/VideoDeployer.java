/*
 * Serves one file request for each accepted socket, on its own thread. It reads a single line,
 * splits it on colons and resolves a file beneath the repository directory. If that file is
 * missing and a recursive server is set, it asks a VideoNetworkClientWrk to fetch the file into
 * the folder, then resolves the path once more. The reply is either an error line, or a GZIP or
 * FLAT header line followed by the file bytes. The outcome is fired to the server as a
 * NetworkEvent, and the socket is then closed.
 */
package com.pelladex.intview.network;

import com.pelladex.intview.events.NetworkEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

public class VideoDeployer extends Thread {

	Socket socket = null;

	private String repository = null;
	
	/**
	 * Value handed to the worker when a requested file is absent; null disables the recursive
	 * lookup.
	 */
	private String recursiveSrv=null;

	private boolean isZip = false;
	
    private VideoNetworkServer server=null;
    
    /**
     * Created on the first recursive search and reused after that.
     */
    private VideoNetworkClientWrk worker=null;

	public VideoDeployer(String repository, Socket socket, boolean isZip,String recursiveSrv,VideoNetworkServer server) {

		this.repository = repository;

		this.isZip = isZip;

		this.socket = socket;
		
		this.server=server;
		
		this.recursiveSrv=recursiveSrv;
	}

	@Override
	public void run() {
		super.run();

		try {

			work();

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void work() throws Exception {

		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));

		String request = null;

		// Only one request line is handled per connection; if the client closes without sending
		// one, nothing is written and the streams are just closed.
		if ((request = in.readLine()) != null) {
			
			// Request forms: name:folder:ext gives repository/folder/name.ext with the name
			// trimmed, and name:folder gives repository/folder/name. A line with no colon is a
			// path relative to the repository. Example: "clip:cam1:mp4" gives
			// repository/cam1/clip.mp4.
			String[] s=request.split(":");

			File fl = null;
			
			boolean first=true;
			
			boolean recursiveFind=false;

			// Runs at most twice. The second pass happens only when the file is absent, a
			// recursive server is set and the path lies inside the repository. Because first is
			// then false, the second pass always breaks.
			while (true) {

				// After a successful fetch, the second pass skips the extension form, so a
				// three-part request is looked up as repository/folder/name.
				if (s.length>2 && !recursiveFind) {

					fl = new File(repository + File.separator + s[1] + File.separator + s[0].trim() + "." + s[2]);

				} else if (s.length>1){

					fl = new File(repository + File.separator + s[1] + File.separator + s[0]);
					
				}else {
					
					fl = new File(repository + File.separator + request);
					
				}
				
				if ((!fl.exists()) && recursiveSrv != null && first && isInRepository(fl)){
					
					first=false;
					
					recursiveFind=this.recursiveSearch(fl, s);
					
				}else {
					
					break;
				}
			}
			
		

			// Containment is checked again here, so a path that resolves outside the repository
			// gets the same 500 reply as a missing file.
			if (!fl.exists() || !isInRepository(fl)) {

				out.write("500 File inesistente\n");
				out.flush();
				
				String msg= "ERR Data: " + new Date().toString() + " Client: " + socket.getInetAddress().getHostAddress() + " File inesistente: " + request;
				
				System.out.println(msg);
				
				this.server.fireNetworkEvent(new NetworkEvent("Richiesta video",msg));
				

			} else {
				
				OutputStream os = null;

				// The header line is flushed through the writer before raw bytes go straight onto
				// the socket stream, so the client reads the mode line before the body.
				if (this.isZip) {

					out.write("GZIP\n");
					out.flush();

					 os = new GZIPOutputStream(socket.getOutputStream());

				} else {

					out.write("FLAT\n");
					out.flush();

					 os = socket.getOutputStream();
				}

				FileInputStream fis = new FileInputStream(fl);

				int bl = 0;

				byte[] b = new byte[1024];

				while ((bl = fis.read(b)) != -1) {

					os.write(b, 0, bl);
				}

				// finish writes the gzip trailer; without it the client would receive an
				// incomplete gzip stream.
				if (os instanceof GZIPOutputStream) {
					
					((GZIPOutputStream) os).finish();
						
				}
				
				os.flush();
				
				// Fixed one-second pause after the flush, before the streams are closed.
				Thread.sleep(1000);

				try {

					fis.close();

				} catch (Exception e) {

					e.printStackTrace();
				}

				try {

					os.close();

				} catch (Exception e) {

					e.printStackTrace();
				}

				String msg= "OK Data: " + new Date().toString() + " Client: " + socket.getInetAddress().getHostAddress() + " Richiesto file: " + request;
				
				System.out.println(msg);
				
				this.server.fireNetworkEvent(new NetworkEvent("Richiesta video",msg));

			}
		}

		try {

			in.close();

		} catch (Exception e) {

			e.printStackTrace();
		}

		try {

			out.close();

		} catch (Exception e) {

			e.printStackTrace();
		}

		// Closing a socket stream also closes the socket, so this branch acts only when the socket
		// is still open.
		if (socket != null && !socket.isClosed()) {

			try {

				socket.close();

			} catch (IOException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Asks the worker to fetch the missing file into repository/folder, creating that folder if
	 * needed. It passes the name, folder, extension, recursive server and this server's port.
	 * Returns true when getVideo returns without throwing. Any exception, including a folder
	 * outside the repository, is logged, fired as an event and gives false.
	 */
	private boolean recursiveSearch(File fl, String[] s) {

		if (this.worker==null) {
			
			this.worker= new VideoNetworkClientWrk();
			
		}
		
		try { 
			
			File f=null;
			
			if (s.length>1) {
				
				f=new File(repository + File.separator + s[1]);
				
			}else {
				
				f=new File(repository);
				
			}
			
			if (!isInRepository(f)) {
				
				throw new IOException("Percorso non valido: " + s[1]);
				
			}
			
			if (!f.exists()) {
				
				f.mkdirs();
				
			}

			worker.getVideo(s[0], s.length>1?s[1]:null, s.length>2?s[2]:null,this.recursiveSrv,this.server.getPort(), f.toURI().toURL());

		}catch(Exception e){
			
			String msg= "ERR Data: " + new Date().toString() + " Client: " + socket.getInetAddress().getHostAddress() + " Ricerca ricorsiva file: " + e.toString();
			
			System.out.println(msg);
			
			this.server.fireNetworkEvent(new NetworkEvent("Richiesta video ricorsiva",msg));
			
			return false;
			
		}
		
		String msg= "INFO Data: " + new Date().toString() + " Client: " + socket.getInetAddress().getHostAddress() + " Ricerca ricorsiva file: " + fl.getName();
		
		System.out.println(msg);
		
		this.server.fireNetworkEvent(new NetworkEvent("Richiesta video ricorsiva",msg));
		
		return true;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. The
	 * separator is appended to the base so that a sibling such as /data/repo2 does not match the
	 * base /data/repo. The base itself counts as inside.
	 */
	private boolean isInRepository(File file) throws IOException {

		String base = new File(repository + File.separator).getCanonicalPath();

		String path = file.getCanonicalPath();

		String prefix = base.endsWith(File.separator) ? base : base + File.separator;

		return path.equals(base) || path.startsWith(prefix);
	}

}
