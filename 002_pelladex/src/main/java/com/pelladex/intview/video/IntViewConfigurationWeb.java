/*
 * Configures the RAP web application. It registers IntViewWebStr as the entry point at browser
 * path /iw, with a page title and HTML shown while loading. It also sets SWT compatibility mode,
 * which in RAP lets UI code use blocking calls the way a desktop SWT event loop does.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.manager.startup.IntViewWebStr;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.rap.rwt.application.Application;
import org.eclipse.rap.rwt.application.ApplicationConfiguration;
import org.eclipse.rap.rwt.client.WebClient;

/*
 * Classe applicativa per web client
 */

@SuppressWarnings("restriction")
public class IntViewConfigurationWeb implements ApplicationConfiguration{

	@Override
	public void configure(Application application) {        


		final Map<String, String> properties = new HashMap<String, String>();
		properties.put(WebClient.PAGE_TITLE, "Vela IntView Web client V. 4.2.3");
		properties.put(WebClient.BODY_HTML, "<big>Caricamento applicazione<big>");
		//Imposta il tag del path per il browser
		application.addEntryPoint( "/iw", IntViewWebStr.class, properties );	
		application.setOperationMode(Application.OperationMode.SWT_COMPATIBILITY);
	}
}
