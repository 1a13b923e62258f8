/*
 * Interface through which print-server code reaches shared settings and services: the server port,
 * the SQLLog event log, an AS400 connection with its user and password, mail retry and signature
 * settings, the PropertyManager and the PrintEventListener.
 */
package com.pelladex.print.interfaces;

import com.ibm.as400.access.AS400;
import com.pelladex.common.business.PropertyManager;
import com.pelladex.print.logs.SQLLog;

public interface PrintServerManager {
	
	public abstract int getServerPort();

	public abstract SQLLog getSqlLog();
	
	public abstract AS400 getAs400() throws Exception;
	
	public abstract String getUserId();
	
	public abstract String getPassword();
	
	public abstract int getMailRetryNbr();
	
	public abstract int getMailRetryTime();
	
	public abstract String getMailSignature();
	
	public abstract boolean getHonorDsn();
	
	public abstract PropertyManager getPropMgr();
	
	public abstract void reloadAS() throws Exception;
	
	public abstract PrintEventListener getEventListener();

}
