/*
 * Tray menu action that hides the server's main window if it is currently visible.
 */
package com.pelladex.intview.videosrv;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class VideosrvUI$2 implements Listener {
	private VideosrvUI owner;
	
	VideosrvUI$2(VideosrvUI sub){ 
		owner = sub;
	}
	
	public void handleEvent(Event e) {
		if(owner.shell.isVisible()) owner.shell.setVisible(false);
	}
}
