/*
 * Builds the SWT form for a log action: one multi-line field for the text to log and a read-only
 * note, laid out in a two-column grid on a Canvas. buildVideo fills the field from an existing
 * LogDocAction, save copies the field back, and closeVideo disposes the canvas. check accepts any
 * input, because LogDocAction stores the text unchanged and does no splitting.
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
import org.eclipse.swt.widgets.Text;

/**
 * <p>LogDocEditor</p>
 * <p>This editor is used to add and edit a log action.</p>
 *
 */
public class LogDocEditor extends AbstractDocActionEditor {

	private Text text = null;

	/**
	 * Parent of every widget in this form; disposing it releases them all.
	 */
	private Canvas father = null;

	@Override
	void buildVideo(AbstractDocAction action, Composite vid) throws IntViewException {
		Label l;
		father = new Canvas(vid, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		father.setLayoutData(gd);
		father.setLayout(new GridLayout(2, false));
		// text field
		l = new Label(father, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.logtext"));
		text = new Text(father, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// A 200-pixel height hint keeps the text area visible while it is empty.
		gd.heightHint = 200;
		text.setLayoutData(gd);
		// notes field
		Text note = new Text(father, SWT.MULTI | SWT.READ_ONLY);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		note.setLayoutData(gd);
		note.setText(new StringBuilder(String.valueOf(Messages.getString("text.extensions.documents.logtxt0")))
				.append(Messages.getString("text.extensions.documents.logtxt1"))
				.append(Messages.getString("text.extensions.documents.logtxt2"))
				.append(Messages.getString("text.extensions.documents.logtxt3")).toString());
		// A null action means a new one is being created, so the field starts empty.
		if (action != null) {
			if (!(action instanceof LogDocAction)) {
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actvload"), null);
			}
			LogDocAction la = (LogDocAction)action;
			// A null text becomes an empty string because SWT's Text.setText rejects null.
			this.text.setText(la.getText() != null ? la.getText() : "");
		}
	}

	@Override
	boolean close() {
		return true;
	}

	@Override
	boolean check() throws IntViewException {
		// Always true, so empty text is accepted and saved as an empty log message.
		return true;
	}

	@Override
	boolean save(AbstractDocAction action) throws IntViewException {

		// The action to fill must be a LogDocAction; any other type raises an error before
		// anything is copied.
		if (!(action instanceof LogDocAction)) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actvsave"), null);
		}

		try {
			LogDocAction lda = (LogDocAction)action;
			lda.setText(this.text.getText());
			return true;
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.actverr"), null);
		}
	}

	@Override
	void closeVideo() throws IntViewException {
		try {
			// The disposed check lets repeated or late calls pass without failing.
			if (father != null && !father.isDisposed()) {
				father.dispose();
			}
		} catch (Exception e) {
			throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.extensions.videoclose"), e);
		}

	}

}
