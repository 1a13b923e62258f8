/*
 * Runs on the UI thread through showEvent's syncExec. It maps one message to a tray state by text
 * patterns, then appends the message to the log table if it should be shown. Tray index 0 is idle,
 * 1 is working and 2 is error.
 */
package com.pelladex.print.server;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.TableItem;

class SpoolServerUI$6 implements Runnable {
	private SpoolServerUI owner;
	private final String text;
	private final boolean logVisible;

	SpoolServerUI$6(SpoolServerUI ui, String s, boolean z) {
		owner = ui;
		text = s;
		logVisible = z;
	}

	@Override
	public void run() {
		// l'icona di stato esiste solo se la system tray e' disponibile
		if (owner.trayItem != null) {
			if ((text.startsWith("Destinatario:") && !text.contains("Messaggio inviato correttamente")) ||
					text.endsWith("- 500") || text.startsWith("MERR")) {
				owner.trayItem.setToolTipText(owner.statusTexts[2]);
				owner.trayItem.setImage(owner.statusImages[2]);
			} else if (!owner.trayItem.getToolTipText().equals(owner.statusTexts[2])
					&& text.contains("Apertura connessione con host")) {
				// The error state is sticky: once the tooltip holds the error text, these working
				// and idle branches no longer match.
				owner.trayItem.setToolTipText(owner.statusTexts[1]);
				owner.trayItem.setImage(owner.statusImages[1]);
			} else if (!owner.trayItem.getToolTipText().equals(owner.statusTexts[2])
					&& text.contains(" Fine connessione con host")) {
				owner.trayItem.setToolTipText(owner.statusTexts[0]);
				owner.trayItem.setImage(owner.statusImages[0]);
			}
		}
		// A row is added when the sender flagged the message as visible or verbose is on; "MERR"
		// lines set the error icon but are never highlighted red.
		if (logVisible || owner.verboseButton.getSelection()) {
			TableItem item = new TableItem(owner.table, SWT.NONE);
			item.setText(text);
			if ((text.startsWith("Destinatario:") && !text.contains("Messaggio inviato correttamente"))
					|| text.endsWith("- 500")) {
				item.setBackground(owner.highlightColor);
			}
		}
	}
}
