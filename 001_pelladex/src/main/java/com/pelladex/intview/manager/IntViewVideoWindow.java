/*
 * Builds a dialog window with a top toolbar, a main canvas, a command toolbar and a message label
 * stacked in one column. The shell is created in the constructor, and callers fill the parts
 * through the getters. setSize turns a coordinate's rows and columns in a given font into pixel
 * bounds for the shell.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.UnitConverter;
import com.pelladex.intview.video.VideoCoordinate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

public class IntViewVideoWindow extends Dialog {

	private Shell shell = null;
	private Canvas mainCanvas = null;
	private int shellStyle = 0;
	private ToolBar cmdToolBar = null;
	private ToolBar topToolBar = null;
	private Label pgmMessageLabel = null;

	public IntViewVideoWindow(Shell parentShell, int style) {
		// The Dialog gets style 0; the caller's style is kept for the shell created in initShell.
		super(parentShell, 0);
		shellStyle = style;
		initShell();
	}

	private void initShell() {

		shell = new Shell(getParent(), shellStyle);
		// Children inherit the shell background instead of painting their own.
		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.setText(getText());
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		shell.setLayout(layout);
		topToolBar = new ToolBar(shell, SWT.BORDER);
		topToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		mainCanvas = new Canvas(shell, SWT.NONE);
		GridData gridData = new org.eclipse.swt.layout.GridData(GridData.FILL_BOTH);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		mainCanvas.setLayoutData(gridData);
		GridLayout gridLayout1 = new GridLayout(1, false);
		gridLayout1.marginWidth = 0;
		mainCanvas.setLayout(gridLayout1);
		cmdToolBar = new ToolBar(shell, SWT.BORDER);
		cmdToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		pgmMessageLabel = new Label(shell, SWT.BORDER);
		pgmMessageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		pgmMessageLabel.setToolTipText(Messages
				.getString("tooltip.manager.msgs")); //$NON-NLS-1$
		// Escape must not close the window
		shell.addListener(SWT.Traverse, new Listener() {

			/* (non-Javadoc)
			 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
			 */
			public void handleEvent(Event event) {

				// Cancelling escape traversal stops Escape from closing the shell.
				if (event.detail == SWT.TRAVERSE_ESCAPE) {
					event.doit = false;
				}
			}
		});
	}

	protected Shell getDShell() {
		return shell;
	}

	protected Canvas getCMain() {
		return this.mainCanvas;
	}

	/**
	 * Sizes and places the window to fit the coordinate's rows and columns
	 * in the given font.
	 * @param coordinate
	 * @param font
	 * @param startCol
	 * @param startRow
	 */
	public void setSize(VideoCoordinate coordinate, Font font, int startCol,
			int startRow) {

		int[] title_measures = UnitConverter.getDefaultWidthAndHeight(
				mainCanvas, font);
		// With 8x16 character cells, 80 columns and 24 rows, the width is 8*82=656 and the height
		// is 16*24+3*23=453 before the toolbar and label heights are added; the two extra columns
		// and three pixels per row gap pad the grid.
		int title_width = title_measures[0] * (coordinate.getNumOfCols() + 2);
		int title_height = title_measures[1] * coordinate.getNumOfRows();
		title_height += 3 * (coordinate.getNumOfRows() - 1);
		title_height += cmdToolBar.getBounds().height
				+ pgmMessageLabel.getBounds().height
				+ topToolBar.getBounds().height;
		// Position is offset from startCol/startRow by the coordinate's first column and row in
		// character cells, with the same three-pixel row gap.
		int x = startCol + title_measures[0] * coordinate.getColIni();
		int y = startRow + title_measures[1] * coordinate.getRowIni();
		y += 3 * (coordinate.getRowIni() - 1);
		// computeTrim adds the window decorations to the content size plus two pixels, and the
		// height gets a further 30 pixels when the bounds are set.
		Rectangle rect = shell.computeTrim(x, y, title_width + 2,
				title_height + 2);
		shell.setBounds(x, y, rect.width, rect.height + 30);
	}

	public ToolBar getCmdButtons() {
		return cmdToolBar;
	}

	public ToolBar getTopButtons() {
		return topToolBar;
	}

	public void setPgmMessage(String message) {
		pgmMessageLabel.setText(message);
	}
}
