/*
 * Maps one-character operation codes from a buffer to operation kinds.
 */
package com.pelladex.intview.enums;

public enum OperationBufferType {
	INIT, CLOSE, OUTPUT, CHAIN, READC, INPUTWAIT, READ, STARTUP, SHUTDOWN, FORCEDOUTPUT, SPCCHART, SPCPCCMD;


	/**
	 * Letters do not follow names: "R" gives READC, "K" gives READ and "H" gives CHAIN.
	 * FORCEDOUTPUT has no code, so it is never returned, and unknown codes return null.
	 */
	public static synchronized OperationBufferType getBufferTypeByString(String bufferType) {
		if (bufferType.equals("I")) {
			return INIT;
		} else if (bufferType.equals("C")) {
			return CLOSE;
		} else if (bufferType.equals("O")) {
			return OUTPUT;
		} else if (bufferType.equals("H")) {
			return CHAIN;
		} else if (bufferType.equals("R")) {
			return READC;
		} else if (bufferType.equals("K")) {
			return READ;
		} else if (bufferType.equals("W")) {
			return INPUTWAIT;
		} else if (bufferType.equals("S")) {
			return STARTUP;
		} else if (bufferType.equals("D")) {
			return SHUTDOWN;
		} else if (bufferType.equals("1")) {
			return SPCCHART;
		}else if (bufferType.equals("2")) {
			return SPCPCCMD;
		}
		return null;

	}
}
