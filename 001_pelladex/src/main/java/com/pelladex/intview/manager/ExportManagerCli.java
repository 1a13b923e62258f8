package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoRecordType;
import com.pelladex.intview.exceptions.ExportException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exports.CopyHandlerCli;
import com.pelladex.intview.exports.ExcelHandlerDB;
import com.pelladex.intview.exports.ExcelHandlerFile;
import com.pelladex.intview.exports.ExportHandler;
import com.pelladex.intview.exports.ExportToken;
import com.pelladex.intview.exports.PrinterHandlerCli;
import com.pelladex.intview.video.VideoRecord;

import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

import lombok.SneakyThrows;

/**
 * Handles export actions (Client implementation).
 * 
 *
 */
public class ExportManagerCli extends ExportManagerAbs{
	
	/**
	 * Instantiates a new instance.
	 * 
	 * @param shell The window shell where the exporting action is performed.
	 */
	public ExportManagerCli(Shell shell){
		super(shell);
	}
	
	/**
	 * Triggers the print action.
	 * 
	 * @param videoRecord Not <code>null</code>.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.PrinterHandlerCli#export()
	 * @see com.pelladex.intview.manager.ExportManagerAbs#printMe(VideoRecord, Object...)
	 */
	@SneakyThrows
	protected boolean printMe(VideoRecord videoRecord, Object[] additional){
		try {
			final PrintDialog printDlg = 
				new PrintDialog(shell, SWT.NONE);
			PrinterData printerData = printDlg.open();
			// A null result means the user closed the print dialog, so the export is cancelled.
			if(printerData == null)
				return false;
			// When printing to a file the user picks a path. An existing file is deleted only
			// after the user agrees, and the printer writes its output to that path.
			if(printerData.printToFile) {
				FileDialog fd = new FileDialog(shell, SWT.SAVE);
				fd.setFilterExtensions(new String[] {"*.*"}); //$NON-NLS-1$
				final String path = fd.open();
				if(path == null)
					return false;
				final File file = new File(path);
				if(file.exists()){
		        	final MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
		        	dialog.setText(Messages.getString("text.manager.fileexists")); //$NON-NLS-1$
		        	dialog.setMessage(Messages.getString("message.manager.fileoverride")); //$NON-NLS-1$
		        	if(dialog.open() != SWT.OK)
						return false;
		        	file.delete();
				}
				printerData.fileName = path;
			}
			final ExportHandler handler = new PrinterHandlerCli();
			final ExportToken et = new ExportToken();
			// The handler's extra data is replaced by the chosen printer data, so the caller's
			// extra information is not passed on when printing.
			et.setObject(new Object[] { printerData });
			et.setRecord(videoRecord);
			handler.setToken(et);
			return handler.export();
		} catch (Exception e) {
			// IntView exceptions propagate unchanged; any other failure becomes a print
			// ExportException.
			if (e instanceof IntViewException)
				throw e;
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.print"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * This implementation is null.
	 * 
	 * @see com.pelladex.intview.manager.ExportManagerAbs#close()
	 */
	public void close() {
		
	}
	
	/**
	 * Triggers the Excel action (File).
	 * 
	 * @param videoRecord Not <code>null</code>.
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
	 * @param videoRecord Not <code>null</code>.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExcelHandlerDB#export()
	 * @see com.pelladex.intview.manager.ExportManagerAbs#dbExcelMe(VideoRecord, Object...)
	 */
	protected boolean dbExcelMe(VideoRecord videoRecord, Object[] additional){
		return exportToExcel(videoRecord, additional, true);
	}
	
	/**
	 * Triggers the Excel action (File/DB).
	 * 
	 * @param videoRecord Not <code>null</code>.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @param database Export to Database; the File export only applies to SUBFILE CONTROL records.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExcelHandlerFile#export()
	 */
	@SneakyThrows
	private boolean exportToExcel(VideoRecord videoRecord,
			Object[] additional, boolean database){
		try {
			// A file export accepts only SUBFILE_CONTROL records and raises a warning for any
			// other record type. A database export accepts any record type.
			if(!database && 
					videoRecord.getRecordType() != VideoRecordType.SUBFILE_CONTROL)
				throw new ExportException(ExceptionType.WARNING, Messages.getString("error.manager.exportformat"), null); //$NON-NLS-1$
			FileDialog fd = new FileDialog(shell, SWT.SAVE);
			final String[] flt = new String[] {"*" + ExportManager.XLS, "*.*"}; //$NON-NLS-1$ //$NON-NLS-2$
			fd.setFilterExtensions(flt);
			String path = fd.open();
			if(path == null)
				return false;
			// The extension check ignores case. For example, "report" becomes "report.xls", while
			// "Report.XLS" is kept as it is.
			if(!path.toLowerCase().endsWith(ExportManager.XLS))
				path += ExportManager.XLS;
			File file = new File(path);
			if(file.exists()){
	        	final MessageBox dialog = new MessageBox(shell, SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
	        	dialog.setText(Messages.getString("text.manager.filenotexists")); //$NON-NLS-1$
	        	dialog.setMessage(Messages.getString("message.manager.fileoverride")); //$NON-NLS-1$
	        	if(dialog.open() != SWT.OK)
					return false;
	        	file.delete();
			}
			final ExportHandler handler = database ? new ExcelHandlerDB() : new ExcelHandlerFile();
			final ExportToken et = new ExportToken();
			// The output stream is opened here, after the overwrite check, and is passed to the
			// handler inside the token.
			et.setStream(new FileOutputStream(file));
			et.setObject(additional);
			et.setRecord(videoRecord);
			handler.setToken(et);
			final boolean result = handler.export();
			// The exported file is opened only when the handler reports success.
			if(result)
				VideoBuilder.openFile(path);
			return result;
		} catch (IntViewException ive) {
			throw ive;
		} catch (Exception e) {
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.export"), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Triggers the copy action.
	 * 
	 * @param videoRecord Not <code>null</code>.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.CopyHandlerCli#export()
	 * @see com.pelladex.intview.manager.ExportManagerAbs#copyMe(VideoRecord, Object...)
	 */
	@SneakyThrows
	protected boolean copyMe(VideoRecord videoRecord, Object[] additional){
		try {
			final ExportHandler handler = new CopyHandlerCli();
			final ExportToken et = new ExportToken();
			et.setObject(additional);
			et.setRecord(videoRecord);
			handler.setToken(et);
			return handler.export();
		} catch (Exception e) {
			// IntViewException (thrown unchecked by the callees) passes unchanged
			if (e instanceof IntViewException)
				throw e;
			throw new ExportException(ExceptionType.ERROR, Messages.getString("error.manager.copy"), e); //$NON-NLS-1$
		}
	}

}
