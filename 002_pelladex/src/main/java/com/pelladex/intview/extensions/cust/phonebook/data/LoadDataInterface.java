package com.pelladex.intview.extensions.cust.phonebook.data;

/**
 * Interfaccia che deve gestire l'evento per la costruzione della tabella.
 * 
 *
 * @param <D>
 */
public interface LoadDataInterface<D> {

	/**
	 * viene chiamata quando si inizia a caricare i dati
	 * 
	 */
	public void initData(DataEvent<D> dataEvent);
	
	/**
	 * Viene chiamato  dopo ogni granulo di dati
	 * 
	 * @param dataEvent
	 */
	public void loadData(DataEvent<D> dataEvent);
	
	/**
	 * Viene chiamato quando l'evento finisce
	 * 
	 */
	public void endData(DataEvent<D> dataEvent);
}
