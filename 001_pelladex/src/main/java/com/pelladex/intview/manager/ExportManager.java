package com.pelladex.intview.manager;

import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoRecord;

import lombok.SneakyThrows;

import org.eclipse.swt.widgets.Shell;

/**
 * Handles export actions, complies to specific behaviour (in/out) for Client (local) or 
 * Web enviroments.
 * 
 *
 */
public class ExportManager {
	
	private ExportManagerAbs delegate = null;
	private Shell shell = null;
	
	public static final String XLS = ".xls"; //$NON-NLS-1$
	
	/**
	 * Instantiates a new instance.
	 * 
	 * @param shell The window shell where the exporting action is performed.
	 */
	public ExportManager(Shell shell){
		this.shell = shell;
	}
	
	/**
	 * Initializes the implementation delegate (once).
	 */
	@SneakyThrows
	private void initDelegate(){
		// The delegate is chosen lazily on the first request and kept from then on, so a later
		// change of CLIENT_TYPE has no effect.
		if(delegate != null)
			return;
		// Only CLIENT and WEB are handled; any other client type leaves the delegate null, and the
		// export call below then fails.
		switch (IntViewEnviroment.CLIENT_TYPE) {
		case CLIENT:
			delegate = new ExportManagerCli(shell);
			break;
		case WEB:
			// ExportManagerWeb (RAP) is not in the desktop build: looked up by name
			delegate = (ExportManagerAbs) Class.forName("com.pelladex.intview.manager.ExportManagerWeb")
					.getConstructor(Shell.class).newInstance(shell);
			break;
		}
	}
	
	/** 
	 * Export record values.
	 * 
	 * @param videoRecord The record.
	 * @param type The export type.
	 * @param additional The appropriate export handler specific information. See {@link ExportToken}.
	 * @return <code>true</code> if the action was successful. 
	 * @see com.pelladex.intview.exports.ExportHandler#export()
	 */
	public boolean exportRequest(VideoRecord videoRecord, ExportType type, Object[] additional){
		// Field values are synchronized into the record before any export so that the handlers
		// read what is currently on screen.
		if(videoRecord != null)
			videoRecord.synchronizeVideoFields(null);
		initDelegate();
		return delegate.exportRequest(videoRecord, type, additional);
	}
	
	/**
	 * Closes any current activity of the delegate (if required).
	 */
	public void close() {
		// Before the first export request the delegate is null, and there is then nothing to
		// close.
		if(delegate != null)
			delegate.close();
	}

}
