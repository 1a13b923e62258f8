/*
 * Fetches query listings and query texts from a remote server over plain text sockets, opening one
 * connection per call. getQueryList sends "list", reads the reply up to a line ending in %EOBUF,
 * and turns it into IDBNetQuery entries that carry the host address. getQueryContent uses an
 * entry's host, directory and name to send "get", then stores the returned text in that entry.
 * Both calls end the session by sending "quit".
 */
package com.pelladex.query.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Vector;

public class IDBQueryNetClient {
	
	public IDBQueryNetClient(int ipPort) {
		super();
	}
	
	public Vector<IDBNetQuery> getQueryList(InetSocketAddress hostAdr) throws Exception{
		Vector<IDBNetQuery> query = new Vector<IDBNetQuery>();	
		StringBuffer sb = new StringBuffer();	
		String allQuery = null;
		Socket socket = new Socket();
			socket.connect(hostAdr);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			out.write("list"+"\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));			String line = null;
			while ((line =in.readLine())!=null) {
				sb.append(line);
				// Lines are joined without separators, but each entry begins with '%', so the
				// token boundaries are kept.
				if(line.endsWith("%EOBUF")){
					break;
				}
			}
			int i = 0;
			int j = 0;
			allQuery =		sb.toString();
			IDBNetQuery netQuery = null;
			// Each token is '%', a five-character tag and a value running up to the next '%'; for
			// example "%path:/a/%name:q%modi:7%EOBUF" gives dir "/a/", name "q" and dateMod 7.
			while (true) {				
				j = allQuery.indexOf("%",i);
				String trans = allQuery.substring(j+1,j+6);
				if(trans.equals("EOBUF")){
					break; 
				}	
				i= allQuery.indexOf("%",j+1);
				String trans1 = allQuery.substring(j+6,i);
				if(trans.equals("path:")){
					netQuery = new IDBNetQuery();
					netQuery.setHostAdr(hostAdr);
					netQuery.setDirName(trans1);
					query.add(netQuery);
					}
				else if(trans.equals("name:")){
					netQuery.setQueryName(trans1);
				}
				else if(trans.equals("modi:")){
					netQuery.setDateMod(new Long(trans1));
				}
			}
			out.write("quit"+"\n");
			out.flush();
			in.close();	
			out.close();
			socket.close();
		return query;
	}
	
	public void getQueryContent(IDBNetQuery query) throws Exception{
		StringBuffer sb = new StringBuffer();
		Socket socket = new Socket();
			socket.connect(query.getHostAdr());
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
			out.write("get"+query.getDirName()+query.getQueryName()+"\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));			String line = null;
			while ((line =in.readLine())!=null) {
				// a refused request is answered by its error line alone
				if(sb.length()==0 && line.startsWith("BAD REQUEST")){
					socket.close();
					throw new Exception(line);
				}
				// A line ending in '%' marks the end of the file and is not stored.
				if(line.endsWith("%")){
					break;
				}
				sb.append(line+"\n");
			}		
			query.setQueryContent(sb);
			out.write("quit"+"\n");
			out.flush();
			in.close();	
			out.close();
			socket.close();
	}
}
