/*
 * Maps a record type code to a VideoRecordType: exactly "SFL" gives SUBFILE, any code starting
 * with "SFLCTL" gives SUBFILE_CONTROL, and any other code gives RECORD.
 */
package com.pelladex.intview.enums;

/**
 * Tipo di record
 *
 */
public enum VideoRecordType {
	
	
	/**
	 * Record
	 */
	RECORD,
	/**
	 * SubFile
	 */
	SUBFILE,
	/**
	 * Controllo SubFile
	 */
	SUBFILE_CONTROL;

	public static synchronized VideoRecordType getRecordTypeFromString(String value) {
		// This test needs an exact match, so "SFLCTL1" goes on to the prefix test, and a null
		// value throws NullPointerException.
		if (value.equals("SFL")) {
			return VideoRecordType.SUBFILE;
		}
		else if (value.startsWith("SFLCTL")) {
			return VideoRecordType.SUBFILE_CONTROL;
		}
		return VideoRecordType.RECORD;
	}

}
