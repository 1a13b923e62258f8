package com.pelladex.query.interfaces;

import org.w3c.dom.Node;

/**
 * Round trip contract: propertyFromXML must accept the elements that getXML produces for the same
 * object.
 */
public interface IDBSaveRestore {
	/** Genera un flusso XML rappresentante il dataSource 
	 * @return il flusso XML */
	public String getXML();
	/**
	 *  associa ad una certa istanza di dataSource una
	 * 	property con valori passati da getXML 
	 * @param nl 
	 * 		 - nodo da cui leggere l'istanza
	 */
	public void propertyFromXML(Node nl);
}
