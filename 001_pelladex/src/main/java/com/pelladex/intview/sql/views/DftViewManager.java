package com.pelladex.intview.sql.views;

import com.pelladex.intview.manager.ExportManager;

/**
 * Gives views the export manager passed in at construction.
 */
public class DftViewManager implements ISqlViewManager {
	
	private final ExportManager exportManager;
	
	public DftViewManager(ExportManager exportManager) {
		this.exportManager = exportManager;
	}

	public ExportManager getExportManager() {
		return exportManager;
	}

	/**
	 * Does nothing with the tokens.
	 */
	public void buildView(SqlToken[] sqlToken) {
	}
}
