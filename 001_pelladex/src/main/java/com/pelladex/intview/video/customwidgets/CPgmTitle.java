/*
 * Shows a program title. Constant and output fields become a centered, bordered label with
 * surrounding whitespace trimmed; other scopes become a normal input/output widget. It reports
 * RECORD_TITLE_DEFAULT as its custom video attribute and ignores parameters.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.VideoAttributeType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.video.VideoField;

import java.util.Collection;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class CPgmTitle extends GenericCustomWidget implements ManageableWidget {
	private GenericCustomWidget delegate=null;
	private boolean labeled=false;
	
	public CPgmTitle(VideoField videoField) {
		super(videoField);
		resetDefaultWidth();
	}
	
	private void resetDefaultWidth() {
		// Scope is read once, here in the constructor, and the delegate and labeled flag keep that
		// choice.
		if ((videoField.getScope()==VideoFieldScope.CONSTANT)
				|| (videoField.getScope()==VideoFieldScope.OUTPUT)) {
			delegate=new LabelCustomWidget(videoField,SWT.CENTER|SWT.BORDER);
			labeled=true;
		} else {
			delegate=new IOCustomWidget(videoField);
			labeled=false;
		}
	}
	

	@Override
	public void loadParameters(String[] parameters) {
		return;
	}
	
	@Override
	public Collection getCustomVideoAttributes() {
		Vector ret=new Vector();
		ret.add(VideoAttributeType.RECORD_TITLE_DEFAULT);
		return ret;
	}
	
	@Override
	public Control loadWidgetCorrelated(Composite composite) {
		
		Control ctrlret=delegate.loadWidgetCorrelated(composite);
		
		// Trimming applies only on the label path: a value "  Orders  " is shown as "Orders".
		if (labeled && (ctrlret instanceof Label)) {
			String lbtxt=((Label)ctrlret).getText();
			lbtxt=lbtxt.trim();
			((Label)ctrlret).setText(lbtxt);
		}
		return ctrlret;
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.pgmtitle");
	}

}
