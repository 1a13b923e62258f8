/*
 * Handles a click made in help mode. It cancels the click, shows the wait cursor and removes the
 * video's help filter from MouseDown. It then opens a HelpViewer on the help object that the
 * manager returns for the clicked control, together with the extension manager's help files path.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.HelpException;
import com.pelladex.intview.help.HelpViewer;
import com.pelladex.intview.video.views.CustCComboCli;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$22 implements Listener {
	private IntViewVideo video;

	IntViewVideo$22(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event e) {
		try {
			e.doit = false;
			video.shell.setCursor(video.waitCursor);
			// The filter is removed before the viewer is built, so it stays removed even if a
			// later step throws.
			video.display.removeFilter(SWT.MouseDown, video.helpFilter);
			HelpViewer hlpViewer = new HelpViewer(video.shell);

			// A widget that is not a Control has no help owner and is reported as a warning
			// through showError.
			if (!(e.widget instanceof Control)) {
				throw new HelpException(ExceptionType.WARNING, Messages
						.getString("error.manager.helpnoprv"), null);
			}

			Control nOwner = (Control) e.widget;
			// A child of a CustCComboCli is replaced by the combo itself, so the help lookup uses
			// the whole combo rather than its inner part.
			if (nOwner.getParent() instanceof CustCComboCli) {
				nOwner = nOwner.getParent();
			}

			hlpViewer.open(video.manager.getHelpObj(nOwner), video.manager
					.getExtensionMgr().getEnvHelpFilesPath());

		}
		catch (Exception ex) {
			video.showError(ex);
		}
	}
}
