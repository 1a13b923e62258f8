package com.pelladex.intview.extensions.documents.actions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.enums.ActionType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;

import java.util.Set;

/**
 * <p>LogDocAction</p>
 * <p>defines an action that write a log message,linked to the document, to a database table</p>
 *
 */
public class LogDocAction extends AbstractDocAction {

	/**
	 * The whole action value is this text. No parsing is done, so any string, including null, is
	 * accepted.
	 */
	private String text = null;

	@Override
	public String getActionValue() throws IntViewException {
		try {
			return this.getText();
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actsave"), e);
		}
	}

	@Override
	public void setActionValue(String value) throws IntViewException {
		try {
			this.setText(value);
		} catch (Exception e) {
			if (e instanceof IntViewException) {
				throw (IntViewException)e;
			} else {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actload"), e);
			}
		}
	}
		
	@Override
	public Class<? extends AbstractDocActionEditor> getEditor() {
		return LogDocEditor.class;
	}

	@Override
	public ActionType getActionType() {
		return ActionType.LOG;
	}

	/**
	 * returns the text to be logged
	 * @return text
	 */
	public String getText() {
		return text;
	}

	/**
	 * set the text to be logged
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	/**
	 * Only the text is compared, so two log actions with different names but the same text count
	 * as equal. A null text causes a NullPointerException.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LogDocAction)) {
			return false;
		}
		LogDocAction eda = (LogDocAction)obj;
		if (!eda.getText().equals(this.getText())) {
			return false;
		}
		return true;
	}
	
	@Override
	public void executeAction(String user,
								Document doc,
								EnvironmentManager envManager) throws IntViewException {
		try {
			// replace all tags with their meaning
			String logTxt = this.getText();
			// in case of user tag information it is replaced with the user name for which this document action is being executed
			if (logTxt.indexOf("$USER$") >= 0) {
				logTxt = logTxt.replace("$USER$", user);
			}
			// in case of $DOCNAME$ tag information it is replaced with the document name
			if (logTxt.indexOf("$DOCNAME$") >= 0) {
				logTxt = logTxt.replace("$DOCNAME$", doc.getDocName());
			}
			// in case of other tag ($attr$) they must be replaced with the corresponding attr value
			Set<String> set = doc.getAttributes().keySet();
			for (String key : set) {
				if (logTxt.indexOf("$" + key + "$") >= 0) {
					// Several attribute values are joined with " - ". For example, values A and B
					// become "A - B".
					logTxt = logTxt.replace("$" + key + "$",
											doc.getAttributeValues(key)
												.stream()
												.map(x -> x.getValue())
												.reduce("", (a, b) -> {return a.isEmpty() ? b : a + " - " + b;}));
				}
			}
			// The log entry is written through the environment's SqlAgent, not the one held by the
			// action manager.
			LogDocWriter ldw = new LogDocWriter();
			ldw.write(envManager.getAgent(), user, doc.getDocName(), logTxt);
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.extensions.logwrite"), e);
		}	
	}

}
