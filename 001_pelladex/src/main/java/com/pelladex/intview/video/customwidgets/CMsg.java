/*
 * Picks at construction how a message field is shown. Constant and output fields get a hidden
 * label, and their trimmed value becomes the program message on the manager reached through two
 * parent levels. Other scopes get a normal input/output widget. Parameters are ignored.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.video.VideoField;

import lombok.SneakyThrows;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CMsg extends GenericCustomWidget implements ManageableWidget {
	private GenericCustomWidget delegate=null;
	private boolean hidden=false;
	
	public CMsg(VideoField videoField) {
		super(videoField);
		resetDefaultWidth();
	}
	
	private void resetDefaultWidth() {
		if ((videoField.getScope()==VideoFieldScope.CONSTANT)
				|| (videoField.getScope()==VideoFieldScope.OUTPUT)) {
			delegate=new CHide(videoField);
			hidden=true;
		} else { 
			delegate=new IOCustomWidget(videoField);
			hidden=false;
		}
	}
	
	@Override
	public void loadParameters(String[] parameters) {
		return;
	}
	
	@Override
	@SneakyThrows
	public Control loadWidgetCorrelated(Composite composite) {
		// The message is pushed each time the widget is built, before the delegate creates its
		// control.
		if (hidden) {
			String curMsg=videoField.getFieldValue().trim();
			//Scrivo il messaggio nel messageField del Manager
			pushPgmMessage(curMsg);
		}
		return delegate.loadWidgetCorrelated(composite);
	}
	
	private void pushPgmMessage(String curMsg) throws VideoException {
		try {
			// Any failure along the parent and manager chain becomes a VideoException.
			videoField.getFather().getFather().getManager().getManager().setPgmMessage(curMsg);
		} catch (Exception e) {
			throw new com.pelladex.intview.exceptions.VideoException(ExceptionType.ERROR,
					Messages.getString("error.video.msgerr"),e);
		}
	}
	
	public static String getSymbolicName() {
		return Messages.getString("text.video.pgmmsg");
	}

}
