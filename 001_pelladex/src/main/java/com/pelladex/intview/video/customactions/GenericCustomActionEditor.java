/*
 * Defines the editor contract: load widgets from a stored string, check the input, save it back to
 * a string, close.
 */
package com.pelladex.intview.video.customactions;

import org.eclipse.swt.widgets.Composite;

public abstract class GenericCustomActionEditor {

	public abstract void load(Composite father, String str);

	public abstract boolean check();

	public abstract String save();

	public abstract void close();

}
