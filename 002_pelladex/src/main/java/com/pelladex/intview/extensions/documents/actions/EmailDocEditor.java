/*
 * Builds the SWT form for editing an e-mail action and moves its values to and from an
 * EmailDocAction. buildVideo places five labelled fields (sender, recipients, subject, multi-line
 * text, SMTP server) and a read-only note in a two-column grid on a Canvas, filling them from an
 * existing action. check validates the fields in order; save copies the field text into the
 * action; closeVideo disposes the canvas. check and save read the Text widgets that buildVideo
 * creates, so buildVideo must run first.
 */
package com.pelladex.intview.extensions.documents.actions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * <p>EmailDocEditor</p>
 * <p>This editor is used to add and edit an e-mail action.</p>
 *
 */
public class EmailDocEditor extends AbstractDocActionEditor {

	/**
	 * Input widgets created by buildVideo and read by check and save; each is null until
	 * buildVideo runs.
	 */
	private Text sender = null;
	private Text recipient = null;
	private Text subject = null;
	private Text text = null;
	private Text server = null;

	/**
	 * Container for every widget in this form, so disposing it in closeVideo also disposes all of
	 * its child widgets.
	 */
	private Canvas father = null;

	@Override
	void buildVideo(AbstractDocAction action, Composite vid) throws IntViewException {

		Label l;

		father = new Canvas(vid, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		// The canvas spans two columns of the parent composite when that parent uses a grid
		// layout.
		gd.horizontalSpan = 2;
		father.setLayoutData(gd);
		// Two columns with unequal widths, so each label sits on the left and its field fills the
		// rest of the row.
		father.setLayout(new GridLayout(2, false));

		// sender field
		l = new Label(father, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.sender"));
		sender = new Text(father, SWT.BORDER);
		sender.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// recipient field
		l = new Label(father, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.recipients"));
		recipient = new Text(father, SWT.BORDER);
		recipient.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// subject field
		l = new Label(father, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.subject"));
		subject = new Text(father, SWT.BORDER);
		subject.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// text field
		l = new Label(father, SWT.NONE);
		l.setText(Messages.getString("default.text"));
		text = new Text(father, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// The message body gets a fixed 200-pixel height hint, so the multi-line field stays
		// usable even when it is empty.
		gd.heightHint = 200;
		text.setLayoutData(gd);

		// server field
		l = new Label(father, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.smtp"));
		server = new Text(father, SWT.BORDER);
		server.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// notes field
		Text note = new Text(father, SWT.MULTI | SWT.READ_ONLY);
		// The note spans both columns because, unlike the rows above, it has no label.
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		note.setLayoutData(gd);
		note.setText(new StringBuilder(String.valueOf(Messages.getString("text.extensions.documents.mailtxt0")))
				.append(Messages.getString("text.extensions.documents.mailtxt1"))
				.append(Messages.getString("text.extensions.documents.mailtxt2"))
				.append(Messages.getString("text.extensions.documents.mailtxt3")).toString());

		// A null action means a new one is being created, so the fields stay empty.
		if (action != null) {
			if (!(action instanceof EmailDocAction)) {
				// The widgets already exist when this exception is thrown, so closeVideo can still
				// dispose them.
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actvload"), null);
			}
			EmailDocAction ea = (EmailDocAction)action;
			// Null values become empty strings because SWT's Text.setText rejects null.
			this.sender.setText(ea.getSender() != null ? ea.getSender() : "");
			this.recipient.setText(ea.getRecipient() != null ? ea.getRecipient() : "");
			this.subject.setText(ea.getSubject() != null ? ea.getSubject() : "");
			this.text.setText(ea.getText() != null ? ea.getText() : "");
			this.server.setText(ea.getServer() != null ? ea.getServer() : "");
		}

	}

	@Override
	boolean close() {
		return true;
	}

	@Override
	boolean check() throws IntViewException {
		try {
			// The checks run in display order and stop at the first failure, so only one warning
			// appears and focus moves to that field.
			if (!this.chkField(this.sender, Messages.getString("text.extensions.documents.sender1"))) return false;
			if (!this.chkField(this.recipient, Messages.getString("text.extensions.documents.recipient1"))) return false;
			if (!this.chkField(this.subject, Messages.getString("text.extensions.documents.subject1"))) return false;
			if (!this.chkField(this.text, Messages.getString("default.text"))) return false;
			if (!this.chkField(this.server, Messages.getString("default.server"))) return false;
			return true;
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actvchk"), null);
		}
	}

	private boolean chkField(Text field, String msg) throws Exception {
		// The empty-field check also keeps the stored value parseable. For example, a blank server
		// makes the joined value end with a separator, and String.split drops the trailing empty
		// part, giving four parts where setActionValue demands five. Whitespace-only text passes
		// this check.
		if (field.getText().isEmpty()) {
			MessageBox mb = new MessageBox(field.getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setMessage(String.format(Messages.getString("message.extensions.ins"), msg));
			mb.setText(Messages.getString("default.warning"));
			mb.open();
			field.setFocus();
			return false;
		}
		// EmailDocAction joins the five values with this separator, so a field containing it would
		// split into extra parts and fail to load.
		if (field.getText().indexOf(EmailDocAction.SEPARATOR) >= 0) {
			MessageBox mb = new MessageBox(field.getShell(), SWT.ICON_WARNING | SWT.OK);
			mb.setMessage(String.format(Messages.getString("message.extensions.charinv"), EmailDocAction.SEPARATOR));
			mb.setText(Messages.getString("default.warning"));
			mb.open();
			field.setFocus();
			return false;
		}
		return true;
	}

	@Override
	boolean save(AbstractDocAction action) throws IntViewException {

		// The action to fill must be an EmailDocAction; any other type raises an error before any
		// field is copied.
		if (!(action instanceof EmailDocAction)) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actvsave"), null);
		}

		try {
			EmailDocAction ema = (EmailDocAction)action;
			ema.setSender(this.sender.getText());
			ema.setRecipient(this.recipient.getText());
			ema.setSubject(this.subject.getText());
			ema.setText(this.text.getText());
			ema.setServer(this.server.getText());
			return true;
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actverr"), null);
		}
	}

	@Override
	void closeVideo() throws IntViewException {
		try {
			// The disposed check lets closeVideo run more than once, or after the parent has
			// already disposed the canvas, without failing.
			if (father != null && !father.isDisposed()) {
				father.dispose();
			}
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.videoclose"), e);
		}

	}

}
