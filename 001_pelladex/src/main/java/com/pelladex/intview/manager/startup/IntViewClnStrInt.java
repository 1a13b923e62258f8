/*
 * Marks the shared environment as a CLIENT process and only then creates an IntView for the given
 * session number.
 */
package com.pelladex.intview.manager.startup;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.video.IntViewEnviroment;

public class IntViewClnStrInt {

	public IntViewClnStrInt(String sessionNo) {
		IntViewEnviroment.CLIENT_TYPE=IntViewClientType.CLIENT;
		new IntView(sessionNo);
	}
	

}
