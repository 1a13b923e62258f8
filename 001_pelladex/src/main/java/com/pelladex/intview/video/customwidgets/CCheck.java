/*
 * Renders a field as an SWT check box that maps its two states onto two configured strings. The
 * constructor reads the auto-enter attribute, loadParameters sets the checked and unchecked
 * strings, and loadWidgetCorrelated builds the box and normalises the field value. Toggling writes
 * the matching string back to the field. With auto-enter on, the same selection also submits the
 * form. Focus events, registered only when online video events are on, highlight the box and
 * record the row/column position.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoAttribute;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import lombok.SneakyThrows;

public class CCheck extends GenericCustomWidget implements ManageableWidget, SelectionListener, Listener {

	/**
	 * Field value meaning "checked"; comes from params[0].
	 */
	private String checkedValue = null;
	/**
	 * Field value meaning "unchecked"; params[1], or a single space when only one parameter is
	 * given.
	 */
	private String uncheckedValue = null;
	/**
	 * When true, ticking or clearing the box submits the form through forceEnter.
	 */
	protected boolean autoEnter = false;

	public CCheck(VideoField videoField) {
		super(videoField);
		this.locInit();
	}


	/**
	 * Called from the constructor, so autoEnter reflects the field attributes before any widget is
	 * built.
	 */
	protected void locInit(){
		autoEnter = false;
		this.checkProperties();
	}


	@SneakyThrows
	public Control loadWidgetCorrelated(Composite compo) {
		try{

			Button check = new Button(compo, SWT.CHECK);
			// Registered before the auto-enter Selection listener; SWT calls listeners in the
			// order added, so widgetSelected stores the new value before handleEvent submits the
			// form.
			check.addSelectionListener(this);
			if (IntViewEnviroment.ONLINE_VIDEO_EVENT){
				check.addListener(SWT.FocusIn, this);
				check.addListener(SWT.FocusOut, this);
			}

			if (this.autoEnter){
				check.addListener(SWT.Selection, this);
			}
			check.setEnabled(true);
			// Output fields show their state but cannot be toggled.
			if (videoField.getScope() == VideoFieldScope.OUTPUT){
				check.setEnabled(false);
			}

			String actualValue = videoField.getFieldValue();

			//Se viene chiamato ma non è ancora stato inizializzato
			//presuppongo che sia a false
			if (!actualValue.equals(uncheckedValue) && !actualValue.equals(checkedValue)){
				videoField.setFieldValue(uncheckedValue);
			}
			// actualValue still holds the value read before normalisation, so an unrecognised
			// value leaves the box cleared, matching the unchecked value just stored.
			check.setSelection(actualValue.equals(checkedValue));
			return check;
		}catch(Exception ex){
			throw new VideoException(ExceptionType.ERROR,
					String.format(Messages.getString("error.video.generr"), CCheck.getSymbolicName()), ex);
		}
	}

	/**
	 * Metodo per la verifica della proprietà del widget:
	 * - autoenter
	 */
	protected void checkProperties() {
		VideoAttribute autoenter = (VideoAttribute) this.videoField.getAttributes().get(VideoAttributeType.FIELD_AUTO_ENTER);
		// A missing attribute counts as off; a present attribute must also be active.
		this.autoEnter = autoenter != null && autoenter.isActive();
	}


	@Override
	@SneakyThrows
	public void loadParameters(String[] params) {
		try{
			checkedValue = params[0];
			// A single parameter is enough. An empty array fails on params[0] and is reported as
			// malformed parameters.
			if(params.length > 1){
				uncheckedValue = params[1];
			}else{
				uncheckedValue = " ";
			}
		}catch(Exception ex){
			throw new DataException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), CCheck.getSymbolicName()), ex);
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {

	}

	@Override
	public void handleEvent(Event event) {
		// Focus in marks the current row/column and paints the box blue; focus out restores the
		// default background.
		if (event.type == SWT.FocusIn){
			setRowColPosition();
			if(event.widget instanceof Button){
				((Button) event.widget).setBackground(event.widget.getDisplay().getSystemColor(SWT.COLOR_BLUE));
			}
		}
		if (event.type == SWT.FocusOut){
			if(event.widget instanceof Button){
				((Button) event.widget).setBackground(null);  
			}
		}

		// Selection reaches this listener only when it was registered for auto-enter, and
		// autoEnter is checked again here.
		if (event.type == SWT.Selection){
			if (this.autoEnter){
				//provoco l'invio della form
				this.forceEnter(event.widget);
			}
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		setRowColPosition();
		Button chk = ((Button)e.widget);
		// The state after the click decides which configured string is written to the field.
		if (chk.getSelection()){
			videoField.setFieldValue(checkedValue);
		}else{
			videoField.setFieldValue(uncheckedValue);
		}
		// Takes focus so that the box counts as the focused control after a click.
		chk.forceFocus();
	}

	public static String getSymbolicName(){
		return Messages.getString("text.video.checkbox");
	}
}
