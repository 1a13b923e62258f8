package com.pelladex.print.network;

import com.pelladex.print.exceptions.FtpSpoolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class PrintFtpServer {
	private String host = null;
	private String user = null;
	private String password = null;
	private String remoteDir = null;

	// Costruttore
	public PrintFtpServer(String inConnectionString)
			throws FtpSpoolException {
		parseConnectionString(inConnectionString);
	}

	private void parseConnectionString(String inConnectionString)
			throws FtpSpoolException {
		int pos = 6;
		host = null;
		user = null;
		password = null;
		remoteDir = null;
		if (inConnectionString == null
				|| !inConnectionString.toLowerCase().startsWith("ftp://"))
			throw new FtpSpoolException("Stringa di connessione con server FTP errata");

		try {
			// Separo i dati utente dall'host (se presenti)
			pos = inConnectionString.indexOf("@");
			String temp = null;
			String userPass = null;
			if (pos != -1) {
				temp = inConnectionString.substring(pos + 1);
				userPass = inConnectionString.substring(6, pos);
			} else
				temp = inConnectionString.substring(6);
			// Separo la directory
			pos = temp.indexOf("/");
			// A slash at index 0 is not taken as a separator, so the whole rest becomes the host.
			if (pos > 0) {
				host = temp.substring(0, pos);
				// The remote directory keeps its leading slash, which makeDirectories expects.
				remoteDir = temp.substring(pos);
			} else
				host = temp;
			// Se non ho i dati utente esco
			if (userPass == null)
				return;
			// Separo utente e password
			pos = userPass.indexOf(":");
			// Without ':' the whole part is the user and the password stays null.
			if (pos > 0) {
				user = userPass.substring(0, pos);
				password = userPass.substring(pos + 1);
			} else
				user = userPass;
		} catch (Exception e) {
			throw new FtpSpoolException("Stringa di connessione con server FTP errata");
		}
	}

	public void sendFiles(File[] inFiles) {
		java.io.FileInputStream in = null;
		FTPClient ftpClient = null;
		// Up to three attempts. Each one uses a fresh client and resends every file from the
		// first. Only the failure of the third attempt is thrown.
		for (int i = 0; i < 3; i++) {
			try {
				ftpClient = new FTPClient();
				// Both timeouts are 600000 ms, ten minutes.
				ftpClient.setDataTimeout(600000);
				ftpClient.setDefaultTimeout(600000);
				ftpClient.connect(host);
				if (!FTPReply.isPositiveCompletion(ftpClient
						.getReplyCode())) {
					ftpClient.disconnect();
					throw new FtpSpoolException("Errore sulla connessione FTP");
				}
				// Login con l'utente indicato
				if (!ftpClient.login(user, password)) {
					throw new FtpSpoolException("Errore sulla connessione FTP");
				}
				// Tipo di trasferimento: binario
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				// Directory remota
				if (remoteDir != null) {
					//controllo le directory e se non ci sono le creo
					this.makeDirectories(ftpClient);
					ftpClient.changeWorkingDirectory(remoteDir);
				}
				// Spedisco i files uno ad uno
				for (int j = 0; j < inFiles.length; j++) {
					in = new FileInputStream(inFiles[j]);
					// Spedisco tutto il file
					boolean stored = ftpClient.storeFile(inFiles[j].getName(), in);
					// Chiudo lo stream di ingresso
					in.close();
					if (!stored)
						throw new FtpSpoolException("Errore nell'invio del file " + inFiles[j].getName());
				}

				// Success skips the remaining attempts.
				break;
			} catch (Exception ex) {
				// Se è l'ultimo tentativo, sollevo l'eccezione
				if (i == 2) 
					throw sneakyThrow(new FtpSpoolException(ex.toString()));
			}
		}
		// Chiudo la connessione FTP
		try {
			// Errors while closing are ignored, because the files are already stored.
			ftpClient.logout();
		} catch (IOException ex) {
		}
		try {
			if (ftpClient.isConnected()) {
				ftpClient.disconnect();
			}
		} catch (IOException ex) {
		}
	}

	private void makeDirectories(FTPClient ftp) throws IOException {
		//estraggo le directory
		int index = 1;
		int slashPos;
		// The search starts at index 1 to skip the leading slash. For "/a/b/c" this creates "/a"
		// and "/a/b" here, and "/a/b/c" below.
		while ((slashPos = remoteDir.indexOf("/", index)) != -1){
			ftp.makeDirectory(remoteDir.substring(0,slashPos));
			index = slashPos + 1;
		}
		// With a trailing slash, as in "/a/b/", the index reaches the length and nothing more is
		// created.
		if(index < remoteDir.length()){
			ftp.makeDirectory(remoteDir);			
		}
	}

	// solleva l'eccezione senza doverla dichiarare
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so a checked exception leaves without a throws clause. The return
		// type lets callers write "throw".
		throw (T) thrown;
	}
}
