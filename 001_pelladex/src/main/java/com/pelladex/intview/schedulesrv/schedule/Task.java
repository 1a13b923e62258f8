package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.events.TaskEvent;
import com.pelladex.intview.exceptions.ScheduleException;
import com.pelladex.intview.listeners.TaskListener;

import java.util.Iterator;
import java.util.Vector;

/**
 * @Un task definisce una attivita' da eseguire, attivita' che viene differita
 * alla reale esecuzione mediante la sua associazione ad una schedulazione
 * ovvero ad un oggetto di tipo Schedule.
 * Un task è estendibile e di seguito si indicano alcuni metodi e proprietà previsti
 * da ciascun task verificabili nel codice che ne prevede la creazione:
 * 
 * 	- getTaskEditor
 * Questo metodo consente di ottenere la classe dell'editor da utilizzare
 * per editare l'oggetto stesso task.
 * 	- getTaskCommand
 * Questa proprietà permette di ottenere una stringa contenente la descrizione dei comandi
 * del task.
 * 
 * Tutti i task devono essere passati come riferimento agli oggetti di schedulazione Schedule.
 */

public abstract class Task {
	
	/**
	 * Raw Vector of TaskListener. Add and remove are synchronized; fireTaskEvent iterates without
	 * the lock, so changing the listeners during a fire can throw ConcurrentModificationException.
	 */
	private Vector listeners = null;
	
	public Task()  {
				
		this.listeners = new Vector();
		
	}
	
	/**
	 * @brief Metodo di avvio del task
	 * 
	 * Questo metodo ha lo scopo di avviare il task disponibile per l'esecuzione.
	 * 
	 * @param servicesProvider E' di tipo TaskServicesProvider fornito dal chiamante per l'utilizzo dei
	 * servizi pertinenti al task.
	 * @param taskReference E' una stringa contenente il nome identificativo dell'oggetto di schedulazione
	 * in cui è contenuto il task.
	 * 
	 * @return true se l'operazione va a buon fine false altrimenti.
	 */
	public abstract boolean startTask(TaskServicesProvider servicesProvider,String taskReference);
	
	/**
	 * @brief Metodo di termine del task connesso
	 * 
	 * Questo metodo ha lo scopo di terminare il task connesso.
	 * 
	 * @return Ritorna true se l'operazione va a buon fine false altrimenti.
	 */	
	public abstract boolean stopTask();
	
	/**
	 * @brief Ritorna il comando corrente da eseguire
	 * 
	 * Ritorna il comando corrente da eseguire.
	 * 
	 * @return Ritorna una stringa contenente il comando corrente da eseguire,
	 * definito nel formato richiesto dal task.
	 */	
	public abstract String getTaskCommand();
	
	/**
	 * @brief Definisce il comando corrente da eseguire
	 * 
	 * Definisce il comando corrente da eseguire.
	 * 
	 * @param taskCommand Comando da eseguire, nel formato richiesto dal task.
	 */	
	public abstract void setTaskCommand(String taskCommand ) throws ScheduleException;

	/**
	 * @brief Ritorna il riferimento all'editor del task
	 * 
	 * Ritorna la classe dell'editor che permette l'editing del task.
	 * Attraverso questo riferimento si può ottenere una istanza e procedere alla sua
	 * visualizzazione per consentirne la modifica.
	 * 
	 * @return Ritorna una classe riferente all'editor del task.
	 */	
	public abstract Class getTaskEditor();
	
	/**
	 * @brief Aggiunge un TaskListener
	 * 
	 * Aggiunge un TaskListener.
	 * 
	 * @param listener TaskListener da aggiungere
	 */
	public synchronized void addTaskListener (TaskListener listener) {
	
		this.listeners.add(listener);
		
	}
  
	/**
	 * @brief Rimuove un TaskListener
	 * 
	 * Rimuove un TaskListener.
	 * 
	 * @param listener TaskListener da rimuovere
	 */
	public synchronized void removeTaskListener (TaskListener listener) {
	
		this.listeners.remove(listener);
		
	}
	
	/**
	 * @brief Genera il TaskEvent da passare a tutti i tasks listeners
	 * 
	 * Genera il TaskEvent e lo passa a tutti i listeners registrati.
	 */
	protected void fireTaskEvent (TaskEvent taskev) {
	
		Iterator it = listeners.iterator();
		
		while (it.hasNext()){
	
			TaskListener listener = (TaskListener) it.next();
			listener.handleTaskEvent(taskev);
		
		}
  
	}

}
