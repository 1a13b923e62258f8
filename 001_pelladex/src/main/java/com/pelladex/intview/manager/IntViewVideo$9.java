/*
 * Opens a QuerySWTUI of the NORMAL query type on the display of the video's shell when the event
 * fires.
 */
package com.pelladex.intview.manager;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.query.SWTUI.QuerySWTUI;
import com.pelladex.query.business.IDBQuery.QueryType;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class IntViewVideo$9 implements Listener {
	private IntViewVideo video;

	IntViewVideo$9(IntViewVideo video) {
		this.video = video;
	}

	public void handleEvent(Event event) {
		// The client-type check comes first, so in the web client only the no-web message appears
		// and no query window is created.
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			video.showNoWebMessage();
			return;
		}

		new QuerySWTUI(QueryType.NORMAL, video.shell.getDisplay());

	}
}
