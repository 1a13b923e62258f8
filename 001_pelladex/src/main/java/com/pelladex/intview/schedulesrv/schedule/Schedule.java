package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.ScheduleException;
import com.pelladex.intview.listeners.TaskListener;

import java.util.Calendar;
import java.util.Date;

/**
 * @Questa classe definisce un oggetto di schedulazione avente:<br />
 * - Un nome di identificazione<br />
 * - Una data huesta definita mediante un oggetto SchDate<br />
 * - Un task associato.<br />
 * <br />
 * La classe prevede il controllo della tempistica in termini di data e consente
 * l'avvio del task secondo quanto indicato nell'oggetto di schedulazione.
 * 
 */

public class Schedule {
	
	private String scheduleName = null;
	private Task task = null;
	/**
	 * Date rule and the next run time are kept together: setDate recomputes nextElabTime, and so
	 * does each completed startTask.
	 */
	private SchDate date = null;
	private Date nextElabTime = null;
	private boolean taskActive = false;

	/**
	 * @brief Costruttore
	 * 
	 * Costruttore della classe.
	 */
	public Schedule() {
		
		super();
		this.scheduleName = null;
		this.task = null;
		this.date = null;
		this.nextElabTime = null;
		
	}
	
	/**
	 * @brief Resetta l'istanza della classe
	 * 
	 * Resetta l'istanza della classe.
	 */
	private void reset() {
		
		scheduleName = null;
		task = null;
		date = null;
		nextElabTime = null;
		
	}
	
	/**
	 * @brief Task associato
	 * 
	 * Ritorna il task associato.
	 * 
	 * @return Task associato
	 */
	public Task getTask() {
		
		return this.task;
		
	}
	
	/**
	 * @brief Definisce il task
	 * 
	 * Definisce il task associato.
	 * 
	 * @param task Oggetto task
	 */
	public void setTask(Task task) {
		
		this.task = task;
		
	}
	
	/**
	 * @brief Oggetto SchDate associato
	 * 
	 * Ritorna ll'oggetto SchDate asspciato.
	 * 
	 * @return Oggetto SchDate associato
	 */
	public SchDate getDate() {
		
		return this.date;
		
	}
	
	/**
	 * @brief Definisce l'oggetto SchDate
	 * 
	 * Definisce l'oggetto SchDate associato.
	 * Si noti che il relativo set prevede anche l'aggiornamento del tempo
	 * di avvio associato al nuovo oggetto SchDate.
	 * 
	 * @param date
	 */
	public void setDate(SchDate date) throws IntViewException {
		
		this.date = date;
		// Throws if the SchDate is incomplete; the date field is already assigned when that
		// happens.
		updateNextElabTime();
		
	}
	
	/**
	 * @brief Controlla se vi Ã¨ un compito da avviare al momento
	 * 
	 * Controlla se vi Ã¨ ancora un compito da avviare al momento.
	 * 
	 * @param none
	 * @return 
	 * true  = vi Ã¨ un compito da avviare al momento
	 * false = non vi Ã¨ un compito da avviare al momento
	 */
	public boolean checkElabNeeds() {
		
		Calendar nowTime = Calendar.getInstance();

		if (!date.getDays()[nowTime.get(Calendar.DAY_OF_WEEK)-1])
			return false;
		
		if (nextElabTime.getTime() < nowTime.getTimeInMillis())
			return true;
		
		return false;
	
	}
	
	/**
	 * @brief Aggiorna il tempo di avvio compito
	 * 
	 * Calcola il prossimo tempo di avvio compito a partire dall'ora corrente
	 * secondo l'oggetto SchDate associato.
	 */
	private void updateNextElabTime() throws IntViewException {
		
		Calendar now = Calendar.getInstance();
		
		long nextElabOffset = date.nextElabOffset(now);
		nextElabTime = new Date(nextElabOffset+now.getTimeInMillis());
		
	}
	
	/**
	 * @brief Avvia il compito associato
	 * 
	 * Avvia il compito associato.
	 * 
	 * @param listener
	 * Referenza ad un oggetto che implementi l'interfaccia TaskListener
	 * atto a ricevere gli eventi scaturiti da tale compito
	 * @param servicesProvider
	 * Un oggetto provvisto di servizi a cui il task potrÃ  accedere per poter
	 * eseguire operazioni. 
	 * 
	 * @return
	 * true  = operazione sul task correttamente eseguita
	 * false = operazione sul task non correttamente eseguita
	 */
	public boolean startTask(TaskListener listener,TaskServicesProvider servicesProvider) throws IntViewException {
		
		if (task==null)
			throw new ScheduleException(ExceptionType.ERROR,"Tentativo di avvio di un task prima della sua definizione",null);
		
		boolean started;
		
		try {
			
			taskActive=true;
			
			task.addTaskListener(listener);
			
			started = task.startTask(servicesProvider,scheduleName);
			
			task.removeTaskListener(listener);
			
			updateNextElabTime();
			
		}catch (IntViewException ve) {
			
			throw ve;
			
		}catch (Exception e) {
			
			throw new ScheduleException(ExceptionType.ERROR,"Errore in fase di esecuzione task",e);
			
		}finally {
			
			taskActive = false;
			
		}
		
		return started;
		
	}
	
	/**
	 * @brief Termina il compito associato
	 * 
	 * Termina il compito associato.
	 * 
	 * @param
	 * Nessuno
	 * 
	 * @return
	 * true  = operazione sul task correttamente eseguita
	 * false = operazione sul task non correttamente eseguita
	 */

	public boolean stopTask() throws ScheduleException {
		
		if ( task == null )
			throw new ScheduleException(ExceptionType.ERROR,"Tentativo di termine di un task prima della sua definizione",null);
		
		// Causa la terminazione forzata del compito
		return (task.stopTask());
	
	}

	/**
	 * @brief Determina se Ã¨ attivo il compito associato a questa schedulazione
	 * 
	 * Ritrona true se associato a questa schedulazione Ã¨ attivo un compito
	 * 
	 * @param none
	 * @return true se attivo, false altrimenti
	 */
	public boolean isActiveTask() {
		
		return (taskActive);
		
	}

	/**
	 * @brief Ritorna il nome  della schedulazione
	 * 
	 * Ritorna il nome assegnato alla schedulazione nel contesto di esecuzione
	 * del task.
	 * Tale nome identifica univocamente la schedulazione.
	 * 
	 * @return Nome assegnato alla schedulazione
	 */
	public String getScheduleName() {
		
		return scheduleName;
		
	}

	/**
	 * @brief Definisce il nome della schedulazione
	 * 
	 * Definisce il nome assegnato alla schedulazione nel contesto di esecuzione
	 * del task.
	 * Tale nome identifica univocamente la schedulazione.
	 * 
	 * @param scheduleName
	 */
	public void setScheduleName(String scheduleName) {
		
		this.scheduleName = scheduleName;
		
	}

	
}
