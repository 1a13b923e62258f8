package com.pelladex.intview.enums;

/**
 * Enumerator for exceptions
 *
 */
public enum ExceptionType {INFO, WARNING, ERROR}
