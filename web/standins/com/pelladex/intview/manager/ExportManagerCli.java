/*
 * Web build stand-in, not the desktop class: ExportManagerCli (001) prints with the desktop SWT
 * Printer, which RAP lacks. ExportManager creates it only when IntViewEnviroment.CLIENT_TYPE is
 * CLIENT, which the web client never sets; there ExportManagerWeb does the exports.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.widgets.Shell;

public class ExportManagerCli extends ExportManagerAbs {

	public ExportManagerCli(Shell shell) {
		super(shell);
		throw new UnsupportedOperationException("desktop client only");
	}

	protected boolean printMe(VideoRecord videoRecord, Object[] additional) { return false; }

	protected boolean excelMe(VideoRecord videoRecord, Object[] additional) { return false; }

	protected boolean copyMe(VideoRecord videoRecord, Object[] additional) { return false; }

	protected boolean dbExcelMe(VideoRecord videoRecord, Object[] additional) { return false; }

	public void close() { }
}
