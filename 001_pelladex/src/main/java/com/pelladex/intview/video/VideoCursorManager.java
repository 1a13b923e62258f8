/*
 * Moves keyboard focus through a video grid, given as rows of VideoField cells, when a cursor move
 * is requested. For ROW_DOWN, moveCursor scans the grid row by row to find the field whose widget
 * is the owner's video composite. It then focuses the first eligible field in a later row, and
 * wraps to the top if no later row has one. A field is eligible when it is non-null, has IO or
 * INPUT scope and has a visible attached internal widget. focusVisibleField runs the same scan for
 * a control passed in directly.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.MoveCursorType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.VideoException;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Virtual cursor subsystem
 *
 */

public class VideoCursorManager {

	/**
	 * Static and synchronized, so all calls share one class-wide lock and run one at a time. A
	 * null owner or grid, or an owner that is not an SWT Control, returns without changing focus.
	 */
	public static synchronized void moveCursor(MoveCursorType moveCursorType, Widget ownerElement, VideoField[][] fields) {
		
		if (ownerElement == null) {return;} 
		if (fields == null) {return;} 
		if (!(ownerElement instanceof Control)) {return;} 
		
		// Only ROW_DOWN does any work; every other move type goes to default and returns.
		switch(moveCursorType) {
		case ROW_DOWN:
			try {
				Control currentControl = (Control) ownerElement;
				Control videoComposite = VideoBuilder.getVideoComposite(currentControl);
				boolean currentRowFound = false;
				// Second pass wraps around to the first visible input field
				for ( int retry = 0; retry < 2; retry++ ) {
					for (int rowCount = 0; rowCount < fields.length; rowCount++) {
						for (int colCount = 0; colCount < fields[rowCount].length; colCount++) {
							if (fields[rowCount][colCount] == null) {continue;}
							if ((fields[rowCount][colCount].getScope() == VideoFieldScope.IO) ||
								(fields[rowCount][colCount].getScope() == VideoFieldScope.INPUT)) {
								if (fields[rowCount][colCount].getCustomWidgetAttached() != null) {
									if (fields[rowCount][colCount].getCustomWidgetAttached().getInternalWidget() != null) {
										if (fields[rowCount][colCount].getCustomWidgetAttached().getInternalWidget().isVisible()) {
											// On the second pass currentRowFound is ignored, so
											// the first eligible field in the grid gets focus;
											// this covers a current field in the last eligible row
											// and a current field that was never found.
											if (currentRowFound || (retry == 1)) {
												fields[rowCount][colCount].getCustomWidgetAttached().getInternalWidget().setFocus();
												return;
											} else {
												if (fields[rowCount][colCount].getCustomWidgetAttached().getInternalWidget() == videoComposite) {
													currentRowFound = true;
													// This break leaves only the column loop, so the
													// rest of the current row is skipped. Example: with
													// the current field at row 1, col 0, focus goes to
													// the first eligible field of row 2.
													break;
												} else {
													continue;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				// Failures in the scan are caught here and not rethrown, so moveCursor returns
				// normally; a VideoException is built from the localized message and the cause.
				new VideoException(ExceptionType.ERROR, Messages.getString("text.video.virtcurserr"), e);
			}

		default:
			break;
		}
	}
	
	/**
	 * The same two-pass scan without the guards; a null grid fails inside the try and lands in the
	 * catch.
	 */
	private static void focusVisibleField(Control currentControl, VideoField[][] fields) {
		try {
			Control videoComposite = VideoBuilder.getVideoComposite(currentControl);
			boolean currentRowFound = false;
			for ( int retry = 0; retry < 2; retry++ ) {
				for (int rowCount = 0; rowCount < fields.length; rowCount++) {
					for (int colCount = 0; colCount < fields[rowCount].length; colCount++) {
						if (fields[rowCount][colCount] == null) {continue;}
						if ((fields[rowCount][colCount].getScope() == VideoFieldScope.IO) ||
							(fields[rowCount][colCount].getScope() == VideoFieldScope.INPUT)) {
							if (fields[rowCount][colCount].getCustomWidgetAttached() != null) {
								if (fields[rowCount][colCount].getCustomWidgetAttached().getInternalWidget() != null) {
									if (fields[rowCount][colCount].getCustomWidgetAttached().getInternalWidget().isVisible()) {
										if (currentRowFound || (retry == 1)) {
											fields[rowCount][colCount].getCustomWidgetAttached().getInternalWidget().setFocus();
											return;
										} else {
											if (fields[rowCount][colCount].getCustomWidgetAttached().getInternalWidget() == videoComposite) {
												currentRowFound = true;
												break;
											} else {
												continue;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			new VideoException(ExceptionType.ERROR, Messages.getString("text.video.virtcurserr"), e);
		}		
	}
}
