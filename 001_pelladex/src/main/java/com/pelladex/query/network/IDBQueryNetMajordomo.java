package com.pelladex.query.network;

import com.pelladex.query.business.IDBQuery;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * Thread che gestisce la connessione in rete per le dial.
 */
public class IDBQueryNetMajordomo extends Thread{
	IDBQuery query = null;
	Socket socket = null;
	/**
	 * Costruttore dal parametro per l'interrogazione e per la connessione.
	 * @param query dial
	 * @param socket connessione
	 */
	public IDBQueryNetMajordomo(IDBQuery query, Socket socket){
		this.query = query;
		this.socket = socket;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override public void run() {
		super.run();
		try {
			work();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * E' il thread vero e proprio, cioè gestisce le richieste.
	 * @throws IOException
	 */
	private void work() throws IOException{
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
		String request = null;
			while ((request=in.readLine())!=null) {
				if(request.trim().startsWith("quit")){
					out.write("See you\n");
					out.flush();	
					break;
				}
				else if(request.trim().startsWith("list")){
					putListOverNetwork(in, out);
				}
				else if(request.trim().startsWith("get")){
					try {
						putFileOverNetwork(in, out, request.trim().substring(3));
					} catch (Exception e) {
						out.write("BAD REQUEST:"+e.toString()+"\n");
						out.flush();
						continue;
					}
				}
				else{
					out.write("BAD REQUEST");
					out.flush();
				}
			}
			out.close();
			in.close();
			if(!socket.isClosed())
					socket.close();
	}
	
	/**
	 * Mandatario della richiesta: scrive sulla rete il file della dial richiesta.
	 * @param in buffer in ingresso
	 * @param out buffer in uscita
	 * @param fileName filename da spersistare
	 * @throws IOException
	 */
	private void putFileOverNetwork(BufferedReader in, PrintWriter out, String fileName) throws IOException{
		String filePath = query.getQueryBasePath().trim()+fileName;
		// il file richiesto deve trovarsi sotto la cartella base
		String baseCanonical = new File(query.getQueryBasePath().trim()).getCanonicalPath();
		String basePrefix = baseCanonical.endsWith(File.separator) ? baseCanonical : baseCanonical+File.separator;
		if(!new File(filePath).getCanonicalPath().startsWith(basePrefix))
			throw new IOException("Access denied: "+fileName);
		// e fuori dalle cartelle private, che la lista non mostra
		for(File dirF = new File(filePath).getCanonicalFile().getParentFile(); dirF.getPath().startsWith(basePrefix); dirF = dirF.getParentFile())
			if(dirF.getPath().endsWith("private"))
				throw new IOException("Access denied: "+fileName);
		BufferedReader br = new BufferedReader (new FileReader (filePath));
		while(true){
			String line = br.readLine();
			if(line==null) break;
			out.write(line+"\n");
		}
		out.write("%"+"\n");
		out.flush();
		br.close();
	}
	/**
	 * Mandatario della richiesta: scrive sulla rete la lista delle dial.
	 * @param in
	 * @param out
	 * @throws IOException
	 */
	private void putListOverNetwork(BufferedReader in, PrintWriter out) throws IOException{
		Vector<File> dir = new Vector<File>();
		String basePath = query.getQueryBasePath();
		File list = new File(basePath);
		if(!list.exists()) return;
		if(!list.isDirectory()) return;
		dir.add(list);
		while (dir.size()>0) {
			list = dir.elementAt(0);
			String[] filesL = list.list();
			String tp = list.getPath();
			String dirpath = File.separator;
			if(basePath.length()<tp.length())
				dirpath = tp.substring(basePath.length())+File.separator;
			dir.remove(0);
			for (int i = 0; i < filesL.length; i++) {
				File f = new File(tp+File.separator+filesL[i]);
				if(f.isDirectory()){
					if(f.getPath().endsWith("private")){
						//scarta
					}
					else				
						dir.add(f);
					}
				if(f.isFile()){
					out.write("%path:"+dirpath);
					out.write("%name:"+f.getName());
					out.write("%modi:"+(new Long(f.lastModified())).toString()+"\n");
				}
			}
		}
		out.write("%EOBUF"+"\n");
		out.flush();	
		}
	
}
