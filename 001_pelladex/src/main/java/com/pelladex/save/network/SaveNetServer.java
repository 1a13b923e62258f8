package com.pelladex.save.network;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CommandCall;
import com.pelladex.save.events.SaveEvent;
import com.pelladex.save.interfaces.SaveManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Server dei save: resta in ascolto sulla porta del SaveManager; per ogni connessione esegue sul
 * sistema iSeries il comando di preprocesso, conserva nel path dei save i dati ricevuti, esegue il
 * comando di postprocesso ed elimina i save piu' vecchi del numero di giorni indicato. Ogni passo
 * e' notificato al SaveManager come SaveEvent.
 */
public class SaveNetServer extends Thread {

	private SaveManager saveManager = null;
	private int saveDays = 0; // n. giorni di conservazione dei save
	private String savePath = null; // path ove conservare i save
	private String startCmd = null; // comando di preprocesso
	private String endCmd = null; // comando di postprocesso

	public SaveNetServer(SaveManager saveManager, int saveDays, String savePath, String startCmd, String endCmd) {
		this.saveManager = saveManager;
		this.saveDays = saveDays;
		this.savePath = savePath;
		this.startCmd = startCmd;
		this.endCmd = endCmd;
	}

	public void run() {
		// After any error the socket is reopened a minute later. An interrupt during that wait
		// ends the thread.
		while (true) {
			ServerSocket listeningSocket = null;
			try {
				// in ascolto sulla porta del server dei save
				listeningSocket = new ServerSocket(saveManager.getServerPort());
				while (true) {
					Socket saveSocket = listeningSocket.accept();
					// Saves are served one at a time on this thread; further connections wait.
					serveSave(saveSocket);
				}
			} catch (Exception e) {
				sendEvent("Errore server save: " + e.toString());
			} finally {
				if (listeningSocket != null) {
					try {
						listeningSocket.close();
					} catch (Exception e) {
					}
				}
			}
			try {
				// riprova ogni minuto
				sleep(60 * 1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Gestisce un save: preprocesso, ricezione dei dati, postprocesso e pulizia.
	 */
	private void serveSave(Socket saveSocket) {
		String host = saveSocket.getInetAddress().getHostAddress();
		sendEvent("Inizio save da " + host);
		// Preprocessing runs before reception, and postprocessing runs even if reception fails.
		runCommand(startCmd);
		try {
			File dir = new File(savePath);
			dir.mkdirs();
			// The name is yyyyMMdd_HHmmss_<host>.sav. Two saves from the same host in the same
			// second get the same name, and the second replaces the first.
			File saveFile = new File(dir, new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_" + host + ".sav");
			long size = 0;
			InputStream in = saveSocket.getInputStream();
			OutputStream out = new FileOutputStream(saveFile);
			try {
				byte[] buffer = new byte[8192];
				int len;
				// Reads until the sender closes its side of the connection.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					size += len;
				}
			} finally {
				out.close();
				saveSocket.close();
			}
			sendEvent("Save conservato in " + saveFile.getPath() + " (" + size + " byte)");
		} catch (Exception e) {
			sendEvent("Errore in ricezione save: " + e.toString());
		} finally {
			try {
				// Closes again in case the stream could not be opened. Closing an already closed
				// socket has no effect.
				saveSocket.close();
			} catch (Exception e) {
			}
		}
		runCommand(endCmd);
		deleteOldSaves();
		sendEvent("Fine save da " + host);
	}

	/**
	 * Esegue un comando sul sistema iSeries e notifica l'esito e i messaggi ricevuti.
	 */
	private void runCommand(String command) {
		if (command == null || command.trim().isEmpty())
			return;
		AS400 as400 = null;
		try {
			// A new connection for each command, released in the finally block.
			as400 = new AS400(saveManager.getAs400Adr(), saveManager.getAS400User(), saveManager.getAS400Pwd());
			CommandCall commandCall = new CommandCall(as400);
			boolean done = commandCall.run(command);
			AS400Message[] messages = commandCall.getMessageList();
			for (int i = 0; i < messages.length; i++)
				sendEvent(messages[i].getID() + " " + messages[i].getText());
			sendEvent("Comando " + command + (done ? " eseguito" : " non eseguito"));
		} catch (Exception e) {
			sendEvent("Errore comando " + command + ": " + e.toString());
		} finally {
			if (as400 != null)
				as400.disconnectAllServices();
		}
	}

	/**
	 * Elimina dal path dei save i file piu' vecchi del numero di giorni di conservazione.
	 */
	private void deleteOldSaves() {
		File[] files = new File(savePath).listFiles();
		if (files == null)
			return;
		// 24L keeps the product in long. For example, 7 days is 604,800,000 ms. Every regular file
		// in the folder is considered, not only .sav files, and with 0 days all of them are older
		// than the limit.
		long limit = System.currentTimeMillis() - saveDays * 24L * 60 * 60 * 1000;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].lastModified() < limit && files[i].delete())
				sendEvent("Eliminato save " + files[i].getName());
		}
	}

	private void sendEvent(String text) {
		saveManager.saveEvent(new SaveEvent(text));
	}
}
