package com.pelladex.rmtcmd;

/**
 * Error while reading or writing the remote command parameters (RmtCmdParameters).
 */
public class RmtCmdException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept so that the underlying failure stays in the stack trace.
	 */
	public RmtCmdException(String message, Throwable cause) {
		super(message, cause);
	}
}
