/*
 * Pairs each comparison operator with a localized label and a short code such as "==" or "inc",
 * and resolves either one back to its constant.
 */
package com.pelladex.intview.enums;

import com.pelladex.intview.commons.Messages;

public enum DocumentsSqlOperatorType {
	/**
	 * Labels are fetched from Messages once, when the enum class initializes, so later message
	 * changes do not reach them.
	 */
	EQ(Messages.getString("text.enums.equal"), "=="), NOT_EQ(Messages.getString("text.enums.notequal"), "!="), GT(Messages.getString("text.enums.gt"), ">"), GE(
			Messages.getString("text.enums.ge"), ">="), LT(Messages.getString("text.enums.lt"), "<"), LE(Messages.getString("text.enums.le"), "<="), CONTAIN(Messages.getString("text.enums.inc"), "inc"), START(
			Messages.getString("text.enums.start"), "str");

	private String description = null;
	private String code = null;

	private DocumentsSqlOperatorType(String description, String code) {
		this.description = description;
		this.code = code;
	}

	/**
	 * Both lookups call equals on the argument, so null throws NullPointerException; no match
	 * returns null.
	 */
	public static synchronized DocumentsSqlOperatorType getConditionByDescr(String condition) {
		for (DocumentsSqlOperatorType current : values()) {
			if (condition.equals(current.getDescription())) {
				return current;
			}
		}
		return null;
	}

	/**
	 * Matches codes exactly, so "inc" gives CONTAIN and "str" gives START.
	 */
	public static synchronized DocumentsSqlOperatorType getConditionByCode(String code) {
		for (DocumentsSqlOperatorType current : values()) {
			if (code.equals(current.getCode())) {
				return current;
			}
		}
		return null;
	}

	public final String getDescription() {
		return description;
	}

	public final String getCode() {
		return code;
	}
}
