/*
 * Shows a field value as a link that starts a call through the Skype library when clicked.
 * loadParameters reads the link type and target from the first two parameters; only type CALL
 * acts, so with any other type a click does nothing. Mouse-down and focus on the link update the
 * row and column position.
 */
package com.pelladex.intview.video.customwidgets;

import com.skype.Skype;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.video.VideoField;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;

public class CSkype extends GenericCustomWidget implements ManageableWidget,Listener {
	
	String linkType=null;
	String linkTarget=null;

	public CSkype(VideoField videoField) {
		super(videoField);
	}

	@Override
	@SneakyThrows
	public Control loadWidgetCorrelated(Composite comp) {
		try {
			Link myLink=null;
			// Only non-constant numeric fields are right-aligned.
			if ((videoField.getScope()==VideoFieldScope.CONSTANT) 
					|| (videoField.getType()!=VideoFieldType.NUMERIC)) 
				myLink=new Link(comp,SWT.NONE);
			else
				myLink=new Link(comp,SWT.RIGHT);

			// The value becomes a single anchor without an href, so a selection event's text is
			// the shown value, which target "?" uses as the callee.
			myLink.setText("<a>"+videoField.getFieldValue()+"</a>");
			myLink.addListener(SWT.MouseDown, this);
			myLink.addListener(SWT.FocusIn, this);
			myLink.addListener(SWT.Selection, new Listener() {
				@Override
				public void handleEvent(Event eve){
					try {
						String target=linkTarget;
						// "?" means the link text itself is the target
						if (linkTarget.equals("?"))
							target=eve.text;
						
						if (linkType.equals("CALL"))
							Skype.call(target);
					} catch (Exception e) {
						// A failed call is reported in an error dialog with the exception message,
						// or its toString when that is null, instead of leaving the listener.
						String excTxt=e.getMessage();
						if (excTxt==null)
							excTxt=e.toString();
						MessageBox ermsg=new MessageBox(eve.display.getActiveShell(),SWT.ICON_ERROR|SWT.OK);
						ermsg.setMessage(Messages.getString("default.error"));
						ermsg.setText(excTxt);
						ermsg.open();
					}
				}
			});
			return myLink;
		} catch (Exception eve) {
			throw new com.pelladex.intview.exceptions.VideoException(ExceptionType.ERROR,
					String.format(Messages.getString("error.video.generr"),getSymbolicName()),eve);
		}
	}

	@Override
	public void handleEvent(Event eve) {
		setRowColPosition();
	}
	
	@Override
	@SneakyThrows
	public void loadParameters(String[] parameters) {
		try {
			// Fewer than two parameters surface as a DataException; extra ones are ignored.
			linkType=parameters[0];
			linkTarget=parameters[1];
		} catch (Exception e) {
			throw new com.pelladex.intview.exceptions.DataException(ExceptionType.ERROR,
					String.format(Messages.getString("error.video.parmsmalformed"),getSymbolicName()),e);
		}
	}
	
	public static String getSymbolicName() {
		return Messages.getString("text.video.Skype");
	}

}
