package com.pelladex.intview.actions;

/**
 * Plain old java Object representing a custom action on a field.
 *<ul>
 *<li><strong>class</strong> is used by the action manager to identify which class will execute.</li>
 *<li><strong>description</strong> is useful to remember what is the action intended purpose.</li>
 *<li><strong>parms</strong> is useful for storing class specific parameters</li>
 *</ul>
 */
public class Action {

	/**
	 * All three fields start null; saveActions calls equals on each of them, so an action must
	 * have all three set before it is saved.
	 */
	private String actionClass = null;
	private String actionDescr = null;
	private String actionParms = null;
	/** Id of ivnactions (ActionGestUteEditor); menu (ivamenu) and fallback action description (ivafallback) of ivfieldactions */
	private int idAz = 0;
	private String actionSubmenu = null;
	private String fallbackAction = null;

	/**
	 * Create an empty action object.
	 */
	public Action() {
		actionClass = null;
		actionDescr = null;
		actionParms = null;
	}

	/**
	 *  Return the custom action class name.
	 */
	public String getActionClass() {
		return actionClass;
	}

	/**
	 * Set the custom action class name.
	 */
	public void setActionClass(String value) {
		actionClass = value;
	}

	/**
	 * Get the class specific parameters.
	 */
	public String getActionParms() {
		return actionParms;
	}

	/**
	 * Set the class specific parameters.
	 */
	public void setActionParms(String value) {
		// The parameters are an opaque string written by the class editor's save and handed back
		// to its load.
		actionParms = value;
	}

	/**
	 *  Return the action description.
	 */
	public String getActionDescr() {
		return actionDescr;
	}

	/**
	 * Set the action description.
	 */
	public void setActionDescr(String value) {
		actionDescr = value;
	}

	public int getIdAz() {
		return idAz;
	}

	public void setIdAz(int value) {
		idAz = value;
	}

	public String getActionSubmenu() {
		return actionSubmenu;
	}

	public void setActionSubmenu(String value) {
		actionSubmenu = value;
	}

	public String getFallbackAction() {
		return fallbackAction;
	}

	public void setFallbackAction(String value) {
		fallbackAction = value;
	}

}
