/*
 * Builds the same combo as CCombo, with an identical web path; on the client it passes true
 * instead of false as the third CustCComboCli argument. Parameter splitting and validation are
 * inherited unchanged.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustCComboCli;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CComboBig extends CCombo implements ManageableWidget, SelectionListener {
	
	public CComboBig(VideoField videoField) {
		super(videoField);
	}

	/**
	 * Overridden so that build errors name this widget. getSymbolicName is static and CCombo's
	 * would be used otherwise, so errors from inherited methods such as loadParameters still carry
	 * the plain combo name.
	 */
	@Override
	@SneakyThrows
	public Control loadWidgetCorrelated(Composite parent) {
		try {
			if (IntViewEnviroment.CLIENT_TYPE==IntViewClientType.CLIENT) {
				Control ox;
				ox=new CustCComboCli(parent,SWT.FLAT,true);
				loadComboDefaults((CustCComboCli)ox);
				return ox;
			} else if (IntViewEnviroment.CLIENT_TYPE==IntViewClientType.WEB) {
				Control ox;
				ox=new Combo(parent,SWT.DROP_DOWN);
				loadComboDefaultsWeb((Combo)ox);
				return ox;
			} else
				return null;
		} catch (Exception e) {
			throw new com.pelladex.intview.exceptions.VideoException(ExceptionType.ERROR,
					String.format(Messages.getString("error.video.generr"),getSymbolicName()),e);
		}
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.ComboBig");
	}

}
