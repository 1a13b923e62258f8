package com.pelladex.intview.extensions.documents;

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
	
	public void updDocument(Document doc);
}
