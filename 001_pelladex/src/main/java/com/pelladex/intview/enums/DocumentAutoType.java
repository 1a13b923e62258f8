/*
 * Associates each visibility kind with a short code from 0 to 2 and finds the constant for a given
 * code.
 */
package com.pelladex.intview.enums;

public enum DocumentAutoType {
	@SuppressWarnings("unused") PUBLIC((short) 0), @SuppressWarnings("unused") PROTECTED((short) 1), @SuppressWarnings("unused") PRIVATE((short) 2);

	private short type = 0;

	private DocumentAutoType(short type) {
		this.type = type;
	}

	/**
	 * Scans values() in order; a code outside 0 to 2 returns null.
	 */
	public static synchronized DocumentAutoType getDocumentAutoTypeByVal(short type) {
		for (DocumentAutoType dtype : values()) {
			if (dtype.getType() == type) {
				return dtype;
			}
		}
		return null;
	}

	public final short getType() {
		return type;
	}
}
