/*
 * Holds the export manager and dashboard settings for views. The one-argument constructor leaves
 * dashboard mode off, the refresh time at 0 and preSql null. buildView accepts tokens but does
 * nothing with them.
 */
package com.pelladex.intview.sql.views;

import com.pelladex.intview.manager.ExportManager;

public class DftViewManager implements ISqlViewManager {
	
	private final ExportManager exportManager;
	private boolean dashboardMode = false;
	private int refreshTime = 0;
	private String preSql = null;
	
	public DftViewManager(ExportManager exportManager) {
		this.exportManager = exportManager;
	}

	public DftViewManager(ExportManager exportManager, boolean dashboardMode, int refreshTime, String preSql) {
		this(exportManager);
		this.dashboardMode = dashboardMode;
		this.refreshTime = refreshTime;
		this.preSql = preSql;
	}

	public boolean isDashboardMode() {
		return dashboardMode;
	}

	public int getRefreshTime() {
		return refreshTime;
	}

	public String getPreSql() {
		return preSql;
	}

	public ExportManager getExportManager() {
		return exportManager;
	}

	public void buildView(SqlToken[] sqlToken) {
	}
}
