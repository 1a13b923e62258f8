package com.pelladex.intview.manager;

import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;

class IntViewVideo$ShellHandler implements ShellListener {
	private IntViewVideo video;

	IntViewVideo$ShellHandler(IntViewVideo video) {
		this.video = video;
	}
	
	/**
	 * Closing the shell exits the application with exit code 0.
	 */
	public void shellClosed(ShellEvent e) {
		video.exitApp(0);
	}

	public void shellActivated(ShellEvent e) {
	}

	public void shellDeactivated(ShellEvent e) {
	}

	public void shellDeiconified(ShellEvent e) {
	}

	public void shellIconified(ShellEvent e) {
	}
}
