/*
 * Builds the same label control as LabelCustomWidget and hides it, so the field still has a
 * control under its parent that is never shown.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CHide extends LabelCustomWidget implements ManageableWidget {
	
	public CHide(VideoField videoField) {
		super(videoField);
	}
	
	@Override
	public Control loadWidgetCorrelated(Composite comp) {
		Control ox;
		ox=super.loadWidgetCorrelated(comp);
		ox.setVisible(false);
		return ox;
	}
	
	public static String getSymbolicName() {
		return Messages.getString("text.video.hiddenfld");
	}

}
