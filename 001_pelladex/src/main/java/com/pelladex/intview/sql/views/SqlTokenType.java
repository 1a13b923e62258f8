/*
 * Declares four enum constants with no fields, methods or behavior attached.
 */
package com.pelladex.intview.sql.views;

public enum SqlTokenType {
	SQL_BRANCH,
    FIXED_BRANCH,
    SQL_LEAF,
    SQL_STANDALONE
	};
