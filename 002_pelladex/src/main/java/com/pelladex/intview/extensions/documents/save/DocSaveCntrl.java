package com.pelladex.intview.extensions.documents.save;

/**
 * Callbacks for adding, deleting and loading a warning message; each reports whether processing
 * worked.
 */
public interface DocSaveCntrl {

	/**
	 * Adds a warning
	 * @param warning message
	 * @return true if processing works
	 */
	public boolean addWarning(String warning);
	
	/**
	 * Deletes a warning
	 * @param warning message
	 * @return true if processing works
	 */
	public boolean delWarning(String warning);

	/**
	 * Loads a warning
	 * @param warning message
	 * @return true if processing works
	 */
	public boolean loadWarning(String warning);
}
