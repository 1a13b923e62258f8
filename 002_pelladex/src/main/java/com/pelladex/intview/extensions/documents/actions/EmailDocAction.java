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
 * <p>EmailDocAction</p>
 * <p>defines an action that sends an e-mail</p>
 *
 */
public class EmailDocAction extends AbstractDocAction {

	private String sender = null;
	private String recipient = null;
	private String subject = null;
	private String text = null;
	private String server = null;

	/**
	 * This character separates the five fields inside the stored action value. The editor rejects
	 * it in any field, so that splitting the value gives the fields back unchanged.
	 */
	protected static final String SEPARATOR = "\u00a7";

	/**
	 * Joins the fields in a fixed order: sender, recipient, subject, text, server. For example,
	 * "a" through "e" become "a§b§c§d§e". A null field is written as "null".
	 */
	@Override
	public String getActionValue() throws IntViewException {
		try {
			StringBuilder sb = new StringBuilder()
				.append(this.getSender())
				.append(EmailDocAction.SEPARATOR)
				.append(this.getRecipient())
				.append(EmailDocAction.SEPARATOR)
				.append(this.getSubject())
				.append(EmailDocAction.SEPARATOR)
				.append(this.getText())
				.append(EmailDocAction.SEPARATOR)
				.append(this.getServer());
			return sb.toString();
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actsave"), e);
		}
	}

	@Override
	public void setActionValue(String value) throws IntViewException {
		try {
			// String.split drops trailing empty strings, so a value whose last fields are empty
			// yields fewer than 5 parts and is rejected.
			String[] s = value.split(EmailDocAction.SEPARATOR);
			// The check needs exactly 5 parts, in the same order getActionValue writes them.
			if (s.length != 5) {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actparms"), null);
			}
			this.setSender(s[0]);
			this.setRecipient(s[1]);
			this.setSubject(s[2]);
			this.setText(s[3]);
			this.setServer(s[4]);
		} catch (Exception e) {
			// Errors already raised by the application keep their type and message. Only other
			// exceptions are wrapped as load errors.
			if (e instanceof IntViewException) {
				throw (IntViewException)e;
			} else {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actload"), e);
			}
		}
	}

	@Override
	public Class<? extends AbstractDocActionEditor> getEditor() {
		return EmailDocEditor.class;
	}

	@Override
	public ActionType getActionType() {
		return ActionType.EMAIL;
	}

	/**
	 * returns the sender of the e-mail message
	 * @return sender
	 */
	public String getSender() {
		return this.sender;
	}

	/**
	 * set the sender of the e-mail message
	 * @param sender
	 */
	public void setSender(String sender) {
		this.sender = sender;
	}

	/**
	 * returns the recipient of the e-mail message
	 * @return recipient
	 */
	public String getRecipient() {
		return this.recipient;
	}

	/**
	 * set the recipient of the e-mail message
	 * @param recipient
	 */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * returns the subject of the e-mail message
	 * @return subject
	 */
	public String getSubject() {
		return this.subject;
	}

	/**
	 * set the subject of the e-mail message
	 * @param subject
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	/**
	 * returns the text of the e-mail message
	 * @return text
	 */
	public String getText() {
		return this.text;
	}

	/**
	 * set the text of the e-mail message
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
	}

	/**
	 * returns the server of the e-mail message
	 * @return server
	 */
	public String getServer() {
		return this.server;
	}

	/**
	 * set the server of the e-mail message
	 * @param server
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * All fields are compared, and a null in this object's fields causes a NullPointerException.
	 * hashCode is not overridden here.
	 */
	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof EmailDocAction)) {
			return false;
		}

		EmailDocAction eda = (EmailDocAction)obj;

		if (!eda.getActionDescr().equals(this.getActionDescr())) {
			return false;
		}
		if (!eda.getActionName().equals(this.getActionName())) {
			return false;
		}
		if (eda.getActionType() != this.getActionType()) {
			return false;
		}
		if (!eda.getRecipient().equals(this.getRecipient())) {
			return false;
		}
		if (!eda.getSender().equals(this.getSender())) {
			return false;
		}
		if (!eda.getServer().equals(this.getServer())) {
			return false;
		}
		if (!eda.getSubject().equals(this.getSubject())) {
			return false;
		}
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
			String sndTxt = this.getText();
			// in case of user tag information it is replaced with the user name for which this document action is being executed
			if (sndTxt.indexOf("$USER$") >= 0) {
				sndTxt = sndTxt.replace("$USER$", user);
			}
			// in case of $DOCNAME$ tag information it is replaced with the document name
			if (sndTxt.indexOf("$DOCNAME$") >= 0) {
				sndTxt = sndTxt.replace("$DOCNAME$", doc.getDocName());
			}
			// in case of other tag ($attr$) they must be replaced with the corresponding attr value
			Set<String> set = doc.getAttributes().keySet();
			for (String key : set) {
				if (sndTxt.indexOf("$" + key + "$") >= 0) {
					// When an attribute has several values they are joined with " - ". For
					// example, values A and B become "A - B", and no values give "".
					sndTxt = sndTxt.replace("$" + key + "$",
											doc.getAttributeValues(key)
												.stream()
												.map(x -> x.getValue())
												.reduce("", (a, b) -> {return a.isEmpty() ? b : a + " - " + b;}));
				}
			}
			EmailDocSender eds = new EmailDocSender();
			eds.send(this.getSender(),
					this.getRecipient(),
					this.getSubject(),
					sndTxt,
					this.getServer());
		} catch (IntViewException e) {
			throw e;
		} catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR, Messages.getString("error.extensions.mailsend"), e);
		}
	}

}
