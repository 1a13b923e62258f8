/*
 * STAND-IN for the OAuth2 sign-in provider that print.auth.oauth2.GMailOauthClient calls (Google's
 * authorization page and token endpoint). It is not Google's code: a plain HTTPS server on this machine
 * that answers the two calls of the PKCE authorization-code flow (RFC 6749, RFC 7636) as AOauthClient
 * makes them:
 *  - GET  /o/oauth2/v2/auth?response_type=code&client_id=..&redirect_uri=..&state=..&code_challenge=..
 *         &code_challenge_method=S256   -> 302 to redirect_uri?code=..&state=.. (no consent page)
 *  - POST /token?client_id=..&client_secret=..&grant_type=authorization_code&code=..&code_verifier=..
 *         or grant_type=refresh_token&refresh_token=..  -> JSON access_token, expires_in, refresh_token
 *         or 400 with error, error_description.
 * Clients (client_id=client_secret lines) come from a properties file.
 * usage: OAuthProviderStandIn <port> <keystore.p12> <storepass> <clients.properties>
 * To reach it with the program's fixed URLs, accounts.google.com and oauth2.googleapis.com must resolve
 * to this machine (hosts entry, or -Djdk.net.hosts.file for the JVM) and the JVM must trust the
 * keystore's certificate (-Djavax.net.ssl.trustStore).
 */
package com.pelladex.stubs.oauth;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class OAuthProviderStandIn {

	private final Map<String, String> clients;
	/** code -> client_id, code_challenge */
	private final Map<String, String[]> codes = new HashMap<>();
	/** refresh token -> client_id */
	private final Map<String, String> refreshTokens = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpsServer server;

	public OAuthProviderStandIn(Map<String, String> clients) {
		this.clients = clients;
	}

	public static void main(String[] args) throws Exception {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(args[3])) {
			p.load(in);
		}
		Map<String, String> clients = new HashMap<>();
		for (String id : p.stringPropertyNames())
			clients.put(id, p.getProperty(id));
		new OAuthProviderStandIn(clients).start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("OAuth provider stand-in listening on port " + args[0]);
	}

	public void start(int port, String keystore, String storepass) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, storepass.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storepass.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/o/oauth2/v2/auth", this::authorize);
		server.createContext("/token", this::token);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void authorize(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		String redirect = q.get("redirect_uri");
		// Any redirect_uri is taken, unlike Google, which refuses one not registered for the
		// client.
		if (redirect == null || !"code".equals(q.get("response_type")) || !clients.containsKey(q.get("client_id"))
				|| !"S256".equals(q.get("code_challenge_method")) || q.get("code_challenge") == null) {
			answer(ex, 400, "text/plain", "invalid_request");
			return;
		}
		String code = randomString();
		// Codes stay valid until they are used, unlike Google's, which are short-lived.
		codes.put(code, new String[] { q.get("client_id"), q.get("code_challenge") });
		String state = q.get("state") == null ? "" : "&state=" + URLEncoder.encode(q.get("state"), StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Location", redirect + "?code=" + URLEncoder.encode(code, StandardCharsets.UTF_8) + state);
		ex.sendResponseHeaders(302, -1);
		ex.close();
	}

	private synchronized void token(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		q.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		String client = q.get("client_id");
		if (!"POST".equals(ex.getRequestMethod()) || client == null || !clients.containsKey(client)
				|| !clients.get(client).equals(q.get("client_secret"))) {
			// The error descriptions here are in Italian, not in Google's own wording.
			error(ex, "invalid_client", "Client o secret non validi");
			return;
		}
		if ("authorization_code".equals(q.get("grant_type"))) {
			String[] issued = q.get("code") == null ? null : codes.remove(q.get("code"));
			if (issued == null || !issued[0].equals(client)) {
				error(ex, "invalid_grant", "Codice non valido");
				return;
			}
			if (q.get("code_verifier") == null || !issued[1].equals(challenge(q.get("code_verifier")))) {
				error(ex, "invalid_grant", "code_verifier non corrisponde");
				return;
			}
			String refresh = randomString();
			// Refresh tokens are kept for as long as the server runs and are never revoked, unlike
			// Google's, which can expire or be revoked.
			refreshTokens.put(refresh, client);
			answer(ex, 200, "application/json", "{\"access_token\":\"" + randomString() + "\",\"expires_in\":3600,"
					+ "\"refresh_token\":\"" + refresh + "\",\"token_type\":\"Bearer\"}");
		} else if ("refresh_token".equals(q.get("grant_type"))) {
			if (!client.equals(refreshTokens.get(q.get("refresh_token")))) {
				error(ex, "invalid_grant", "Refresh token non valido");
				return;
			}
			answer(ex, 200, "application/json", "{\"access_token\":\"" + randomString() + "\",\"expires_in\":3600,"
					+ "\"token_type\":\"Bearer\"}");
		} else {
			error(ex, "unsupported_grant_type", "grant_type non gestito");
		}
	}

	private static String challenge(String verifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String randomString() {
		byte[] b = new byte[24];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null || raw.isEmpty())
			return m;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void error(HttpExchange ex, String error, String description) throws IOException {
		answer(ex, 400, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
	}

	private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
