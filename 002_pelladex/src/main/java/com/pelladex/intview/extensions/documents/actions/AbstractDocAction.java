package com.pelladex.intview.extensions.documents.actions;

import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.enums.ActionType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.exceptions.IntViewException;

/**
 * Base for actions attached to documents, stored as rows of the ivdocacts table using the column
 * names below.
 */
public abstract class AbstractDocAction {
	
	/**
	 * Table and column names used in SQL; renaming them breaks stored data.
	 */
	public static final String SQL_TABLE_NAME = "ivdocacts"; //NLS-1
	
	public static final String SQL_ACTION_NAME = "ivdaname"; //NLS-1
	
	public static final String SQL_ACTION_TYPE = "ivdatype"; //NLS-1
	
	public static final String SQL_ACTION_DESCRIPTION = "ivdades"; //NLS-1
	
	public static final String SQL_ACTION_VALUE = "ivdavalue"; //NLS-1	
	
	
	private String actionName = null;
	
	private String actionDescr = null;
	
	
	/**
	 * Obtiene el nombre de la accion.
	 * <p>
	 * Devuelve el nombre de la accion.
	 * </p>
	 * @see getActionDescr()
	 * @see setActionName()
	 * @return nombre de la accion o null en caso de que todavia no se haya fijado
	 */
	public String getActionName() {
		return actionName;
	}

	/**
	 * Establece el nombre de la accion.
	 * <p>
	 * Define el nombre de la accion, un nombre legible indicando lo que hace esta accion.
	 * </p>
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	/**
	 * Devuelve la descripcion de la accion.
	 * @see getActionName()
	 * @see setActionDescr()
	 * @return la descripcion de la accion o null en caso de que no se haya fijado todavia.
	 */
	public String getActionDescr() {
		return actionDescr;
	}

	/**
	 * Fija la descripcion de esta accion.
	 * @see setActionName() 
	 *
	 */
	public void setActionDescr(String actionDescr) {
		this.actionDescr = actionDescr;
	}
	
	/**
	 * Devuelve el tipo de esta accion.
	 * <p>
	 * Devuelve uno de los tipos fijos que identifica la clase de esta accion.
	 * </p>
	 * @return el <code>ActionType</code> de esta accion.
	 */
	public abstract ActionType getActionType();


	/**
	 * Retorna la clase del editor de esta accion.
	 * <p>
	 * Devuelve la clase que es el editor correspondiente a esta accion.
	 * </p>
	 * @return un Class.
	 */
	public abstract Class getEditor();
	
	/**
	 * Devuelve el valor serializado en una linea de String.
	 * <p>
	 * Serializa la accion en una linea de texto para que se pueda almacenar en la base de datos.
	 * </p>
	 * @return un String con el valor de la acccion serializado.
	 */
	public abstract String getActionValue() throws IntViewException;
	
	/**
	 * Fija el valor de esta accion por medio del string que se le pasa.
	 * <p>
	 * Fija el valor de esta accion por medio del texto devuelto por getActionValue() almacenado en la base de datos.
	 * </p>
	 */
	public abstract void setActionValue(String value) throws IntViewException;

	/**
	 * Abstract so each action defines equality on its own value, since name and description are
	 * not compared here.
	 */
	@Override
	public abstract boolean equals(Object obj);	
	
	/**
	 * Ejecuta esta accion.
	 * @param path la ruta del fichero del <code>Document</code> que se esta ejecutando actualmente.
	 * @param document el <code>Document</code> que se esta ejecutando.
	 * @param enviromentReplacer el <code>EnviromentManager</code> que permite reemplazar los parametros dentro
	 * de las comandos.	 
	 */
	public abstract void executeAction(String path,Document document,EnvironmentManager enviromentReplacer) throws IntViewException;
	
	
		

}
