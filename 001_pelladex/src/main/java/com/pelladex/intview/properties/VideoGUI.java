package com.pelladex.intview.properties;

import org.eclipse.swt.widgets.Composite;

/**
 * This is the editor page contract. getUI builds the controls under the given parent, saveData
 * writes the edited values back, and disposeUI releases the controls.
 */
public interface VideoGUI {
	/**
	 * Return GUI for editor
	 * 
	 * @param parent
	 * @return
	 */
	public Composite getUI(Composite parent);

	/**
	 * Dispose UI
	 */
	public void disposeUI();

	/**
	 * Save data
	 */
	public void saveData();

}
