/*
 * Runs the OAuth2 authorization-code flow with PKCE against a provider whose endpoints and scope
 * come from subclasses. generateToken opens the consent page in the system browser and waits on
 * local port 9090 for the redirect carrying code, state or error. It checks them, exchanges the
 * code at the token endpoint, and stores the access token, due time and refresh token on the
 * AuthUser. refreshToken trades the stored refresh token for a new access token. Both send the
 * client id (oauthUsername) and client secret (the decoded password) as URL parameters of a POST
 * with an empty body, and parse the JSON reply into TokenResult.
 */
package com.pelladex.print.auth.oauth2;

import com.google.gson.GsonBuilder;
import com.pelladex.print.auth.AuthUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.time.LocalDateTime;

import javax.net.ssl.HttpsURLConnection;

import org.eclipse.swt.program.Program;

public abstract class AOauthClient {

	/**
	 * Supplies the state value, the code verifier and the challenge sent with it.
	 */
	protected PkceUtils pkceUtils = new PkceUtils();

	public abstract String getOauthUrl();

	public abstract String getOauthTokenUrl();

	public abstract String getScope();

	public AuthUser generateToken(AuthUser user) {
		// Old tokens are cleared first, so a failure later in the flow leaves the user with no
		// tokens rather than stale ones.
		user.setOauthDue(null);
		user.setOauthRefreshToken(null);
		user.setOauthToken(null);
		// sequenza di chiamate #1
		var state = pkceUtils.getState();
		try {
			var verifier = pkceUtils.generateCodeVerifier();
			// The challenge goes in the consent URL and the verifier only in the token request, so
			// the server can tie the two together.
			var challenge = pkceUtils.generateCodeChallange(verifier);
			// sequenza di chiamate #2
			var request = new StringBuilder().append(getOauthUrl()).append("?response_type=code")
					.append("&client_id=").append(URLEncoder.encode(user.getOauthUsername(), "utf-8"))
					.append("&scope=").append(URLEncoder.encode(getScope(), "utf-8"))
					.append("&redirect_uri=").append(URLEncoder.encode("http://localhost:9090/callback", "utf-8"))
					.append("&state=").append(URLEncoder.encode(state, "utf-8"))
					.append("&code_challenge=").append(challenge)
					.append("&code_challenge_method=S256")
					.toString();
			// Opens the consent page in the system browser; openServerSocket then blocks until the
			// browser calls back or the wait times out.
			Program.launch(request);
			// sequenza di chiamate #3
			var result = openServerSocket();
			// verifico che la chiamata corrisponda a quella richiesta
			if (!state.equals(result[1])) {
				// A callback that carried no state leaves result[1] null and fails here too,
				// before any token request is made.
				throw new RuntimeException("Attenzione possibile cross site i campi state non corrispondono nelle richieste");
			}
			// controllo che non si sia verificato un errore
			if (result[0] == null) {
				// An error callback usually carries no code, so it is reported by this message
				// rather than the error check below.
				throw new RuntimeException("Attenzione non è stato possibile reperire il codice per l'autenticazione");
			}
			if (result[2] != null) {
				throw new RuntimeException("Attenzione si è verificato l'errore "+result[2]+" durante l'autenticazione");
			}
			// sequenza di chiamate #4
			var requestTime = LocalDateTime.now();
			var content = "".getBytes();

			// The redirect_uri must match the one in the consent request exactly, as OAuth2
			// requires for the code exchange.
			URL url = new URL(new StringBuilder().append(getOauthTokenUrl()).append("?client_id=")
					.append(URLEncoder.encode(user.getOauthUsername(), "utf-8")).append("&client_secret=")
					.append( URLEncoder.encode(user.getPassword(), "utf-8")).append("&code=")
					.append(URLEncoder.encode(result[0], "utf-8"))
					.append("&grant_type=authorization_code")
					.append("&redirect_uri=")
					.append(URLEncoder.encode("http://localhost:9090/callback", "utf-8")).append("&code_challenge=")
					.append(challenge)
					.append("&code_challenge_method=S256")
					.append("&code_verifier=")
					.append(URLEncoder.encode(verifier, "utf-8"))
					.toString());
			URLConnection connection = url.openConnection();

			// The cast holds only for an https token URL; an http URL would throw
			// ClassCastException.
			HttpsURLConnection conn = (HttpsURLConnection) connection;
			conn.setConnectTimeout(20000);
			conn.setRequestProperty("Host", url.getHost());
			conn.setRequestProperty("Content-Length", Integer.toString(content.length));
			conn.setRequestProperty("cache-control", "no-cache");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
			conn.setRequestMethod("POST");

			conn.setDoOutput(true);
			conn.setDoInput(true);

			OutputStream out = conn.getOutputStream();
			out.write(content);
			out.close();
			// For an error status, getInputStream throws IOException, which the catch below wraps.
			InputStreamReader isr = new InputStreamReader(conn.getInputStream());
			BufferedReader in = new BufferedReader(isr);
			var sb = new StringBuilder();
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				sb.append(inputLine);
			}
			in.close();

			var gson = new GsonBuilder().setPrettyPrinting().create();
			var tr = gson.fromJson(sb.toString(), TokenResult.class);

			if (conn.getResponseCode() > 399) {
				throw new RuntimeException( MessageFormat.format("Rilevato errore {0} con descrizione {1}", tr.getError(), tr.getErrorDescription()));
			}

			// Sets the due time ten seconds early. For example, a request at 10:00:00 with
			// expires_in 3599 gives 3589 seconds, so the due time is 10:59:49.
			user.setOauthDue(requestTime.plusSeconds(tr.getExpiresIn().intValue() - 10));
			user.setOauthToken(tr.getAccessToken());
			// Only this flow stores a refresh token; refreshToken keeps the existing one.
			user.setOauthRefreshToken(tr.getRefreshToken());

		} catch (IOException | NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}

		return user;
	}

	public AuthUser refreshToken(AuthUser user) {
		// Cleared before the refresh-token check, so the throw below still leaves the user without
		// an access token.
		user.setOauthToken(null);
		user.setOauthDue(null);
		if (user.getOauthRefreshToken() != null && !user.getOauthRefreshToken().isBlank()) {
			try {
				var requestTime = LocalDateTime.now();
				var content = "".getBytes();

				URL url = new URL(new StringBuilder().append(getOauthTokenUrl()).append("?client_id=")
						.append(URLEncoder.encode(user.getOauthUsername(), "utf-8")).append("&client_secret=")
						.append( URLEncoder.encode(user.getPassword(), "utf-8")).append("&refresh_token=")
						.append(URLEncoder.encode(user.getOauthRefreshToken(), "utf-8"))
						.append("&grant_type=refresh_token")
						.toString());
				URLConnection connection = url.openConnection();

				HttpsURLConnection conn = (HttpsURLConnection) connection;
				conn.setConnectTimeout(20000);
				conn.setRequestProperty("Host", url.getHost());
				conn.setRequestProperty("Content-Length", Integer.toString(content.length));
				conn.setRequestProperty("cache-control", "no-cache");
				conn.setRequestProperty("Accept", "application/json");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
				conn.setRequestMethod("POST");

				conn.setDoOutput(true);
				conn.setDoInput(true);

				OutputStream out = conn.getOutputStream();
				out.write(content);
				out.close();
				InputStreamReader isr = new InputStreamReader(conn.getInputStream());
				BufferedReader in = new BufferedReader(isr);
				var sb = new StringBuilder();
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					sb.append(inputLine);
				}
				in.close();

				var gson = new GsonBuilder().setPrettyPrinting().create();
				var tr = gson.fromJson(sb.toString(), TokenResult.class);

				if (conn.getResponseCode() > 399) {
					throw new RuntimeException( MessageFormat.format("Rilevato errore {0} con descrizione {1}", tr.getError(), tr.getErrorDescription()));
				}

				// Same ten-second margin as in generateToken; the refresh token already stored
				// stays as it is.
				user.setOauthDue(requestTime.plusSeconds(tr.getExpiresIn().intValue() - 10));
				user.setOauthToken(tr.getAccessToken());

			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else {
			throw new RuntimeException("Impossibile richiedere il refresh senza il rfresh token");
		}
		return user;
	}

	/**
	 * Accepts a single connection on port 9090 within five minutes; otherwise accept throws
	 * SocketTimeoutException, an IOException. It reads header lines up to the blank line. From the
	 * GET request line it fills slots 0, 1 and 2 with code, state and error, each left null when
	 * absent. Whatever arrived, it answers with a plain-text 200.
	 */
	private String[] openServerSocket() throws IOException {
		String[] result = new String[3];
		try (var serverSocket = new ServerSocket(9090);) {
			serverSocket.setSoTimeout(5 * 60 * 1000);
			Socket clientSocket = serverSocket.accept();
			PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			String requestLine;
			while ((requestLine = in.readLine()) != null && !requestLine.isEmpty()) {
				if (requestLine.startsWith("GET")) {
					// indexOf gives -1 when the key is missing, so pos becomes 4 and fails the
					// test. A value ends at the next "&" or, for the last one, at the space before
					// the HTTP version. For example, "GET /callback?state=ab&code=x%2Fy HTTP/1.1"
					// gives code "x/y" and state "ab".
					int pos = requestLine.indexOf("code=")+5;
					if (pos > 5) {
						int end = requestLine.indexOf("&", pos);
						if (end < 0) {
							end = requestLine.indexOf(" ", pos);
						}
						if (end > 0) {
							result[0] = URLDecoder.decode(requestLine.substring(pos, end), "utf-8");
						}
					}
					pos = requestLine.indexOf("state=")+6;
					if (pos > 6) {
						int end = requestLine.indexOf("&", pos);
						if (end < 0) {
							end = requestLine.indexOf(" ", pos);
						}
						if (end > 0) {
							result[1] = URLDecoder.decode(requestLine.substring(pos, end), "utf-8");
						}
					}
					pos = requestLine.indexOf("error=")+6;
					if (pos > 6) {
						int end = requestLine.indexOf("&", pos);
						if (end < 0) {
							end = requestLine.indexOf(" ", pos);
						}
						if (end > 0) {
							result[2] = URLDecoder.decode(requestLine.substring(pos, end), "utf-8");
						}
					}
				}
			}
			var value = "Ora e' possibile chiudere il browser";
			out.print("HTTP/1.1 200 OK\r\n");
			out.print("Content-Type: text/plain;charset=UTF-8\r\n");
			// value.length() counts characters; this text is all ASCII, so it equals the byte
			// count in UTF-8.
			out.print("Content-Length: " + value.length() + "\r\n");
			out.println("\r\n" + value);
			out.flush();

			in.close();
			out.close();
		}

		return result;
	}

}
