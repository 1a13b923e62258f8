/*
 * Adds on-screen buttons to the main and video toolbars that replay function keys, paging keys and
 * Enter as KeyDown events to the active record, and reports itself enabled only for the web client
 * type. loadHooks keeps the main toolbar and builds the same button set on both bars. Each button
 * stores a number from 1 to 27, which handleEvent uses to pick a key code and modifier from the
 * two parallel arrays. Any exception while dispatching is shown in an error dialog over the main
 * toolbar's shell.
 */
package com.pelladex.intview.extensions.web;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoFile;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class WebMgrExtension extends GenericExtension implements Listener {
	// Key code simulated for each toolbar button; indexed by the button's data value minus one
	private static final int [] KEY_CODES = new int []
	 {SWT.F1, SWT.F2, SWT.F3, SWT.F4, SWT.F5, SWT.F6, SWT.F7, SWT.F8,
	  SWT.F9, SWT.F10, SWT.F11, SWT.F12,
	  SWT.F1, SWT.F2, SWT.F3, SWT.F4, SWT.F5, SWT.F6, SWT.F7, SWT.F8,
	  SWT.F9, SWT.F10, SWT.F11, SWT.F12,
	  SWT.PAGE_DOWN, SWT.PAGE_UP, SWT.CR};
	  
	// Modifier state for the matching entry in KEY_CODES (buttons 13-24 are Shift+F1..F12)
	private static final int [] STATE_MASKS = new int []
	 {0, 0, 0, 0, 0, 0, 0, 0,
	  0, 0, 0, 0,
	  SWT.SHIFT, SWT.SHIFT, SWT.SHIFT, SWT.SHIFT, SWT.SHIFT, SWT.SHIFT, SWT.SHIFT, SWT.SHIFT,
	  SWT.SHIFT, SWT.SHIFT, SWT.SHIFT, SWT.SHIFT, 0, 0, 0};

	/**
	 * Set in loadHooks; showError and the catch in handleEvent use its shell, so they need
	 * loadHooks to have run first.
	 */
	private ToolBar toolBar = null;
	
	public void attachVideo(VideoFile video) {}
	
	public void close() {}
		
	public void detachVideo(VideoFile video) {}
	
	public String getName() {	return "Estensioni per web"; }
	
	public String getDescription() {
		return Messages.getString("text.extensions.web.webextension");
	}
	
	public Control getVideoControl(Composite parent) { return null; }

	public void openVideoFormat(Vector video) { }
	
	private void showError(Exception e) {
		IntViewErrorMessage dialog = new IntViewErrorMessage(toolBar.getShell());
		dialog.open(e);
	}

	public boolean isVideoExtension() { return false; }
	
	/**
	 * True only when the client type is WEB.
	 */
	public boolean isEnabled() { 
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) 
			return true;
		else
			return false;
	}

	public void loadHooks(ToolBar mainToolBar, ToolBar videoToolBar, Menu menu) {
		super.loadHooks(mainToolBar, videoToolBar, menu);
		
		// Stored before any button exists, so the error path in handleEvent always has a shell to
		// use.
		toolBar = mainToolBar;
		addItems(mainToolBar);
		addItems(videoToolBar);
	}
	
	private void addItems(ToolBar bar) {
		new ToolItem(bar, SWT.SEPARATOR);
		ToolItem item;
		
		// Buttons 1 to 24 carry their index as data, e.g. button 13 maps to KEY_CODES[12] = F1
		// with STATE_MASKS[12] = SHIFT, and reads the label key "text.extensions.web.F13".
		for (int index = 1; index < 25; index++) {
			item = new ToolItem(bar, SWT.PUSH);
			item.setData(index);
			item.setText(Messages.getString("text.extensions.web.F" + index));
			item.setToolTipText(Messages.getString("tooltip.extensions.web.F" + index));
			item.addListener(SWT.Selection, this);
		}
		
		item = new ToolItem(bar, SWT.PUSH);
		item.setData(25);
		item.setText(Messages.getString("text.extensions.web.pagedown"));
		item.setToolTipText(Messages.getString("tooltip.extensions.web.pagedown"));
		item.addListener(SWT.Selection, this);
		
		item = new ToolItem(bar, SWT.PUSH);
		item.setData(26);
		item.setText(Messages.getString("text.extensions.web.pageup"));
		item.setToolTipText(Messages.getString("tooltip.extensions.web.pageup"));
		item.addListener(SWT.Selection, this);
		
		// Enter is a real Button hosted in a separator item through setControl, because only a
		// Button can become a shell's default button.
		item = new ToolItem(bar, SWT.SEPARATOR);
		
		Button button = new Button(bar, SWT.PUSH);
		item.setControl(button);
		button.setData(27);
		button.setText(Messages.getString("text.extensions.web.enter"));
		button.setToolTipText(Messages.getString("tooltip.extensions.web.enter"));
		button.addListener(SWT.Selection, this);
		
		// addItems runs for the main bar and then the video bar, so the video bar's Enter button
		// is the last one set as default on its shell.
		bar.getShell().setDefaultButton(button);
	}
		
	public void handleEvent(Event arg0) {
		try {
			Widget widget = arg0.widget;
			// Data was autoboxed from an int in addItems, so the value is 1 to 27 and minus one
			// indexes both arrays.
			int item = ((Integer) widget.getData()).intValue();
			Event event = new Event();
			event.keyCode = KEY_CODES[item - 1];
			event.stateMask = STATE_MASKS[item - 1];
			// The synthetic event names the parent of the focused control, not the pressed button;
			// with no focused control this throws and lands in the error dialog.
			event.widget = widget.getDisplay().getFocusControl().getParent();
			event.type = SWT.KeyDown;
			
			// The event goes straight to the active record's handler instead of being posted to
			// the display.
			manager.getVideoMgr().getActiveRecord().handleEvent(event);
		} catch (Exception e) {
			IntViewErrorMessage dialog = new IntViewErrorMessage(toolBar.getShell());
			dialog.open(e);
		}
		
	}
	
	public void deactivateExtension(ToolBar mainToolBar, Menu menu) {
		super.deactivateExtension(mainToolBar, menu);
		
	}
	
	public void activateExtension(ToolBar mainToolBar, Menu menu) {
		
		super.activateExtension(mainToolBar, menu);
		
	}
	public void extensionInit(String modulePath, String moduleName, SqlAgent sqlagent, IntView mgr, boolean forceEnable) {
		super.extensionInit(modulePath, moduleName, sqlagent, mgr, forceEnable);
	}
	
}
