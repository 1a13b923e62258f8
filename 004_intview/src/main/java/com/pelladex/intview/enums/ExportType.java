package com.pelladex.intview.enums;

/**
 * What can be exported: Printer (PDF), Excel or defaults
 */
public enum ExportType {EXCEL, PRINTER, DEFAULTS, DBEXCEL, COPY};
