/*
 * Names four environment properties, each carrying a fixed English description returned by
 * getPropertyDescription; there is no lookup from text.
 */
package com.pelladex.intview.enums;

public enum EnviromentPropertyType {
	COMMAND("Enviroment command"), APPNAME("Application name"), PGMTITLE("Program title"), MESSAGE("Program message");

	private String description = null;

	private EnviromentPropertyType(String description) {
		this.description = description;
	}

	public final String getPropertyDescription() {
		return description;
	}
}
