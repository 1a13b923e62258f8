/*
 * Shows a message box on the video's shell, with the icon chosen from the buffer type and the
 * title from the localized default message text.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ControlBufferType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

class IntViewVideo$20 implements Runnable {
	private IntViewVideo video;
	private final ControlBufferType type;
	private final String message;

	IntViewVideo$20(IntViewVideo video, final ControlBufferType type,
			final String message) {
		this.video = video;
		this.type = type;
		this.message = message;
	}

	public void run() {

		// Buffer types other than info, warning and error fall to the default branch and keep a
		// plain OK box with no icon.
		int alertType = SWT.OK;

		switch (type) {
		case MSG_INFO:
			alertType = SWT.OK | SWT.ICON_INFORMATION;
			break;
		case MSG_WARNING:
			alertType = SWT.OK | SWT.ICON_WARNING;
			break;
		case MSG_ERROR:
			alertType = SWT.OK | SWT.ICON_ERROR;
			break;
		default:
			break;
		}

		// open() blocks until the user closes the box, so run() returns only after the message has
		// been dismissed.
		MessageBox mb = new MessageBox(video.shell, alertType);
		mb.setMessage(message);
		mb.setText(Messages.getString("default.message"));
		mb.open();

	}
}
