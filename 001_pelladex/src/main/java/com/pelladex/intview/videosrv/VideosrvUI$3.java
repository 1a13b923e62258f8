/*
 * Shows the tray pop-up menu when the tray icon gets a menu-detect event, such as a right-click.
 */
package com.pelladex.intview.videosrv;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;

class VideosrvUI$3 implements Listener {
		private VideosrvUI owner;
		
		private final Menu menu;
		
		VideosrvUI$3(VideosrvUI sub, Menu me){
			owner = sub;
			menu = me;
		}
		
		public void handleEvent(Event e) {
			menu.setVisible(true);
		}
}
