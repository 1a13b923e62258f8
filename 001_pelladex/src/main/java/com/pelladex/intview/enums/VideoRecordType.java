/*
 * Record kinds parsed from an identifier: exactly "SFL" gives SUBFILE, any text starting with
 * "SFLCTL" gives SUBFILE_CONTROL, and anything else, such as "SFLX", gives RECORD.
 */
package com.pelladex.intview.enums;

public enum VideoRecordType {
	RECORD,
	SUBFILE,
	SUBFILE_CONTROL;
	
	public static synchronized VideoRecordType getRecordTypeFromString(String id)
	{
		if (id.equals("SFL"))
			return VideoRecordType.SUBFILE;
		
		if (id.startsWith("SFLCTL"))
			return VideoRecordType.SUBFILE_CONTROL;
		
		
		return VideoRecordType.RECORD;
		
	}
}
