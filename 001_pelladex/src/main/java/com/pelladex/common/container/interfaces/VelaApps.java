package com.pelladex.common.container.interfaces;

import com.pelladex.common.business.PropertyManager;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;

/**
 * Applicazione caricabile in un contenitore (QuerySWTUI, SpoolUI).
 */
public interface VelaApps {

	/**
	 * Implementations are loaded by containers such as QuerySWTUI and SpoolUI; each method's
	 * contract comes from the calling container.
	 */
	public boolean appClose();

	public Composite appLoad(Composite container, PropertyManager propertyManager);

	public boolean appRestart(PropertyManager propertyManager);

	public String getAppName();

	public boolean setMenu(Menu menu);
}
