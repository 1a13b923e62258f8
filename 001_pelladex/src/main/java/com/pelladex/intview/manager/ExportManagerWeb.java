package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exports.ExcelHandlerFile;
import com.pelladex.intview.exports.ExportHandlerWeb;
import com.pelladex.intview.exports.ExportToken;
import com.pelladex.intview.exports.PrinterHandlerWeb;
import com.pelladex.intview.video.VideoRecord;
import com.pelladex.intview.websupport.ExportDialog;

import lombok.SneakyThrows;

import org.eclipse.swt.widgets.Shell;

/**
 * Handles export actions (Web implementation).
 * 
 *
 */
public class ExportManagerWeb extends ExportManagerAbs{
	
	/**
	 * Instantiates a new instance.
	 * 
	 * @param shellWeb The window shell (Web) where the exporting action is performed.
	 */
	public ExportManagerWeb(Shell shellWeb){
		super(shellWeb);
	}
	
	/**
	 * Triggers the print action (Web).
	 * 
	 * @param videoRecord Not null.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.PrinterHandlerWeb#export()
	 * @see com.pelladex.intview.manager.ExportManagerAbs#printMe(VideoRecord, Object...)
	 */
	@SneakyThrows
	protected boolean printMe(VideoRecord videoRecord, Object[] additional){
		try {
			final ExportHandlerWeb handler = new PrinterHandlerWeb();
			final ExportToken et = new ExportToken();
			et.setRecord(videoRecord);
			handler.setToken(et);
			showExportDialog(handler);
			return true;
		} catch (Exception e) {
			// IntView exceptions propagate unchanged
			if (e instanceof IntViewException)
				throw e;
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.print"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Shows the Export dialog.
	 * 
	 * @param handler The implementation handler.
	 */
	private void showExportDialog(final ExportHandlerWeb handler) {
		final ExportDialog export = new ExportDialog(shell);
		export.openExportDialog(handler);
	}
	
	/**
	 * This implementation is null.
	 * 
	 * @see com.pelladex.intview.manager.ExportManagerAbs#close()
	 */
	public void close() {
		
	}
	
	/**
	 * Triggers the Excel action (File) (Web).
	 * 
	 * @param videoRecord Not null.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExcelHandlerFile#export()
	 * @see com.pelladex.intview.manager.ExportManagerAbs#excelMe(VideoRecord, Object...)
	 */
	protected boolean excelMe(VideoRecord videoRecord, Object[] additional){
		return exportToExcel(videoRecord, additional, false);
	}
	
	/**
	 * Triggers the Excel action (DB).
	 * 
	 * @param videoRecord Not null.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExcelHandlerFile#export()
	 */
	protected boolean dbExcelMe(VideoRecord videoRecord, Object[] additional){
		// On the Web a database export goes through the same file export, so it also requires a
		// SUBFILE_CONTROL record.
		return exportToExcel(videoRecord, additional, false);
	}
	
	/**
	 * Triggers the Excel action (File) (Web); only SUBFILE CONTROL records are exported.
	 * 
	 * @param videoRecord Not null.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @param database Not used by this implementation.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExcelHandlerFile#export()
	 */
	@SneakyThrows
	private boolean exportToExcel(VideoRecord videoRecord,
			Object[] additional, boolean database){
		// This check runs outside the try block, so the warning is thrown directly instead of
		// going through the catch clauses below.
		if(videoRecord.getRecordType() != VideoRecordType.SUBFILE_CONTROL)
			throw new ExportException(ExceptionType.WARNING, Messages.getString("error.manager.exportformat"), null); //$NON-NLS-1$
		try {
			final ExportHandlerWeb handler = new ExcelHandlerFile();
			final ExportToken et = new ExportToken();
			et.setRecord(videoRecord);
			et.setObject(additional);
			handler.setToken(et);
			showExportDialog(handler);
			return true;
		} catch (Exception e) {
			// IntView exceptions propagate unchanged
			if (e instanceof IntViewException)
				throw e;
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.export"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Not <code>implemented</code>.
	 * @see com.pelladex.intview.manager.ExportManagerAbs#copyMe(VideoRecord, Object...)
	 */
	protected boolean copyMe(VideoRecord videoRecord, Object[] additional){
		// Copying is not supported on the Web, so it always returns false.
		return false;
	}
	
}
