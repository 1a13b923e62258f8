/*
 * Renders a flat push button that copies a value into another field of the same record and then
 * submits the screen. loadParameters resolves the target field and the value expression.
 * loadWidgetCorrelated builds the button and registers this object for both its selection and its
 * custom event. On click, widgetSelected writes the value (truncated to the target length),
 * refreshes the target's control when online events are off, and feeds a synthetic Enter KeyDown
 * to the active record.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustButtonBase;
import com.pelladex.intview.video.views.CustButtonBuilder;
import com.pelladex.intview.video.views.CustCComboCli;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

import lombok.SneakyThrows;

public class CButton extends GenericCustomWidget implements ManageableWidget, SelectionListener, Listener {

	/**
	 * Field that receives the value on click; stays null until loadParameters succeeds, and a
	 * click then does nothing beyond updating the row/column position.
	 */
	private VideoField targetField = null;
	/**
	 * Either a literal to copy, or "?" meaning copy this button's own field value.
	 */
	private String valueExpr = null;

	public CButton(VideoField videoField) {
		super(videoField);
	}

	@Override
	@SneakyThrows
	public void loadParameters(String[] params) {
		try{
			// params[0] is a field name looked up in the parent record; the first match is used.
			// params[1] is the value expression, so fewer than two parameters fail here.
			targetField = videoField.getFather().getFieldByName(params[0])[0];
			valueExpr = params[1];

		} catch (Exception ex){
			// Application exceptions from the lookup pass through unchanged; anything else, such
			// as an index out of range, is wrapped as malformed parameters.
			if (ex instanceof IntViewException)
				throw ex;
			throw new DataException(ExceptionType.ERROR, String.format(Messages.getString("error.video.parmsmalformed"), CButton.getSymbolicName()), ex);
		}
	}

	@SneakyThrows
	public Control loadWidgetCorrelated(Composite compo) {
		try{
			CustButtonBuilder custButton = new CustButtonBuilder(compo, SWT.FLAT);
			CustButtonBase buttonCust = custButton.getCustButton();
			buttonCust.addSelectionListener(this);
			// The custom event type from VideoBuilder is routed to handleEvent, which only records
			// the row/column position.
			buttonCust.addListener(VideoBuilder.getCustButtonSelList(), this);

			// The field value doubles as the button label; an empty value hides the button instead
			// of showing a blank one.
			if (videoField.getFieldValue().isEmpty()){
				buttonCust.setVisible(false);
			}else{
				buttonCust.setText(videoField.getFieldValue());
			}
			return buttonCust;
		}catch(Exception ex){
			throw new VideoException(ExceptionType.ERROR, 
					String.format(Messages.getString("error.video.generr"), CButton.getSymbolicName()), ex);
		}
	} 

	public static String getSymbolicName(){
		return Messages.getString("text.video.custbutton");
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent arg0) {

	}

	@Override
	public void widgetSelected(SelectionEvent se) {
		setRowColPosition();
		if(targetField != null){
			// Example: target length 3 and valueExpr "ABCDE" store "ABC" in the field.
			String actualValue = valueExpr.equals("?") ?  videoField.getFieldValue() : valueExpr;
			if (actualValue.length() > targetField.getLen()){
				targetField.setFieldValue(actualValue.substring(0, targetField.getLen()));
			}else{
				targetField.setFieldValue(actualValue);
			}
			// With online video events off, the target's control is not refreshed from the field
			// automatically, so its text is pushed directly for the three control types handled.
			if (!IntViewEnviroment.ONLINE_VIDEO_EVENT){
				Control targetCtrl = targetField.getCustomWidgetAttached().getInternalWidget();
				if (targetCtrl instanceof CustCComboCli){
					((CustCComboCli)targetCtrl).setText(actualValue);
				}else if (targetCtrl instanceof Text){
					((Text)targetCtrl).setText(actualValue);	
				}else if(targetCtrl instanceof Combo){
					((Combo)targetCtrl).setText(actualValue);	
				}
			}
			// Provoco la procedura di invio
			Display display=se.widget.getDisplay();
			// The value is stored before this synthetic Enter is dispatched, so the submit sees
			// the new value.
			Event event = new Event();
			event.keyCode=SWT.CR;
			Control focusControl = display.getFocusControl();
			Composite father = focusControl.getParent();
			event.display=display;
			// The event claims to come from the parent of the focused control, not from the
			// button, so the record handles it as Enter typed in the current field.
			event.widget=father;
			event.type=SWT.KeyDown;
			targetField.getFather().getFather().getManager().getActiveRecord().handleEvent(event);
		}
	}

	@Override
	public void handleEvent(Event arg0) {
		setRowColPosition();
	}

}
