package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.exceptions.IntViewException;

/**
 * interfaccia per la navigazione tra i documenti
 */
public interface DocumentExplorer
{
	/**
	 * callback per spostare la navigazione al documento successivo
	 */
	public void nextDocument();
	
	public void prvDocument();
	
	public void updDocument(Document doc) throws IntViewException;
}
