/*
 * Wraps the subfile scroll decoration of a video record and forwards widget creation, coordinate
 * lookup and parameter loading to a client or web delegate. The constructor creates only the
 * delegate matching IntViewEnviroment.CLIENT_TYPE, and every forwarding method tests the same
 * value, so that value must not change after construction. For any other client type no delegate
 * exists, and the methods return null or do nothing.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.SflDecorationVideoCoordinate;
import com.pelladex.intview.video.VideoRecord;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Subfile scroll decoration, delegating to the client or web implementation
 */
public class SubfileDecoration extends GenericCustomWidget {
	private SubfileDecorationCli cliDelegate = null;
	private SubfileDecorationWeb webDelegate = null;

	public SubfileDecoration(VideoRecord videoRecord) {
		// No video field is passed because the decoration belongs to the whole record; the
		// delegate reads the coordinates from the record instead.
		super(null);
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			this.cliDelegate = new SubfileDecorationCli(videoRecord);
			return;
		}
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			this.webDelegate = new SubfileDecorationWeb(videoRecord);
			return;
		}
	}

	@Override
	public Control loadWidgetCorrelated(Composite parentComposite) {
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			return this.cliDelegate.loadWidgetCorrelated(parentComposite);
		}
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			return this.webDelegate.loadWidgetCorrelated(parentComposite);
		}
		// Reached only for a client type other than CLIENT or WEB, when no delegate was created.
		return null;
	}

	public SflDecorationVideoCoordinate getCoordinate() {
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			return this.cliDelegate.getCoordinate();
		}
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			return this.webDelegate.getCoordinate();
		}
		return null;
	}
	
	@Override
	public void loadParameters(String[] parms) {
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			this.cliDelegate.loadParameters(parms);
			return;
		}
		if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
			this.webDelegate.loadParameters(parms);
			return;
		}
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.dftsfldec");
	}

}
