/*
 * Lists the kinds of log entry. Each kind has a one-letter code, which is stored in the log table,
 * and its own bit flag, so OR-ing flags builds a mask that selects several kinds.
 */
package com.pelladex.print.logs;

public enum LogType {

	INFO("I", 0x01),
	ERROR("E", 0x02),
	MAIL_INFO("M", 0x04),
	MAIL_ERROR("O", 0x08),
	SMS_INFO("S", 0x10),
	SMS_ERROR("T", 0x20);
	
	private final String code;
	
	private final long flag;
	
	private LogType(final String code, final long flag) {
		
		this.code = code;
		this.flag = flag;
	
	}

	public final String getCode() {
	
		return code;
	
	}

	public final long getFlag() {
	
		return flag;
	
	}
	
}
