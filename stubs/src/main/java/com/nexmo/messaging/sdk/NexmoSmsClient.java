/*
 * Stand-in for the Nexmo SMS SDK (com.nexmo.messaging.sdk), which no package registry serves any more.
 * Only what print.network.PrintNetMajordomo calls. It posts the message to the Nexmo SMS REST API form
 * (POST <base>/sms/json with api_key, api_secret, from, to, text) of an SMS gateway on this machine:
 * base URL from the system property "nexmo.baseurl", default http://localhost:8091.
 */
package com.nexmo.messaging.sdk;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nexmo.messaging.sdk.messages.TextMessage;

public class NexmoSmsClient {

	/** Nexmo status codes that mean "try again later": throttled, internal error, too many binds. */
	private static final int[] TEMPORARY = { 1, 5, 19 };

	private final String apiKey;
	private final String apiSecret;
	private final String baseUrl;

	public NexmoSmsClient(String apiKey, String apiSecret) throws Exception {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.baseUrl = System.getProperty("nexmo.baseurl", "http://localhost:8091");
	}

	public SmsSubmissionResult[] submitMessage(TextMessage message) throws Exception {
		String body = "api_key=" + enc(apiKey) + "&api_secret=" + enc(apiSecret) + "&from=" + enc(message.getFrom())
				+ "&to=" + enc(message.getTo()) + "&text=" + enc(message.getMessageBody());
		HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/sms/json").openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		JsonArray messages;
		try (Reader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)) {
			messages = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("messages");
		}
		SmsSubmissionResult[] results = new SmsSubmissionResult[messages.size()];
		for (int i = 0; i < results.length; i++) {
			JsonObject m = messages.get(i).getAsJsonObject();
			int status = Integer.parseInt(m.get("status").getAsString());
			JsonElement text = m.get("error-text");
			boolean temporary = false;
			for (int t : TEMPORARY) {
				temporary |= (t == status);
			}
			results[i] = new SmsSubmissionResult(status, text == null ? null : text.getAsString(), temporary);
		}
		return results;
	}

	private static String enc(String value) throws Exception {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}
}
