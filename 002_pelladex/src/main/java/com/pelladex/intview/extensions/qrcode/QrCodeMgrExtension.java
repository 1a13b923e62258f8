/*
 * Adds a toolbar button that opens a QR code registry dialog backed by the system SQL agent.
 * attachVideo stores the video file and the agent, and loadHooks stores the toolbar's shell and
 * adds the button. handleEvent uses all three, so both must run before a click. openVideoFormat
 * may replace the stored video file with the one that owns the first opened field. The extension
 * reports itself enabled only for non-web clients.
 */
package com.pelladex.intview.extensions.qrcode;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class QrCodeMgrExtension extends GenericExtension implements Listener {

	private VideoFile vdfile;
	private SqlAgent agent;
	private Shell shell = null;
	
	public String getName() {
		return "QrCode";
	}

	public String getDescription() {
		return "Gestione anagrafica qrcode";
	}

	public void attachVideo(VideoFile video) throws IntViewException {
		this.vdfile = video;
		// The agent is taken from three manager levels above the video, and each later attach
		// overwrites it.
		this.agent = video.getManager().getManager().getManager().getSqlSystemAgent();
	}

	@Override
	public void loadHooks(ToolBar toolBar, ToolBar winToolBar, Menu menu) {
		super.loadHooks(toolBar, winToolBar, menu);
		this.shell = toolBar.getShell();
		loadToolBar(toolBar);
	}

	/**
	 * Load action item in main tool bar
	 * 
	 * @param tb
	 */
	private void loadToolBar(ToolBar tb) {
		FileSystemFinder fsf = new FileSystemFinder();
		ToolItem ti;
		// A separator item comes before the push button so the button stands apart from the tools
		// already there.
		ti = new ToolItem(tb, SWT.SEPARATOR);
		ti = new ToolItem(tb, SWT.PUSH);
		ti.setToolTipText("Anagrafica QrCode");
		ti.addListener(SWT.Selection, this);
		String imagePath = "resources/barcode.gif";
		URL url = fsf.getURL(imagePath);
		// If the URL is null the button gets neither an image nor a text label.
		if (url != null) {
			try {
				ti.setImage(VideoBuilder.loadImage(tb.getDisplay(), url,
						imagePath));
			} catch (Exception e) {
				// If loading the image throws, the button falls back to a text label.
				ti.setText("Anagrafica QrCode");
			}
		}
	}

	public void openVideoFormat(Vector<VideoField> fields) throws IntViewException {
		if (!fields.isEmpty()) {
			// Two getFather steps climb from the field to its video file; an empty vector keeps
			// the current file.
			vdfile =  fields.get(0).getFather().getFather();
		}
	}

	public void detachVideo(VideoFile files) {
	}

	public void close() {
	}

	public boolean isVideoExtension() {
		return false;
	}

	public boolean isEnabled() {
		if (IntViewEnviroment.CLIENT_TYPE != IntViewClientType.WEB){
			return true;
		}else{
			return false;
		}
	}

	public void toggleRightArea(boolean expanded, Composite otherWindow) {
	}

	public Control getVideoControl(Composite father) {
		// The parent is returned unchanged, so this extension adds no control of its own.
		return father;
	}

	public void handleEvent(Event event) {
		// The dialog is created before the name check, so one exists even when the warning is
		// shown instead.
		QrCodeDialog qd = new QrCodeDialog(shell);
		
		String lib = vdfile.getFileLibName();
		// For any video whose name contains this code, a modal warning is shown in place of the
		// dialog.
		if (vdfile.getVideoName().contains("UT196FM")){
			int style = SWT.APPLICATION_MODAL | SWT.ICON_WARNING | SWT.OK;  
		    MessageBox messageBox = new MessageBox (shell, style);  
		    messageBox.setText ("");  
		    messageBox.setMessage ("Funzione non disponibile nel menù principale");  
		    event.doit = messageBox.open() ==SWT.OK;  
		}else{ 
			try {
				qd.setAgent(agent, lib);
				qd.open();
			} catch (IntViewException e) {
				// If setting the agent or opening the dialog fails, the stack trace is printed and
				// the user is shown nothing.
				e.printStackTrace();
			}
		}
	}
}
