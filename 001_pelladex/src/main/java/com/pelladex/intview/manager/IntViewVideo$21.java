/*
 * Links the extension tab folder to its extensions through a map from each CTabItem to its
 * GenericExtension. Selecting a tab deactivates every active, attached extension and then
 * activates the one mapped to the new tab. Default-selecting a tab detaches its extension into a
 * GenericExtensionVideo. Both handlers pass the video's top toolbar and menu bar to activation and
 * deactivation, and they report failures through showError.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.extensions.GenericExtension;
import com.pelladex.intview.extensions.GenericExtensionVideo;

import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class IntViewVideo$21 implements SelectionListener {
	private IntViewVideo video;
	private final HashMap tabExtensions;

	IntViewVideo$21(IntViewVideo video, final HashMap tabExtensions) {
		this.video = video;
		this.tabExtensions = tabExtensions;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		if (!(e.widget instanceof CTabFolder)) {
			return;
		}

		int idxTab = ((CTabFolder) e.widget).getSelectionIndex();
		// Both -1 (no selection) and index 0 return here, so the first tab is never detached; it
		// is also the tab that both handlers fall back to.
		if (idxTab <= 0) {
			return;
		}

		CTabItem itemTab = ((CTabFolder) e.widget).getItem(idxTab);

		GenericExtension extension = (GenericExtension) tabExtensions
				.get(itemTab);
		// Only an extension that is mapped to the tab, attached and detachable goes on; in any
		// other case the folder is left unchanged.
		if (extension == null) {
			return;
		}
		if (!extension.isAttached()) {
			return;
		}
		if (!extension.isDetacchable()) {
			return;
		}

		try {
			// An active extension is deactivated against the shared bars before it is moved out of
			// the folder.
			if (extension.isActive()) {
				extension.deactivateExtension(video.topToolBar, video.menuBar);
			}

			// The GenericExtensionVideo is built from the extension and its tab item, and the
			// folder is then sent back to tab 0.
			new GenericExtensionVideo(extension, ((CTabFolder) e.widget)
					.getItem(idxTab));
			((CTabFolder) e.widget).setSelection(0);
		}
		catch (Exception ex) {
			video.showError(ex);
		}
	}

	public void widgetSelected(SelectionEvent e) {
		if (!(e.widget instanceof CTabFolder)) {
			return;
		}

		int idxTab = ((CTabFolder) e.widget).getSelectionIndex();
		if (idxTab == -1) {
			return;
		}

		CTabItem itemTab = ((CTabFolder) e.widget).getItem(idxTab);

		// Every extension that is both active and attached is deactivated first, so the previous
		// tab's extension is switched off before the new one is switched on.
		for (Iterator iter = tabExtensions.values().iterator(); iter.hasNext();) {
			GenericExtension curExt = (GenericExtension) iter.next();

			if (curExt.isActive() && curExt.isAttached()) {
				curExt.deactivateExtension(video.topToolBar, video.menuBar);
			}
		}

		GenericExtension extension = (GenericExtension) tabExtensions
				.get(itemTab);
		// A tab with no mapped extension stays selected, and nothing is activated.
		if (extension == null) {
			return;
		}
		// Selecting the tab of a detached extension sends the folder back to tab 0 without
		// activating anything.
		if (!extension.isAttached()) {
			((CTabFolder) e.widget).setSelection(0);
			return;
		}

		try {
			extension.activateExtension(video.topToolBar, video.menuBar);
		}
		catch (Exception ex) {
			video.showError(ex);
		}
	}
}
