/*
 * Shows a modal SWT dialog where the user marks column boundaries on a fixed-width text file
 * before an Excel export, and returns the choice as ExcelParms. open first reads up to 100 rows of
 * the file into lines, merging records that land on the same row with mergeLines, and sizes
 * separators to the widest row. It then builds a toolbar, a header-row spinner and a scrollable
 * Courier canvas, and runs the event loop until a toolbar button disposes the shell. The mouse
 * handler toggles entries of separators. The paint handler draws rows, separator lines and the
 * shaded header band from the same fields, and both handlers read the scroll positions to map
 * pixels to columns and rows.
 */
package com.pelladex.print.exports;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class ExcelManualParserUI extends Dialog {

	/**
	 * Initial shell size in pixels, applied in open.
	 */
	public static final int	WIDTH		= 600;
	public static final int	HEIGHT		= 400;

	Shell					shell		= null;
	/**
	 * Rows of the file indexed by row number, filled by open and read by the paint listener; a
	 * null entry marks the end of the loaded rows.
	 */
	String[]				lines		= null;
	/**
	 * Length of the longest merged row; it sets the size of separators and the horizontal scroll
	 * range.
	 */
	private int				maxWidth	= 0;
	/**
	 * Index of the last row read; while parsing it is also the running position that relative
	 * records add to.
	 */
	int						currentRow	= 0;
	/**
	 * One flag per character column, where true means a boundary is drawn after that column; it is
	 * set to null when the automatic export is chosen.
	 */
	boolean[]				separators	= null;
	/**
	 * Height in pixels of the top band: clicks there are ignored, and text starts below it.
	 */
	private static final int	RULER_HEIGHT	= 20;

	Spinner					headerSpinner	= null;
	/**
	 * Header row count returned to the caller; the automatic export button sets it to -1.
	 */
	int						headerRows		= 0;


	public ExcelManualParserUI(final Shell parent) {
		super(parent);
	}


	/**
	 * Blocks until the dialog closes and returns the separators and header count. An IOException
	 * while reading is rethrown unchecked, and a non-numeric row field raises
	 * NumberFormatException before any window opens.
	 */
	public ExcelParms open(final File in) {
		// Loading lines
		lines = new String[100];
		maxWidth = 0;

		try {
			RandomAccessFile reader = new RandomAccessFile(in, "r");
			String line;
			int lastRow = -1;
			int prevRow = -1;

			// Lines shorter than five characters have no text after the four-character prefix and
			// are skipped.
			while ((line = reader.readLine()) != null) {
				if (line.length() < 5) {
					continue;
				}

				// A leading '0' means an absolute 1-based row in the first three characters, so
				// "005 ABC" sets currentRow to 4. Otherwise the single digit at index 3 is added
				// to the current row, so a 0 there writes over the same row again.
				if (line.startsWith("0")) {
					currentRow = new Integer(line.substring(0, 3)).intValue() - 1;
				} else {
					currentRow += new Integer(line.substring(3, 4)).intValue();
				}

				// Reading stops at row 100 or when the row moves backwards, and currentRow is
				// reset to the last accepted row.
				if (currentRow >= lines.length || currentRow < prevRow) {
					currentRow = prevRow;
					break;
				}
				prevRow = currentRow;
				// Rows skipped by a jump are set to empty strings so the paint loop, which stops
				// at the first null, still reaches later rows; for example, lastRow 1 and
				// currentRow 4 fill rows 2 and 3.
				if (lastRow + 1 < currentRow) {
					for (int i = lastRow + 1; i < currentRow; i++) {
						lines[i] = "";
					}
				}
				lastRow = currentRow;
				// Text after the four-character prefix is laid over any text already stored for
				// that row.
				lines[currentRow] = mergeLines(line.substring(4), lines[currentRow]);
				maxWidth = Math.max(lines[currentRow].length(), maxWidth);
			}
			reader.close();
			// Created only after every row is merged, so it spans the widest row.
			separators = new boolean[maxWidth];
		} catch (IOException x) {
			throw rethrow(x);
		}

		setText("Conversione in excel: definizione manuale colonne");
		Shell parent = getParent();
		// The style has no SWT.CLOSE; the two toolbar buttons dispose the shell, which ends the
		// event loop at the end of open.
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		shell.setText(getText());
		shell.setSize(WIDTH, HEIGHT);
		shell.setLayout(new GridLayout(1, false));

		ToolBar mainToolBar = new ToolBar(shell, SWT.BORDER);
		mainToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolItem toolItem = new ToolItem(mainToolBar, SWT.PUSH);
		toolItem.setText("Esporta con separazione manuale");
		toolItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				// Keeps the toggled separators and takes the spinner value as the header count.
				headerRows = headerSpinner.getSelection();
				shell.dispose();
			}
		});

		toolItem = new ToolItem(mainToolBar, SWT.PUSH);
		toolItem.setText("Esporta con separazione automatica");
		toolItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				// Returns null separators and a header count of -1 instead of the manual layout.
				separators = null;
				headerRows = -1;
				shell.dispose();
			}
		});

		// A separator item hosts the label and spinner composite; its width is taken from the
		// packed composite so the embedded controls fit.
		ToolItem spinnerToolItem = new ToolItem(mainToolBar, SWT.SEPARATOR);
		Composite composite = new Composite(mainToolBar, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		Label headerLabel = new Label(composite, SWT.NONE);
		headerLabel.setText("Righe di intestazione");
		headerSpinner = new Spinner(composite, SWT.NONE);
		headerSpinner.setMinimum(0);
		headerSpinner.setMaximum(99);
		headerSpinner.setSelection(0);
		composite.pack();
		spinnerToolItem.setWidth(composite.getSize().x);
		spinnerToolItem.setControl(composite);

		final Canvas canvasFont = new Canvas(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		final Font font = new Font(shell.getDisplay(), "Courier", 10, SWT.NORMAL);
		canvasFont.setFont(font);
		canvasFont.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Measures the line height and the width of 'W'. With the monospaced font every column is
		// charWidth pixels wide, which the click and paint code rely on.
		GC gcCalculator = new GC(canvasFont);
		FontMetrics fontSize = gcCalculator.getFontMetrics();
		final int height = fontSize.getHeight();
		final int charWidth = gcCalculator.getCharWidth('W');
		font.dispose();
		gcCalculator.dispose();

		// Note that currentRow here is the last row index, so the row count is currentRow + 1.
		Rectangle minSize = canvasFont.computeTrim(0, 0, charWidth * maxWidth, height * (currentRow + 1) + RULER_HEIGHT);
		// For 80 columns at 8 px and 50 rows of 15 px, the size requested for the client area is
		// 640 by 770 pixels.
		canvasFont.setSize(minSize.width, minSize.height);

		canvasFont.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				// Only left-button clicks below the ruler toggle a column.
				if (event.button != 1 || event.y < RULER_HEIGHT) {
					return;
				}
				// Columns are counted from the first visible one, given by the horizontal scroll
				// position, and each spans charWidth pixels. With charWidth 8 and scroll 10, a
				// click at x 20 falls in 16..24 and toggles column 12. A click exactly on a
				// boundary hits the left column, since both ends are inclusive.
				int startColumn = canvasFont.getHorizontalBar().getSelection();
				int x = 0;
				int endx = 0;
				for (int i = startColumn; (x < canvasFont.getClientArea().width) && (i < separators.length); i++) {
					endx = x + charWidth;
					if (event.x >= x && event.x <= endx) {
						separators[i] = !separators[i];
						break;
					}
					x = endx;
				}
				canvasFont.redraw();
			}

		});

		ScrollBar horizontalScroll = canvasFont.getHorizontalBar();
		horizontalScroll.setMinimum(0);
		// The horizontal selection is the first visible column, so the range is the column indices
		// 0 to maxWidth - 1.
		horizontalScroll.setMaximum(maxWidth - 1);
		horizontalScroll.setIncrement(1);
		horizontalScroll.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent event) {
				canvasFont.redraw();

			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
				canvasFont.redraw();
			}

		});

		ScrollBar verticalScroll = canvasFont.getVerticalBar();
		verticalScroll.setMinimum(0);
		// Like the size above, the row count is currentRow + 1.
		verticalScroll.setMaximum(currentRow);
		verticalScroll.setIncrement(1);
		verticalScroll.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent event) {
				canvasFont.redraw();

			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
				canvasFont.redraw();
			}

		});

		// A changed header count only needs a repaint of the shaded band.
		headerSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				canvasFont.redraw();
			}
		});

		canvasFont.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent event) {
				GC gc;
				// The scroll selections are used as the first visible column and row, not as pixel
				// offsets.
				int startColumn = canvasFont.getHorizontalBar().getSelection();
				int startRow = canvasFont.getVerticalBar().getSelection();

				gc = event.gc;

				// draw ruler
				gc.drawRectangle(0, 0, event.width, ExcelManualParserUI.RULER_HEIGHT);
				gc.setBackground(event.display.getSystemColor(SWT.COLOR_WHITE));
				gc.fillRectangle(0, ExcelManualParserUI.RULER_HEIGHT, event.width, event.height - ExcelManualParserUI.RULER_HEIGHT);

				// top border pos and left border pos
				int y = ExcelManualParserUI.RULER_HEIGHT;

				int x = 0;

				// A font is created on each paint and disposed after the rows are drawn.
				Font font = new Font(shell.getDisplay(), "Courier", 10, SWT.NORMAL);
				// draw each line starting from startRow
				for (int i = startRow; i <= currentRow; i++) {
					// we reach end of file stop to fill rest
					if (lines[i] == null) {
						return;
					}
					gc.setFont(font);
					// draw text from the first visible column
					gc.drawText(lines[i].length() > startColumn ? lines[i].substring(startColumn) : "", x, y);
					// The check comes after the draw, so one row past the bottom edge is still
					// drawn.
					if (y > event.height) {
						break;
					}

					// increase top border by the line height
					y += height;
				}
				font.dispose();

				// Each flagged column gets a blue line at its right edge, because selx is advanced
				// before drawing; with startColumn 10 and charWidth 8, a flag on column 12 is
				// drawn at x 24.
				int selx = 0;
				int startx = startColumn;
				gc.setLineStyle(SWT.LINE_SOLID);
				gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLUE));
				gc.setLineWidth(0);
				for (int i = startx; (selx < event.width) && (i < separators.length); i++) {
					selx += charWidth;
					if (separators[i] == true) {
						gc.drawLine(selx, 0, selx, event.height);
					}
				}

				// Draw header
				int startHeader = headerSpinner.getSelection();
				// Rows with an index below the spinner value are header rows, and only the visible
				// ones are shaded; for example, spinner 3 and startRow 1 shade two rows. Alpha 100
				// makes the yellow translucent so the text shows through.
				if (startRow < startHeader) {
					gc.setBackground(event.display.getSystemColor(SWT.COLOR_YELLOW));
					gc.setAlpha(100);
					gc.fillRectangle(0, ExcelManualParserUI.RULER_HEIGHT, event.width, (startHeader - startRow) * height);
				}
			}
		});

		shell.open();
		Display display = parent.getDisplay();
		// Runs the dialog's own event loop, so open returns only after the shell is disposed.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// If the shell ends without a button press, headerRows keeps its earlier value and
		// separators stay as toggled.
		return (new ExcelParms(separators, headerRows));
	}


	/**
	 * Reads rows the same way as the first part of open but declares IOException instead of
	 * rethrowing it; it replaces lines, maxWidth, currentRow and separators.
	 */
	private void loadLines(final File in) throws IOException {

		lines = new String[100];
		maxWidth = 0;
		RandomAccessFile reader = new RandomAccessFile(in, "r");
		String line;
		int lastRow = -1;
		int prevRow = -1;

		while ((line = reader.readLine()) != null) {
			if (line.length() < 5) {
				continue;
			}

			if (line.startsWith("0")) {
				currentRow = new Integer(line.substring(0, 3)).intValue() - 1;
			} else {
				currentRow += new Integer(line.substring(3, 4)).intValue();
			}

			if (currentRow >= lines.length || currentRow < prevRow) {
				currentRow = prevRow;
				break;
			}
			prevRow = currentRow;
			if (lastRow + 1 < currentRow) {
				for (int i = lastRow + 1; i < currentRow; i++) {
					lines[i] = "";
				}
			}
			lastRow = currentRow;
			lines[currentRow] = mergeLines(line.substring(4), lines[currentRow]);
			maxWidth = Math.max(lines[currentRow].length(), maxWidth);
		}
		reader.close();
		separators = new boolean[maxWidth];
	}


	/**
	 * Overlays two strings and keeps the longer one's length: non-space characters of the shorter
	 * one replace characters at the same positions. With dest "AB  E" and src "  CD" the result is
	 * "ABCDE". When src is longer the roles swap, so dest's characters win. A null dest returns
	 * src unchanged.
	 */
	private static String mergeLines(final String src, String dest) {
		if (dest == null) {
			return src;
		}
		char[] destChars;
		char[] srcChars;
		if (dest.length() >= src.length()) {
			destChars = dest.toCharArray();
			srcChars = src.toCharArray();
		} else {
			destChars = src.toCharArray();
			srcChars = dest.toCharArray();
		}

		for (int i = 0; i < srcChars.length; i++) {
			if (srcChars[i] != ' ') {
				destChars[i] = srcChars[i];
			}
		}
		dest = new String(destChars);
		return dest;
	}


	/**
	 * Builds the same toolbar, spinner and canvas as open onto an existing shell; shell, lines,
	 * maxWidth, currentRow and separators must already be set.
	 */
	private void createControls() {
		shell.setLayout(new GridLayout(1, false));

		ToolBar mainToolBar = new ToolBar(shell, SWT.BORDER);
		mainToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		ToolItem toolItem = new ToolItem(mainToolBar, SWT.PUSH);
		toolItem.setText("Esporta con separazione manuale");
		toolItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				headerRows = headerSpinner.getSelection();
				shell.dispose();
			}
		});

		toolItem = new ToolItem(mainToolBar, SWT.PUSH);
		toolItem.setText("Esporta con separazione automatica");
		toolItem.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				separators = null;
				headerRows = -1;
				shell.dispose();
			}
		});

		ToolItem spinnerToolItem = new ToolItem(mainToolBar, SWT.SEPARATOR);
		Composite composite = new Composite(mainToolBar, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		Label headerLabel = new Label(composite, SWT.NONE);
		headerLabel.setText("Righe di intestazione");
		headerSpinner = new Spinner(composite, SWT.NONE);
		headerSpinner.setMinimum(0);
		headerSpinner.setMaximum(99);
		headerSpinner.setSelection(0);
		composite.pack();
		spinnerToolItem.setWidth(composite.getSize().x);
		spinnerToolItem.setControl(composite);

		final Canvas canvasFont = new Canvas(shell, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		final Font font = new Font(shell.getDisplay(), "Courier", 10, SWT.NORMAL);
		canvasFont.setFont(font);
		canvasFont.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GC gcCalculator = new GC(canvasFont);
		FontMetrics fontSize = gcCalculator.getFontMetrics();
		final int height = fontSize.getHeight();
		final int charWidth = gcCalculator.getCharWidth('W');
		font.dispose();
		gcCalculator.dispose();

		Rectangle minSize = canvasFont.computeTrim(0, 0, charWidth * maxWidth, height * currentRow + RULER_HEIGHT);
		canvasFont.setSize(minSize.width, minSize.height);

		canvasFont.addListener(SWT.MouseDown, new Listener() {

			@Override
			public void handleEvent(final Event event) {
				if (event.button != 1 || event.y < RULER_HEIGHT) {
					return;
				}
				int startColumn = canvasFont.getHorizontalBar().getSelection();
				int x = 0;
				int endx = 0;
				// Same column hit test as in open: it walks the visible columns in steps of
				// charWidth from the scroll position.
				for (int i = startColumn; (x < canvasFont.getClientArea().width) && (i < separators.length); i++) {
					endx = x + charWidth;
					if (event.x >= x && event.x <= endx) {
						separators[i] = !separators[i];
						break;
					}
					x = endx;
				}
				canvasFont.redraw();
			}

		});

		ScrollBar horizontalScroll = canvasFont.getHorizontalBar();
		horizontalScroll.setMinimum(0);
		horizontalScroll.setMaximum(maxWidth - 1);
		horizontalScroll.setIncrement(1);
		horizontalScroll.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent event) {
				canvasFont.redraw();

			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
				canvasFont.redraw();
			}

		});

		ScrollBar verticalScroll = canvasFont.getVerticalBar();
		verticalScroll.setMinimum(0);
		verticalScroll.setMaximum(currentRow - 1);
		verticalScroll.setIncrement(1);
		verticalScroll.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent event) {
				canvasFont.redraw();

			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
				canvasFont.redraw();
			}

		});

		headerSpinner.addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(final ModifyEvent event) {
				canvasFont.redraw();
			}
		});

		canvasFont.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent event) {
				GC gc;
				int startColumn = canvasFont.getHorizontalBar().getSelection();
				int startRow = canvasFont.getVerticalBar().getSelection();

				gc = event.gc;

				// draw ruler
				gc.drawRectangle(0, 0, event.width, ExcelManualParserUI.RULER_HEIGHT);
				gc.setBackground(event.display.getSystemColor(SWT.COLOR_WHITE));
				gc.fillRectangle(0, ExcelManualParserUI.RULER_HEIGHT, event.width, event.height - ExcelManualParserUI.RULER_HEIGHT);

				// top border pos and left border pos
				int y = ExcelManualParserUI.RULER_HEIGHT;

				int x = 0;

				Font font = new Font(shell.getDisplay(), "Courier", 10, SWT.NORMAL);
				// draw each line starting from startRow
				for (int i = startRow; i < currentRow; i++) {
					// we reach end of file stop to fill rest
					if (lines[i] == null) {
						return;
					}
					gc.setFont(font);
					// draw text from the first visible column
					gc.drawText(lines[i].length() > startColumn ? lines[i].substring(startColumn) : "", x, y);
					if (y > event.height) {
						break;
					}

					// increase top border by the line height
					y += height;
				}
				font.dispose();

				int selx = 0;
				int startx = startColumn;
				gc.setLineStyle(SWT.LINE_SOLID);
				gc.setForeground(event.display.getSystemColor(SWT.COLOR_BLUE));
				gc.setLineWidth(0);
				for (int i = startx; (selx < event.width) && (i < separators.length); i++) {
					selx += charWidth;
					if (separators[i] == true) {
						gc.drawLine(selx, 0, selx, event.height);
					}
				}

				// Draw header
				int startHeader = headerSpinner.getSelection();
				if (startRow < startHeader) {
					gc.setBackground(event.display.getSystemColor(SWT.COLOR_YELLOW));
					gc.setAlpha(100);
					gc.fillRectangle(0, ExcelManualParserUI.RULER_HEIGHT, event.width, (startHeader - startRow) * height);
				}
			}
		});
	}


	@SuppressWarnings("unused")
	private class ButtonHandler implements Listener {


		@Override
		public void handleEvent(final Event event) {
		}

	}


	/**
	 * Disposes a still-open shell when the object is collected; anything thrown, including from
	 * Object.finalize, is passed on unchecked.
	 */
	@Override
	protected void finalize() {
		try {
			if (shell != null && shell.isDisposed() == false) {
				shell.dispose();
			}
			super.finalize();
		} catch (Throwable x) {
			throw rethrow(x);
		}
	}


	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, so no throws clause is needed there.
		// The erased cast does nothing and the original throwable propagates; the return type only
		// lets callers write throw rethrow(x).
		throw (T) thrown;
	}

}
