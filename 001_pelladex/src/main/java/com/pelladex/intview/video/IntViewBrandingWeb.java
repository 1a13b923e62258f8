package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;

import org.eclipse.rwt.branding.AbstractBranding;

////////////////////////////////////////////////////////////////////////////////////
//
//	class IntViewBrandingWeb
//	@explanation	:	IntView video branding for web. 
//						This class specifies the identification data for the web client
//
////////////////////////////////////////////////////////////////////////////////////
public class IntViewBrandingWeb extends AbstractBranding {

	// Text displayed when leaving or closing the web client
	public String getExitConfirmationText(){
		
		return Messages.getString("text.videowebexit");
	}
	
	// web client title
	public String getTitle(){
		
		// The title is a fixed string, so it does not follow the client locale set through
		// IntViewEnviroment.setClientLocale, unlike the exit text above.
		return "Northwind IntView Web client V. 2.1.7";
	}

	// Theme class id of the web client
	public String getThemeId(){
		
		return "com.pelladex.theme.velatheme";
	}
	
	/**
	 * Returns the fixed servlet name "main" for this branding.
	 */
	public String getServletName(){
		return "main";
	}
}
