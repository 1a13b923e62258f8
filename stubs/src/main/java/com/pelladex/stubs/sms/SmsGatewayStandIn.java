/*
 * STAND-IN for the Nexmo SMS gateway that the print job server reaches through the com.nexmo stand-in
 * (POST <base>/sms/json with api_key, api_secret, from, to, text). It is not Nexmo's code: a plain HTTP
 * server on this machine that accepts every message of a known api_key/api_secret pair, keeps it and
 * prints it, and answers in the gateway's JSON form (status 0; 4 "Invalid credentials" otherwise).
 * usage: SmsGatewayStandIn <port> <api_key> <api_secret>   (the job server then needs
 * -Dnexmo.baseurl=http://localhost:<port>)
 */
package com.pelladex.stubs.sms;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SmsGatewayStandIn {

	private final String apiKey;
	private final String apiSecret;
	private final List<Map<String, String>> messages = new ArrayList<>();
	private HttpServer server;

	public SmsGatewayStandIn(String apiKey, String apiSecret) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
	}

	public static void main(String[] args) throws Exception {
		new SmsGatewayStandIn(args[1], args[2]).start(Integer.parseInt(args[0]));
		System.out.println("SMS gateway stand-in listening on port " + args[0]);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sms/json", this::submit);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The messages accepted so far (from, to, text). */
	public synchronized List<Map<String, String>> getMessages() {
		return new ArrayList<>(messages);
	}

	private synchronized void submit(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String to = p.getOrDefault("to", "");
		String answer;
		// A missing to, from or text is still accepted, where Nexmo answers with status 2.
		if (apiKey.equals(p.get("api_key")) && apiSecret.equals(p.get("api_secret"))) {
			Map<String, String> m = new HashMap<>();
			m.put("from", p.get("from"));
			m.put("to", to);
			m.put("text", p.get("text"));
			messages.add(m);
			System.out.println("SMS from " + p.get("from") + " to " + to + ": " + p.get("text"));
			// Unlike Nexmo's reply, this one has no remaining-balance, message-price or network,
			// and message-id is a running count.
			answer = "{\"message-count\":\"1\",\"messages\":[{\"to\":\"" + to + "\",\"message-id\":\"" + messages.size()
					+ "\",\"status\":\"0\"}]}";
		} else {
			answer = "{\"message-count\":\"1\",\"messages\":[{\"to\":\"" + to
					+ "\",\"status\":\"4\",\"error-text\":\"Invalid credentials\"}]}";
		}
		byte[] b = answer.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
