/*
 * A variant of the SQL combo that builds its own drop-down instead of calling the inherited widget
 * creation. After loading any dependent query data, it creates a CustCComboCli on the desktop
 * client or a plain SWT drop-down Combo on the web client. Each is filled by the matching
 * inherited defaults loader. Any other client type yields null.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustCComboCli;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import lombok.SneakyThrows;

public class CComboSqlBig extends CComboSql implements ManageableWidget,
		SelectionListener {

	public CComboSqlBig(VideoField videoField) {
		super(videoField);
	}

	@SneakyThrows
	public Control loadWidgetCorrelated(Composite parent) {
		loadDynData();
		locInit();
		// Failures while building the control are wrapped in a VideoException that names this
		// widget.
		try {
			if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
				CustCComboCli c = null;

				c = new CustCComboCli(parent, SWT.FLAT, true);
				loadComboDefaults(c);
				return c;

			} else if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.WEB) {
				Combo c = null;

				c = new Combo(parent, SWT.DROP_DOWN);
				loadComboDefaultsWeb(c);
				return c;
			}
			return null;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, String.format(
					Messages.getString("error.video.generr"),
					getSymbolicName()), e);
		}
	}

	/**
	 * Being static, this hides the parent's method rather than overriding it. Calls in this class
	 * use this name, but CComboSql.loadParameters still reports the parent's name.
	 */
	public static String getSymbolicName() {
		return Messages.getString("text.video.ComboSqlBig");
	}

}
