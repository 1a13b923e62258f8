/*
 * Renders a screen field that holds the application name. Constant and output fields are drawn
 * through CHide, and their value also becomes the window title; every other scope gets an ordinary
 * IOCustomWidget.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.video.VideoField;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class CAppName extends GenericCustomWidget implements ManageableWidget  {

	/**
	 * Delegate that builds the real control; chosen once, in the constructor, from the field
	 * scope.
	 */
	private GenericCustomWidget innerWidget = null;
	/**
	 * True when the field cannot be edited (CONSTANT or OUTPUT). Only then does
	 * loadWidgetCorrelated retitle the shell.
	 */
	private boolean hidden = false;


	public CAppName(VideoField videoField) {
		super(videoField);

		if (videoField.getScope() != VideoFieldScope.CONSTANT && videoField.getScope() != VideoFieldScope.OUTPUT){
			innerWidget = new IOCustomWidget(videoField);
			hidden = false;
		}else{
			innerWidget = new CHide(videoField);
			hidden = true;
		}
	}

	/**
	 * Ricrea il widget interno in base allo scope del campo
	 */
	private void resetDefaultWidth(){
		if (this.videoField.getScope() != VideoFieldScope.CONSTANT && this.videoField.getScope() != VideoFieldScope.OUTPUT){
			innerWidget = new IOCustomWidget(videoField);
			hidden = false;
		}else{
			innerWidget = new CHide(videoField);
			hidden = true;
		}
	}

	/**
	 * This widget takes no parameters, so any array passed in is ignored.
	 */
	@Override
	public void loadParameters(String[] params) {

	}

	@Override
	public Control loadWidgetCorrelated(Composite compo) {
		if (hidden){
			// Sets the title of the whole window, not of this control, so the last hidden app-name
			// field loaded wins.
			compo.getShell().setText(videoField.getFieldValue());
		}

		return innerWidget.loadWidgetCorrelated(compo);
	}

	public static String getSymbolicName(){
		return Messages.getString("text.video.appname");
	}

}
