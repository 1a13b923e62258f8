package com.pelladex.intview.extensions.documents.actions;

import com.pelladex.intview.exceptions.IntViewException;

import org.eclipse.swt.widgets.Composite;

/**
 * Editors are used in order: buildVideo, then check before save; closeVideo drops the controls.
 */
public abstract class AbstractDocActionEditor {
		
	
	/**
	 * Construye el interface de edicion de esta accion.
	 * <p>
	 * Construye el interface dentro del <code>Composite</code> que e pasa como parametro.
	 * </p>
	 * 
	 * @param action la accion a editar, no puede ser null.
	 * @param composite el <code>Composite</code> que sirve de contenedor para los componentes de la ventan de edicion.
	 */
	abstract void buildVideo(AbstractDocAction action,Composite composite) throws IntViewException;
	
	
	/**
	 * Inicializa el editor del documento.
	 * <p>
	 * Inicializa la accion antes. No es necesario que se realice en esta fase todavia, pero si que 
	 * este probado que los datos que contenga el editor no son nulos.
	 * </p>
	 * @see isValid()
	 */
	abstract void closeVideo() throws IntViewException;
	
	/**
	 * Valida la edicion de esta accion.
	 * <p>
	 * Verifica que los datos entrados en los controles del editor son correctos.
	 * </p>
	 * @return true si todo es correcto, en caso contrario false.
	 */
	abstract boolean check() throws IntViewException;
	
	/**
	 * Comprueba si el editor puede editar esta accion.
	 * <p>
	 * Invoca este metodo para ver si el editor actual puede editar el <code>AbstractDocAction</code> que se pasa.
	 * </p>
	 * @param action la accion a probar, no puede ser null.
	 * @return true si este editor puede editarlo, false en caso contrario.
	 */
	abstract boolean close();
	
	
	/**
	 * Guarda el estado actual de los controles en la accion
	 * <p>
	 * Invoca a este metodo para que se actualize la accion que se fijo en <code>buildEditor</code> con los datos actuales
	 * de los campos del editor.
	 * </p>
	 * <p>
	 * Invocar a este metodo mientras no se hayan modificado los parametros de los campos del editor no tiene efecto empleando
	 * <code>canEdit()</code> se puede saber si los campos del editor se identifican con la accion indicada.
	 * </p>
	 * @see buildEditor()
	 * @see canEdit()
	 * @return true si todo ha ido bien, en caso de que no se puede guardar porque hay campos erroneos, false..
	 */
	abstract boolean save(AbstractDocAction action) throws IntViewException;

}
