package com.pelladex.intview.enums;

/**
 * Operation buffer types (wire messages format between server and client)
 * 
 */
public enum OperationBufferType
{
	INIT, // Client sends init buffer after the connection.
	CLOSE, // Server sends close buffer if connection is closing. 
	OUTPUT, // Server sends output buffers
	CHAIN, // Server sends main 5250 datastream (chain)
	READC, // Client sends read command buffers
	INPUTWAIT, // Server sends information to client that input is ready (e.g. client informs about ready input and after that user can enter informations)
	READ, // Client entered datas and SEND value back to server
	STARTUP, // Server sends StartUp commands to client (e.g. RESTORE GRAPHIC)
	SHUTDOWN, // Server sends ShutDown commands to client
	FORCEDOUTPUT, // Omits time printoutput at the client side
	SPCCHART, 
	SPCPCCMD;
	
	/**
	 * Returns the Operation enum by a code given
	 * 
	 * @param code
	 * @return OperationBufferType
	 */
	public static synchronized OperationBufferType getBufferTypeByString(String code)
	{
		// init buffer
		if( code.equals("I") ) {
			// Each code is a single character, and only the characters listed here map to a value.
			return INIT;
			// closing buffer
		} else if( code.equals("C") ) {
			return CLOSE;
			// output buffer
		} else if( code.equals("O") ) {
			return OUTPUT;
			// Chain buffer
		} else if( code.equals("H") ) {
			// "H" means CHAIN, "K" means READ and "W" means INPUTWAIT, so the letters are not the
			// initials of the names.
			return CHAIN;
			// ReadC Buffer
		} else if( code.equals("R") ) {
			return READC;
			// Read Buffer
		} else if( code.equals("K") ) {
			return READ;
			// Wait Input Ready
		} else if( code.equals("W") ) {
			return INPUTWAIT;
			// Startup buffer
		} else if( code.equals("S") ) {
			return STARTUP;
			// Shutdown buffer
		} else if( code.equals("D") ) {
			// FORCEDOUTPUT has no code here, so it is never returned by this lookup.
			return SHUTDOWN;
		} else if( code.equals("1") ) {
			// SPC Chart buffer
			return SPCCHART;
		} else if( code.equals("2") ) {
			// SPC startpc buffer
			return SPCPCCMD;
		}
		// An unknown code gives null, and a null code throws NullPointerException.
		return null;
	}
}
