/*
 * Tray menu action that shows the server's main window again if it is hidden.
 */
package com.pelladex.intview.videosrv;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class VideosrvUI$1 implements Listener {
	private VideosrvUI owner;
	
	VideosrvUI$1(VideosrvUI sub){ 
		owner = sub;
	}
	
	public void handleEvent(Event e) {
		if(!owner.shell.isVisible()) owner.shell.setVisible(true);
	}
}
