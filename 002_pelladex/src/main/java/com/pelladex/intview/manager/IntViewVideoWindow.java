/*
 * Builds a reusable window that hosts a screen canvas under a top toolbar, with a command toolbar
 * and a one-line program message below it. The constructor builds the shell at once, and its
 * layout depends on the client type. The web client nests the canvas in a scrollable area inside a
 * vertical sash; the desktop client stacks the parts directly and blinks the message line with a
 * timer. setSize derives the shell bounds from a VideoCoordinate and the font's character cell,
 * open and close only toggle visibility, and savePosition keeps the scroll origin for the next
 * setSize.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.UnitConverter;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnvironment;
import com.pelladex.intview.video.VideoCoordinate;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * This class provides a standard window for screen managing.
 * 
 */
public class IntViewVideoWindow extends Dialog {

	private Shell dShell = null;
	private Canvas cMain = null;
	private int style = 0;
	private ToolBar tCmdButtons = null;
	private ToolBar tTopButtons = null;
	private Label lPgmMessages = null;
	private ScrolledComposite wrapper = null;
	/**
	 * Scroll origin saved by savePosition; setSize applies it once and clears it, and open and
	 * close drop it.
	 */
	private Point wrapperOffset = null;
	/**
	 * Last text given to setPgmMessage, read by the blink timer to decide whether to flash.
	 */
	private String message = null;
	
	
	/**
	 * Prepares a generic window to contain the visualization area.
	 * @param parent the parent shell
	 * @param style - see SWT
	 * @see SWT
	 */
	public IntViewVideoWindow(Shell parent, int style) {
		// The Dialog gets SWT.NONE; the caller's style goes to the shell built in buildShell.
		super(parent, SWT.NONE);
		this.style = style;
		buildShell();
	}

	/**
	 * Creates the UI.
	 */
	private void buildShell() {
		dShell = new Shell(getParent(), style);
		dShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		dShell.setText(getText());
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		dShell.setLayout(layout);
		tTopButtons = new ToolBar(dShell, SWT.BORDER);
		tTopButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.WEB) {
			SashForm sash = new SashForm(dShell, SWT.BORDER | SWT.VERTICAL);
			sash.setLayoutData(new GridData(GridData.FILL_BOTH));
			sash.setLayout(new FillLayout());
			// Web client: the canvas sits inside a ScrolledComposite so that screens larger than
			// the window can scroll.
			wrapper = new ScrolledComposite(sash, SWT.H_SCROLL | SWT.V_SCROLL);
			cMain = new Canvas(wrapper, SWT.NONE);
			wrapper.setContent(cMain);
			wrapper.setExpandVertical(true);
			wrapper.setExpandHorizontal(true);
			sash.setBackgroundMode(SWT.INHERIT_FORCE);
			cMain.setBackgroundMode(SWT.INHERIT_DEFAULT);
			// On each resize the minimum size is reset to the canvas's preferred size, so scroll
			// bars appear only when the wrapper is smaller than the content.
			wrapper.addListener(SWT.Resize, event -> wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT)));
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			cMain.setLayoutData(gd);
			layout = new GridLayout(1, false);
			layout.marginWidth = 0;
			cMain.setLayout(layout);
			tCmdButtons = new ToolBar(sash, SWT.BORDER);
			tCmdButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			lPgmMessages = new Label(sash, SWT.BORDER);
			lPgmMessages.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			lPgmMessages.setToolTipText(Messages.getString("tooltip.manager.msgs"));
			// The sash splits the height 8:1:1 between the screen area, the command bar and the
			// message line.
			sash.setWeights(new int[] { 8, 1, 1 });
			// Cancelling Escape traversal keeps the key from closing the shell.
			dShell.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE)
						e.doit = false;
				}
			});
		} else {
			cMain = new Canvas(dShell, SWT.NONE);
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.grabExcessHorizontalSpace = true;
			gd.grabExcessVerticalSpace = true;
			cMain.setLayoutData(gd);
			layout = new GridLayout(1, false);
			layout.marginWidth = 0;
			cMain.setLayout(layout);
			tCmdButtons = new ToolBar(dShell, SWT.BORDER);
			tCmdButtons.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			lPgmMessages = new Label(dShell, SWT.BORDER);
			lPgmMessages.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			lPgmMessages.setToolTipText(Messages.getString("tooltip.manager.msgs"));
			// The timer thread fires every second after a one-second delay and is cancelled when
			// the message label is disposed.
			Timer t = new Timer();
			lPgmMessages.addDisposeListener(d -> {
				t.cancel();
			});
			t.schedule(new TimerTask() {
				private boolean alert = false;

				@Override
				public void run() {
					// With no message yet, nothing changes. An empty message stops new red phases,
					// but the alert branch skips that check, so a red label is still reset once. A
					// non-empty message alternates red and the canvas background each second.
					if (message == null) {
						return;
					}
					if (alert) {
						noAlert();
					} else {
						if (message.isEmpty()) {
							return;
						}
						yesAlert();
					}
				}

				private void yesAlert() {
					// Widget calls run on the UI thread through asyncExec, and alert flips only
					// there, once the color is set.
					dShell.getDisplay().asyncExec(() -> {
						lPgmMessages.setBackground(dShell.getDisplay().getSystemColor(SWT.COLOR_RED));
						alert = true;
					});
				}

				private void noAlert() {
					dShell.getDisplay().asyncExec(() -> {
						lPgmMessages.setBackground(cMain.getBackground());
						alert = false;
					});
				}
			}, 1000L, 1000L);
			dShell.addListener(SWT.Traverse, new Listener() {
				public void handleEvent(Event e) {
					if (e.detail == SWT.TRAVERSE_ESCAPE)
						e.doit = false;
				}
			});
		}
	}

	/**
	 * 
	 * @return the main shell
	 */
	protected Shell getDShell() {
		return dShell;
	}

	/**
	 * 
	 * @return the main screen's canvas. 
	 */
	protected Canvas getCMain() {
		return cMain;
	}

	/**
	 * Resizes the main shell.
	 * @param wc the coordinates of the area occupied by the screen objects of the window
	 * @param fnt the font used for the main canvas
	 * @param relX x offset to add to the variable to move the entire video
	 * @param relY y offset to add to the variable to move the entire video
	 * @see VideoCoordinate
	 */
	public void setSize(VideoCoordinate wc, Font fnt, int relX, int relY) {
		int[] wh = UnitConverter.getDefaultWidthAndHeight(cMain, fnt);
		// The OR of two nonzero style constants is nonzero, so tm is always 2, added to both width
		// and height.
		int tm = (SWT.BORDER | SWT.LEFT_TO_RIGHT) != 0 ? 2 : 1;
		// Width allows two extra columns. For an 8x16 cell, 80 columns and 24 rows give w=656 and
		// h=384 before toolbars and row spacing are added.
		int w = wh[0] * (wc.getNumOfCols() + 2); 
		int h = wh[1] * wc.getNumOfRows();
		// Row spacing applies between rows only, so 24 rows add 23 gaps.
		int s = IntViewEnvironment.VIDEO_ROW_SPACING * (wc.getNumOfRows() - 1);
		h += tCmdButtons.getBounds().height + lPgmMessages.getBounds().height + tTopButtons.getBounds().height;
		int x = relX + wh[0] * wc.getColIni(true);
		// The y position adds one spacing for each row above the screen's starting row.
		int y = relY + wh[1] * wc.getRowIni(true) + IntViewEnvironment.VIDEO_ROW_SPACING * (wc.getRowIni() - 1);
		Rectangle rt = dShell.computeTrim(x, y, w + tm, h + tm + s);
		// Desktop client: the trimmed size plus 60 pixels of height. Web client: the computed size
		// is ignored, and the shell takes the parent's size less 100 in each direction.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT)
			dShell.setBounds(x, y, rt.width, rt.height + 60);
		else {
			dShell.setBounds(x, y, dShell.getParent().getBounds().width - 100, dShell.getParent().getBounds().height - 100);
			wrapper.setMinSize(cMain.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			// Restores a saved scroll origin once; otherwise scrolls to the top left.
			if (wrapperOffset != null) {
				wrapper.setOrigin(wrapperOffset);
				wrapperOffset = null;
			} else
				wrapper.setOrigin(0, 0);
		}
	}

	/**
	 * @return the bottom tool bar
	 */
	public ToolBar getCmdButtons() {
		return tCmdButtons;
	}
	
	/**
	 * @return the top tool bar
	 */
	public ToolBar getTopButtons() {
		return tTopButtons;
	}

	/**
	 * Set the message in the bottom line
	 * @param message
	 */
	public void setPgmMessage(String message) {
		// The field is assigned as well so the blink timer sees the new text.
		lPgmMessages.setText(this.message = message);
	}

	/**
	 * @return true if the window is visible
	 */
	public boolean isOpen() {
		return getDShell().isVisible();
	}

	/**
	 * Hide the window
	 */
	public void close() {
		getDShell().setVisible(false);
		wrapperOffset = null;
	}

	/**
	 * Open the window
	 */
	public void open() {
		getDShell().setVisible(true);
		wrapperOffset = null;
	}
	
	/**
	 * Saves the scroll bars position
	 */
	public void savePosition() {
		// Only the web layout has a wrapper; on the desktop client the offset is cleared.
		if (wrapper != null)
			wrapperOffset = wrapper.getOrigin();
		else
			wrapperOffset = null;
	}

}
