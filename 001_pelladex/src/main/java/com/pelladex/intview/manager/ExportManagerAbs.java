package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.exports.DefaultsHandler;
import com.pelladex.intview.exports.ExportHandler;
import com.pelladex.intview.exports.ExportToken;
import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Handles export actions (abstract base class).
 * 
 *
 */
public abstract class ExportManagerAbs {

	protected Shell shell = null;
	
	/**
	 * Instantiates a new instance.
	 * 
	 * @param shell The window shell where the exporting action is performed.
	 */
	public ExportManagerAbs(Shell shell){
		this.shell = shell;
	}
	
	/** 
	 * Export record values.
	 * 
	 * @param videoRecord Not <code>null</code>.
	 * @param type Not <code>null</code>.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExportHandler#export()
	 */
	public boolean exportRequest(VideoRecord videoRecord, ExportType type, Object[] additional){
		// A null type throws here, because a switch on an enum dereferences its value. Any type
		// without a case returns false without doing anything.
		switch (type) {
		case PRINTER:
			return printMe(videoRecord, additional);
		case COPY:
			return copyMe(videoRecord, additional);
		case EXCEL:
			return excelMe(videoRecord, additional);
		case DBEXCEL:
			return dbExcelMe(videoRecord, additional);
		case DEFAULTS:
			return saveMe(videoRecord, additional);
		default:
			return false;
		}
	}
	
	/**
	 * Triggers the save action.
	 * 
	 * @param videoRecord The record.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.DefaultsHandler#export()
	 */
	protected boolean saveMe(VideoRecord videoRecord, Object[] additional){
        // Saving defaults needs the user's confirmation; anything other than OK cancels and
        // returns false. The same logic serves both environments.
        final MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
        dialog.setText(Messages.getString("text.manager.saveconf")); //$NON-NLS-1$
        dialog.setMessage(Messages.getString("message.manager.savevals")); //$NON-NLS-1$
        if(dialog.open() != SWT.OK)
			return false;
		final ExportHandler handler = new DefaultsHandler();
		final ExportToken et = new ExportToken();
		// The handler receives the caller's extra data unchanged, together with the record.
		et.setObject(additional);
		et.setRecord(videoRecord);
		handler.setToken(et);
		return handler.export();
	}
	
	/**
	 * Triggers the print action.
	 * 
	 * @param videoRecord The record.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.PrinterHandlerCli#export()
	 */
	protected abstract boolean printMe(VideoRecord videoRecord, Object[] additional);
	
	/**
	 * Triggers the Excel action (File).
	 * 
	 * @param videoRecord The record.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExcelHandlerFile#export()
	 */
	protected abstract boolean excelMe(VideoRecord videoRecord, Object[] additional);
	
	/**
	 * Triggers the copy action.
	 * 
	 * @param videoRecord The record.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.CopyHandlerCli#export()
	 */
	protected abstract boolean copyMe(VideoRecord videoRecord, Object[] additional);
	
	/**
	 * Triggers the Excel action (DB).
	 * 
	 * @param videoRecord The record.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExcelHandlerDB#export()
	 */
	protected abstract boolean dbExcelMe(VideoRecord videoRecord, Object[] additional);
	
	/**
	 * Closes any current activity (if required).
	 */
	public abstract void close();

}
