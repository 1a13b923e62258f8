/*
 * Maps the one-letter codes "I", "W" and "E" to info, warning and error message kinds; other codes
 * yield null.
 */
package com.pelladex.intview.enums;

public enum ControlBufferType {
	MSG_INFO, MSG_WARNING, MSG_ERROR;

	public static synchronized ControlBufferType getControlBufferTypeByString(String bufferType) {
		if (bufferType.equals("I")) {
			return MSG_INFO;
		} else if (bufferType.equals("W")) {
			return MSG_WARNING;
		} else if (bufferType.equals("E")) {
			return MSG_ERROR;
		}
		return null;
	}
}
