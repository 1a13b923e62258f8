/*
 * Downloads the content behind a URL into a local file by copying it in 1024-byte chunks from the
 * remote stream to a file stream. Each failing stage (connecting, opening the file, copying) is
 * reported as an UpdaterException. The remote stream is kept in a field so that close() can shut
 * it from another thread while a copy is running.
 */
package com.pelladex.intviewupdater;

import com.pelladex.intviewupdater.exceptions.UpdaterException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class NetUpdater {
	BufferedInputStream bis = null;
	FileOutputStream fos = null;
	
	public boolean retrieveFile(URL remoteFile, File locFile) throws UpdaterException {
		// Conessione al file remoto
		try {
			bis = new BufferedInputStream(remoteFile.openStream());
		} catch (IOException e) {
			throw new UpdaterException("Errore durante il reperimento del file: "+remoteFile.getFile());
		}
		// Apertura del file locale
		try {
			fos = new FileOutputStream(locFile);
		} catch (FileNotFoundException e) {
			throw new UpdaterException("Errore durante la gestione del filefile: "+locFile.getAbsolutePath());
		}
		int i = 0;
		byte[] b = new byte[1024];

		try {
			// read returns -1 at end of stream, so any count that is not positive ends the loop.
			while( (i = bis.read(b)) > 0) {
				fos.write(b,0,i);
			}
		    bis.close();
		    fos.flush();
		    fos.close();
		} catch (Exception e) {
			throw new UpdaterException("Errore durante la lettura del file: "+remoteFile.getFile());
		} finally {
			if (bis != null)
				try {
					bis.close();
				} catch (Exception e) {}
			if (fos != null)
				try {
					fos.close();
				} catch (Exception e) {}
		}
		// Only reached when the copy succeeds; every failure throws instead of returning false.
		return true;
	}
	
	public boolean close() throws Exception {
		if (bis != null) bis.close();
		return true;
	}
}
