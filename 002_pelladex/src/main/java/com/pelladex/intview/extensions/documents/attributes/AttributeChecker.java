/*
 * Gives a text control bound to a SQL-type attribute a delayed lookup popup, and checks on demand
 * that the typed value exists in the attribute's table. joinVideo registers focus and key
 * listeners. Focus or a keystroke schedules run through the display timer after KEYBOARD_TIMEOUT
 * ms of quiet. run opens a table view of matching rows and writes the chosen value back into the
 * control, then re-arms the timer. showWin limits this to one popup per burst of typing, and
 * unjoinVideo removes the listeners and cancels any pending timer.
 */
package com.pelladex.intview.extensions.documents.attributes;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.manager.ExportManager;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.DftViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.video.views.CustSql;

import java.sql.ResultSet;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class AttributeChecker implements Listener, Runnable {

	private DocsAttribute attribute = null;
	/**
	 * The watched control; run and handleEvent do nothing with it while it is null.
	 */
	private Control video = null;
	private SqlAgent agent = null;
	/**
	 * One-shot gate: openSqlVideo clears it and only a KeyDown sets it again, so the repeating
	 * timer shows the popup once per edit.
	 */
	private boolean showWin = true;
	/**
	 * Re-entrancy guard so events raised while one is being handled are ignored.
	 */
	private boolean onEvent = false;
	private ExportManager exportMgr = null;

	/**
	 * Delay in milliseconds between the last focus or key event and the popup.
	 */
	public final static int KEYBOARD_TIMEOUT = 2000;

	public AttributeChecker(DocsAttribute attribute, ExportManager exportMgr) {
		this.attribute = attribute;
		this.exportMgr = exportMgr;
		this.video = null;
		this.agent = null;
	}

	/**
	 * Must be called before checkValue or run, because they use the stored control and agent;
	 * listeners are added only for SQL attributes.
	 */
	public void joinVideo(Control video, SqlAgent agent) {
		this.video = video;
		this.agent = agent;
		this.showWin = true;

		if (attribute.getAttributeType() == AttributeType.SQL) {
			video.addListener(SWT.FocusIn, this);
			video.addListener(SWT.FocusOut, this);
			video.addListener(SWT.KeyDown, this);
		}
	}

	public void unjoinVideo() {
		if (attribute.getAttributeType() == AttributeType.SQL) {
			video.removeListener(SWT.FocusIn, this);
			video.removeListener(SWT.FocusOut, this);
			video.removeListener(SWT.KeyDown, this);
			if (video != null) {
				// A negative delay cancels the pending run instead of scheduling it.
				video.getDisplay().timerExec(-1, this);
			}
		}
	}

	@Override
	public void handleEvent(Event event) {
		if (onEvent) {
			return;
		}

		onEvent = true;

		if (event.type == SWT.FocusIn && video != null) {
			// Gaining focus starts the countdown to the popup.
			video.getDisplay().timerExec(KEYBOARD_TIMEOUT, this);

		}
		if (event.type == SWT.FocusOut && video != null) {
			// Leaving the control cancels the countdown, so no popup opens for an unfocused field.
			video.getDisplay().timerExec(-1, this);
		}
		// Each key cancels and restarts the countdown, so keys at 0 ms and 1500 ms open the popup
		// at 3500 ms, and it re-arms showWin so the popup may show again.
		if (event.type == SWT.KeyDown) {
			showWin = true;
			event.widget.getDisplay().timerExec(-1, this);
			if (video != null) {
				video.getDisplay().timerExec(KEYBOARD_TIMEOUT, this);
			}

		}
		onEvent = false;

	}

	/**
	 * Controls that are not Text always pass; on a failed check focus returns to the control so
	 * the user can correct it.
	 */
	public boolean checkValue() {
		if (!(video instanceof Text)) {
			return true;
		}
		boolean b = chkVal((Text) video);
		if (!b) {
			video.setFocus();
		}

		return b;
	}

	/**
	 * Empty text counts as valid. Otherwise the value is valid only if at least one row has the
	 * exact value in the attribute's field. Any exception shows the error dialog and counts as
	 * invalid, and failures while closing the result set are swallowed.
	 */
	private boolean chkVal(Text widget) {
		ResultSet rs = null;
		try {
			String val = widget.getText();
			if (val == null || val.isEmpty()) {
				return true;
			}

			String sql = new StringBuilder("select * from ")
					.append(attribute.getAttributeSqlTable()).append(" where ")
					.append(attribute.getAttributeSqlField()).append("='")
					.append(agent.fixStringSpecialChars(val)).append("'")
					.toString();
			rs = agent.executeSelect(sql, false);
			return rs.next();
		} catch (Exception e) {
			showErrMsgBox(e);
			return false;
		} finally {
			try {
				if (rs != null) {
					this.agent.closeSelect(rs);
				}
			} catch (Exception e) {

			}
		}
	}

	@Override
	public void run() {
		try {
			// A missing or disposed control ends the self-rescheduling chain here.
			if (video == null || video.isDisposed()) {
				return;
			}
			openSqlVideo();
			// Rescheduling keeps the timer alive while focused; the showWin gate makes later ticks
			// no-ops until the next key.
			video.getDisplay().timerExec(KEYBOARD_TIMEOUT, this);
		} catch (Exception e) {
			try {
				showErrMsgBox(e);
			} catch (Exception e1) {

			}
		}
	}

	private void openSqlVideo() throws Exception {
		if (!showWin) {
			return;
		}
		// Cleared before the dialog opens, so ticks that fire while it is up cannot open a second
		// one.
		showWin = false;

		// Adds the locations of the control and every ancestor to get a display position; for
		// example, control (10,20) in a composite at (5,5) in a shell at (100,200) gives
		// (115,225).
		int x, y;
		x = video.getLocation().x;
		y = video.getLocation().y;
		Composite father = video.getParent();
		while (father != null) {
			x += father.getLocation().x;
			y += father.getLocation().y;
			father = father.getParent();
		}
		String actVal = null;
		if (video instanceof Text) {
			actVal = agent.fixStringSpecialChars(((Text) video).getText());
		}

		AbstractSqlView sqlView = new TableSqlView(agent, new DftViewManager(
				exportMgr, false, 0, null), null);

		sqlView.setSqlToken(new SqlToken[] { new SqlToken(
				SqlTokenType.SQL_STANDALONE, null, null,
				buildSqlString(actVal), null, null) });
		CustSql csql = new CustSql(video.getShell());
		String value = csql.open(sqlView, x, y);

		// A null result leaves the text unchanged; a chosen value replaces it and the caret moves
		// to its end.
		if (value != null && video instanceof Text) {
			((Text) video).setText(value);
			((Text) video).setSelection(value.length());
		}

	}

	/**
	 * For field code, extra fields [des], table items and current text AB, this builds: select
	 * code, des from items where code like 'AB%' order by code. Empty text drops the where clause
	 * and lists every row.
	 */
	private String buildSqlString(String valAct) {

		// "select "
		String sql = new StringBuilder("select ").append(
				attribute.getAttributeSqlField()).toString();

		// additional visible fields
		String add[] = attribute.getAttributeSqlAddFields();
		if (add != null) {
			for (String s : add) {
				sql = new StringBuilder(sql).append(", ").append(s).toString();
			}
		}

		// from table name
		sql = new StringBuilder(sql).append(" from ")
				.append(attribute.getAttributeSqlTable()).toString();

		// where
		if (valAct != null && !valAct.isEmpty()) {
			sql = new StringBuilder(sql).append(" where ")
					.append(attribute.getAttributeSqlField()).append(" like '")
					.append(valAct).append("%'").toString();
		}

		// order by field
		sql = new StringBuilder(sql).append(" order by ")
				.append(attribute.getAttributeSqlField()).toString();

		return sql;
	}

	/**
	 * Needs the control to be set, since its shell parents the dialog.
	 */
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(video.getShell());
		ivm.open(exerr);
	}
}
