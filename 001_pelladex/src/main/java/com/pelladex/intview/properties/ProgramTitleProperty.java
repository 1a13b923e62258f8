package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnviromentPropertyType;

/**
 * Contém as propriedades do titulo do programa
 */
public class ProgramTitleProperty extends EnviromentProperty {

	/* Inicializacao local */
	@Override
	protected void localInit() {
		super.localInit();
	}

	/**
	 * Retorna o Tipo de Properties de Ambiente
	 */
	@Override
	public EnviromentPropertyType getEnviromentPropertyType() {
		return EnviromentPropertyType.PGMTITLE;
	}

	@Override
	public String getCustomManager() {
		// Name of the custom manager for the program title; the message class returns a different
		// one.
		return "CPgmTitle";
	}
}
