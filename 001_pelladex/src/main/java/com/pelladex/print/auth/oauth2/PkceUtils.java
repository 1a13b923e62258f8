package com.pelladex.print.auth.oauth2;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * PKCE helpers (RFC 7636) for the OAuth2 login: random state, code verifier and its S256 challenge.
 */
public class PkceUtils {

	private final SecureRandom random = new SecureRandom();

	private String randomUrlString(int bytes) {
		byte[] buf = new byte[bytes];
		random.nextBytes(buf);
		// URL-safe, unpadded Base64: 16 bytes give 22 characters and 32 bytes give 43.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(buf);
	}

	public String getState() {
		return randomUrlString(16);
	}

	public String generateCodeVerifier() {
		// 43 characters, the minimum verifier length that RFC 7636 allows.
		return randomUrlString(32);
	}

	public String generateCodeChallange(String codeVerifier) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		// The verifier is URL-safe Base64, so it is all ASCII. The 32-byte digest encodes to 43
		// characters.
		byte[] digest = md.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
		return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
	}
}
