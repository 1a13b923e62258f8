package com.pelladex.intview.schedulesrv.schedule;

import com.pelladex.intview.sql.SqlAgent;

/**
 * @brief Fornitore dei servizi da associare ad un task
 * 
 * Questa classe permette di accedere ai servizi di interesse nello svolgimento
 * delle attivita' definite dal task.
 */
public class TaskServicesProvider {

	/**
	 * Null until setAgent is called; tasks must handle a missing agent.
	 */
	private SqlAgent agent;
	
	
	public TaskServicesProvider(){
		
		agent = null;
		
	}


	public SqlAgent getAgent() {
		return agent;
	}


	public void setAgent(SqlAgent agent) {
		this.agent = agent;
	}
	
	
	
	
	
}
