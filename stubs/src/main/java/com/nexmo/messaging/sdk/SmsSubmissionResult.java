/*
 * Stand-in for the Nexmo SMS SDK (com.nexmo.messaging.sdk), which no package registry serves any more.
 * Only what print.network.PrintNetMajordomo calls. It posts the message to the Nexmo SMS REST API form
 * (POST <base>/sms/json with api_key, api_secret, from, to, text) of an SMS gateway on this machine:
 * base URL from the system property "nexmo.baseurl", default http://localhost:8091.
 */
package com.nexmo.messaging.sdk;

public class SmsSubmissionResult {

	private final int status;
	private final String errorText;
	private final boolean temporaryError;

	public SmsSubmissionResult(int status, String errorText, boolean temporaryError) {
		this.status = status;
		this.errorText = errorText;
		this.temporaryError = temporaryError;
	}

	/** 0 = accepted, anything else is the gateway's error code. */
	public int getStatus() {
		return status;
	}

	public String getErrorText() {
		return errorText;
	}

	public boolean getTemporaryError() {
		return temporaryError;
	}
}
