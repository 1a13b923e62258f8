/*
 * Stand-in for the Nexmo SMS SDK (com.nexmo.messaging.sdk), which no package registry serves any more.
 * Only what print.network.PrintNetMajordomo calls. It posts the message to the Nexmo SMS REST API form
 * (POST <base>/sms/json with api_key, api_secret, from, to, text) of an SMS gateway on this machine:
 * base URL from the system property "nexmo.baseurl", default http://localhost:8091.
 */
package com.nexmo.messaging.sdk.messages;

public class TextMessage {

	private final String from;
	private final String to;
	private final String messageBody;

	public TextMessage(String from, String to, String messageBody) {
		this.from = from;
		this.to = to;
		this.messageBody = messageBody;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getMessageBody() {
		return messageBody;
	}
}
