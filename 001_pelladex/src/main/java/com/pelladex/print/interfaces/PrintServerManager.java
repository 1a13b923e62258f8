/*
 * Declares what a print server exposes to its collaborators: listening port, SQL event log, AS400
 * connection, mail retry count, retry time and signature, the HonorDsn flag, property manager,
 * event listener and a reloadAS hook.
 */
package com.pelladex.print.interfaces;

import com.ibm.as400.access.AS400;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.logs.SQLLog;

public interface PrintServerManager {

	public int getServerPort();

	public SQLLog getSqlLog();
	
	public AS400 getAs400();
	
	public int getMailRetryNbr();

	public int getMailRetryTime();
	
	public String getMailSignature();
	
	public boolean getHonorDsn();
	
	public PropertyManager getPropMgr();
	
	public void reloadAS();

	public PrintEventListener getEventListener();
	
}
