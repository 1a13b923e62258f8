package com.pelladex.intview.enums;

public enum VideoBufferType {
	GENERIC, RECORD, SUBFILE
}
