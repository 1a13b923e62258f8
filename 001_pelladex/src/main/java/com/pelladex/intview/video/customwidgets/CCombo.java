/*
 * Shows a video field as a drop-down list, either free-text or fixed, where fixed entries are
 * "code;label" pairs. loadParameters must run before the widget is built: it splits the entries
 * into comboPrivatesValues and comboValues and sets fixedCombo. loadWidgetCorrelated then builds a
 * client or web combo, fills it from getShownValues and shows the label that matches the raw field
 * value. On validation a fixed combo writes the code at the selected index to the field; other
 * combos use the inherited check.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustCComboCli;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class CCombo extends IOCustomWidget implements ManageableWidget, SelectionListener {
	
	/**
	 * Entries shown in the list; after loadParameters a "code;label" entry holds only its label.
	 */
	protected String[] comboValues=null;
	/**
	 * Codes parallel to comboValues by index; an entry without ";" is its own code.
	 */
	protected String[] comboPrivatesValues=null;
	/**
	 * Set when any entry contains ";"; validation then writes the code at the selected index
	 * rather than the shown text.
	 */
	protected boolean fixedCombo=false;
	protected String[] comboTranslatedValues=null;
	
	public CCombo(VideoField videoField) {
		super(videoField);
	}

	/**
	 * Any failure is rethrown as a VideoException. getSymbolicName is static, so the message here
	 * always uses the plain combo's name.
	 */
	@Override
	@SneakyThrows
	public Control loadWidgetCorrelated(Composite parent) {
		try {
			if (IntViewEnviroment.CLIENT_TYPE==IntViewClientType.CLIENT) {
				Control ox;
				ox=new CustCComboCli(parent,SWT.FLAT,false);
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
	
	/**
	 * The web combo always listens for traversal and focus, but listens for selection and
	 * modification only when autoEnter is set.
	 */
	protected void loadComboDefaultsWeb(Combo mycombo) {
		mycombo.setItems(getShownValues());
		mycombo.setText(setComboText(videoField.getFieldRawValue()));
		mycombo.addTraverseListener(this);
		mycombo.addFocusListener(this);
		if (autoEnter) mycombo.addSelectionListener(this);
		if (autoEnter) mycombo.addModifyListener(this);
		if (IntViewEnviroment.ONLINE_VIDEO_EVENT && (uppercase || numeric) && (!fixedCombo))
			mycombo.addVerifyListener(this);
		if (videoField.isOnlyOutput()) mycombo.setEnabled(false);
	}
	
	/**
	 * Unlike the web version, traversal needs online mode and modification also listens in online
	 * mode. Fixed combos are not editable, and free-text ones are limited to the field's column
	 * count.
	 */
	protected void loadComboDefaults(CustCComboCli mycombo) {
		mycombo.setItems(getShownValues());
		mycombo.setText(setComboText(videoField.getFieldRawValue()));
		if (IntViewEnviroment.ONLINE_VIDEO_EVENT)
			mycombo.addTraverseListener(this);
		mycombo.addFocusListener(this);
		if (autoEnter) mycombo.addSelectionListener(this);
		if (fixedCombo) mycombo.setEditable(false);
		if (IntViewEnviroment.ONLINE_VIDEO_EVENT || autoEnter) mycombo.addModifyListener(this);
		if (IntViewEnviroment.ONLINE_VIDEO_EVENT && (uppercase || numeric) && (!fixedCombo))
			mycombo.getTextWidget().addVerifyListener(this);
		if (videoField.isOnlyOutput()) mycombo.setEnabled(false);
		if (!fixedCombo) mycombo.setTextLimit(videoField.getFieldCoordinates().getNumOfCols());
		mycombo.setSelection(new Point(0,0));
	}
	
	/**
	 * A free-text combo shows the raw value unchanged. Otherwise the result is the shown label at
	 * the index of the exactly matching code: raw "S" with codes {"A","S"} gives the second label,
	 * and no match gives an empty string.
	 */
	protected String setComboText(String ofvalue) {
		if (!fixedCombo) return ofvalue;
		for (int i=0;i<comboPrivatesValues.length;i++){
			if (comboPrivatesValues[i].equals(ofvalue))
				return getShownValues()[i];
		}
		return "";
	}
	
	@Override
	public boolean checkWidgetValue(Widget currentWidget) {
		if ((fixedCombo) && ((currentWidget instanceof CustCComboCli)||(currentWidget instanceof Combo))) {
			int selectedOne=0;
			try {
				if ((videoField.getScope()==VideoFieldScope.CONSTANT)
						|| (videoField.getScope()==VideoFieldScope.OUTPUT))
					return true;
				if (currentWidget instanceof CustCComboCli)
					selectedOne=((CustCComboCli)(currentWidget)).getSelectionIndex();
				else if (currentWidget instanceof Combo)
					selectedOne=((Combo)(currentWidget)).getSelectionIndex();
				// Index -1 means nothing is selected; this is accepted and the field value stays
				// unchanged.
				if (selectedOne < 0) //fieldempty
					return true;
				videoField.setFieldValue(comboPrivatesValues[selectedOne]);
				return true;
			} catch (Exception eve) {
				if (currentWidget instanceof CustCComboCli) {
					((CustCComboCli)currentWidget).setText("");
					((CustCComboCli)currentWidget).setFocus();
				} else if (currentWidget instanceof Combo){
					((Combo)currentWidget).setText("");
					((Combo)currentWidget).setFocus();
				} else if (currentWidget instanceof Text){
					((Text)currentWidget).setText("");
					((Text)currentWidget).setFocus();
				}
				MessageBox ermsg=new MessageBox(currentWidget.getDisplay().getActiveShell(),
						SWT.ICON_ERROR|SWT.OK);
				ermsg.setText(Messages.getString("default.error"));
				String excTxt=eve.getMessage();
				if (excTxt==null)
					excTxt=eve.toString();
				ermsg.setMessage(excTxt);
				ermsg.open();
				return false;
			}
		} else return super.checkWidgetValue(currentWidget); 
	}
	
    @Override
	public void widgetDefaultSelected(SelectionEvent selev) {
		return;
	}

	@Override
	public void widgetSelected(SelectionEvent selev) {
		// A pick acts like pressing Enter only with autoEnter, the same condition under which this
		// listener is registered.
		if (autoEnter)
			forceEnter(selev.widget);
		return;
	}

	@Override
	@SneakyThrows
	public void loadParameters(String[] parameters) {
		// comboValues is the caller's own array, so the splitting below rewrites the caller's
		// entries to labels. super receives them first, still unsplit.
		comboValues=parameters;
		super.loadParameters(parameters);
		fixedCombo=false;
		comboPrivatesValues=new String[comboValues.length];
		try {
			int jux;
			for (int i=0;i<comboValues.length;i++) {
				// Splits on the first ";": "A;Active" gives code "A" and label "Active", while
				// "A;B;C" gives code "A" and label "B;C".
				jux=comboValues[i].indexOf(";");
				if (jux<0) {
					comboPrivatesValues[i]=comboValues[i];
					continue;
				} else {
					if (!fixedCombo) fixedCombo=true;
					comboPrivatesValues[i]=comboValues[i].substring(0,jux);
					comboValues[i]=comboValues[i].substring(jux+1);
					String fxval=comboValues[i];
				}
			}
			if (fixedCombo) defaultWidth=true;
		} catch (Exception e) {
			throw new com.pelladex.intview.exceptions.VideoException(ExceptionType.ERROR,
					String.format(Messages.getString("error.video.loaderr"),getSymbolicName()),e);
		}
	}
	
	/**
	 * Only a fixed combo can show translated labels: the value written back is the code at the
	 * selected index, not the label.
	 */
	public boolean isTranslableCombo() {
		return fixedCombo;
	}

	public String[] getComboValues() {
		return comboValues;
	}

	/**
	 * Labels to show instead of the values, by position; a null entry keeps the value.
	 */
	public void setComboTranslatedValues(String[] translatedValues) {
		comboTranslatedValues=translatedValues;
	}

	/**
	 * Overlays translations by position and falls back to comboValues where the translation array
	 * is shorter or holds null. For example, values {"Active","Off"} with translations {"On"} give
	 * {"On","Off"}.
	 */
	protected String[] getShownValues() {
		if (comboTranslatedValues==null) return comboValues;
		String[] shown=new String[comboValues.length];
		for (int i=0;i<shown.length;i++)
			shown[i]=(i<comboTranslatedValues.length && comboTranslatedValues[i]!=null) ? comboTranslatedValues[i] : comboValues[i];
		return shown;
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.Combo");
	}

}
