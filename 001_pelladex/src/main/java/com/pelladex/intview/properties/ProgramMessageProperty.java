package com.pelladex.intview.properties;

import com.pelladex.intview.enums.EnviromentPropertyType;

import java.util.Properties;

/**
 * Armazena as mensagens de sistema
 */
public class ProgramMessageProperty extends EnviromentProperty {
	
	/**
	 * localInit is called again here after super(). Whether it also runs inside super() cannot be
	 * told from this class.
	 */
	public ProgramMessageProperty() {
		super();
		
		localInit();
	}
	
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
		return EnviromentPropertyType.MESSAGE;
	}
	
	/**
	 * Carrega as propriedades de mensagens da aplicação
	 * 
	 * @param props
	 */
	@Override
	public void loadProperties(Properties props) {
		super.loadProperties(props);
	}
	
	/**
	 * Grava as propriedades das mensagens da aplicação
	 * 
	 * @param props
	 */
	@Override
	public void storeProperties(Properties props) {
		super.storeProperties(props);
	}
	
	@Override
	public String getCustomManager() {
		// Name of the custom manager for message properties; the paired title class returns its
		// own name.
		return "CMsg";
	}
}
