/*
 * Holds display settings for a multi-session view: a background Color, a gradient flag and a
 * session count that starts at 1.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.VideoBuilder;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Resource;

public class MultiSessProperty {

	private Color backgroundColor = null;
	private boolean enableGradient = false;
	private int numSess = 1;

	public MultiSessProperty() {
		super();
	}

	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Takes ownership of the new color by disposing the previous one first. Passing the same
	 * instance again returns early, because otherwise the color being kept would be disposed.
	 */
	public void setBackgroundColor(Color backgroundColor) {
		if (this.backgroundColor == backgroundColor) {
			return;
		}
		disposeBackgroundColor();
		this.backgroundColor = backgroundColor;
	}

	public int getNumSess() {
		return numSess;
	}

	public void setNumSess(int numSess) {
		this.numSess = numSess;
	}

	public void disposeBackgroundColor() {
		try {
			VideoBuilder.disposeResource((Resource) backgroundColor);
		} catch (Exception e) {
		}
	}

	public boolean isEnableGradient() {
		return enableGradient;
	}

	public void setEnableGradient(boolean enableGradient) {
		this.enableGradient = enableGradient;
	}
}
