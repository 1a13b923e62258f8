/*
 * Copies an existing file to a location the user picks in a save dialog. The dialog is preset with
 * the file's name and, if the name contains a dot, a filter for its last extension. Cancelling
 * does nothing, and choosing the source file itself does nothing. Any other existing target is
 * deleted and replaced by a copy made through a 512-byte buffer. Any exception is shown in an
 * error dialog.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.IntViewErrorMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class CustImageSaver {

	private Shell shell = null;

	public CustImageSaver (final Shell shell) {
		
		this.shell = shell;
	}

	public void saveImg (final File file) {

		try {

			FileDialog fileChooser = new FileDialog(this.shell, SWT.SAVE);
			fileChooser.setOverwrite (true);
			// lastIndexOf uses the final dot, so "a.tar.gz" gives the filter "*.gz".
			int pos = file.getName().lastIndexOf(".");
			if ( pos >= 0 ) {
				fileChooser.setFilterExtensions(new String [] {"*" + file.getName().substring(pos)});
			}

			fileChooser.setFileName(file.getName());
			String newFilePath = fileChooser.open();

			if (newFilePath == null) {
				return;
			}
			
			File newFile = new File (newFilePath);

			if (newFile.exists()) {
				// Canonical paths catch different spellings of the same file, so the source is
				// never deleted before it is read.
				if (newFile.getCanonicalFile().equals(file.getCanonicalFile())) {
					return;
				}
				newFile.delete();
			}

			FileInputStream readStream = new FileInputStream(file);
			FileOutputStream writeStream = new FileOutputStream (newFile);
			int bytesRead;
			byte[] buffer = new byte[512];

			// read returns -1 at end of file, which stops the loop.
			while ((bytesRead = readStream.read(buffer)) > 0) {
				writeStream.write (buffer, 0, bytesRead);
			}

			readStream.close();
			writeStream.close();

		} catch (Exception e) {

			this.showError(e);

		}
	}

	private void showError(final Exception e) {
		
		IntViewErrorMessage errorMessage = new IntViewErrorMessage(this.shell);
    	errorMessage.open(e);
		
	}

}
