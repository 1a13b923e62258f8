package com.pelladex.common.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Reversible encoding of the passwords stored in the settings files (~/intview/intview.xml, .vela properties).
 */
public class TextEncoder {

	/**
	 * Null passes through. Otherwise the result is Base64 of the UTF-8 bytes, for example "ab"
	 * gives "YWI=".
	 */
	public static String encode(String text) {
		if (text == null)
			return null;
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reverses encode exactly. Text that is not valid Base64 makes the decoder throw
	 * IllegalArgumentException.
	 */
	public static String decode(String text) {
		if (text == null)
			return null;
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
