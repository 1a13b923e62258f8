/*
 * Web entry point: marks the environment as WEB and turns off online video events and command
 * button prefixes before opening session "1". It then returns 0.
 */
package com.pelladex.intview.manager.startup;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.video.IntViewEnviroment;

import org.eclipse.rap.rwt.application.EntryPoint;

public class IntViewWebStr implements EntryPoint {

	@SuppressWarnings("deprecation")
	@Override
	public int createUI() {

		IntViewEnviroment.CLIENT_TYPE = IntViewClientType.WEB;

		IntViewEnviroment.ONLINE_VIDEO_EVENT = false;

		IntViewEnviroment.COMMAND_BUTTONS_PREFIX = false;

		new IntView("1");

		return 0;
	}

}
