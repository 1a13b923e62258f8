/*
 * Chooses the button implementation from the global client type at construction: CLIENT gets the
 * self-painted CustButtonCli, WEB gets CustButtonWeb, which wraps a native push button.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;

import org.eclipse.swt.widgets.Composite;

/**
 * bUTTON BUILDER
 */
public class CustButtonBuilder {

	private CustButtonBase button = null;
	
	public CustButtonBuilder(Composite parent, int style) {
		
		// A client type matching neither case leaves button null, so getCustButton then returns
		// null.
		switch (IntViewEnviroment.CLIENT_TYPE) {
		
		case CLIENT:

			this.button = new CustButtonCli(parent, style);

			break;

		case WEB:

			this.button = new CustButtonWeb(parent, style);

			break;		
		}
	}
	
	public CustButtonBase getCustButton () {
		
		return button;
		
	}

}
