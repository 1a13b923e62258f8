/*
 * Closes the signature editor by disposing its shell, which ends open()'s loop with saved still
 * false.
 */
package com.pelladex.common.SWTUI;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class SignatureEditor$CancelListener implements Listener {
	private SignatureEditor editor;
	
	SignatureEditor$CancelListener(SignatureEditor editor) {
		this.editor = editor;
	}
	
	public void handleEvent(Event event) {
		editor.dialogShell.dispose();
	}
}
