/*
 * Lets a view ask for a build from tokens and reach the export manager.
 */
package com.pelladex.intview.sql.views;

import com.pelladex.intview.manager.ExportManager;

public interface ISqlViewManager {
	public void buildView(SqlToken[] sqlToken);
	
	public ExportManager getExportManager();
}
