package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.DftViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.table.TableSqlView;
import com.pelladex.intview.video.IntViewEnviroment;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustSql;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;

/**
 * An input field widget that opens an SQL selection dialog on Ctrl+Space
 * 
 * 
 */
public class CSql extends IOCustomWidget implements ManageableWidget, Listener {
	/**
	 * Holds the raw SQL from the first widget parameter; it stays null when no parameter is given,
	 * and then the Ctrl+Space handler fails on the replace and shows the error box.
	 */
	private String sqlTemplate = null;

	public CSql(VideoField videoField) {
		super(videoField);
		// Self variables initialization
		this.sqlTemplate = null;
	}

	@Override
	public void loadParameters(String[] parms) {
		super.loadParameters(parms);
		// Check parameters array
		if (parms.length > 0)
			this.sqlTemplate = parms[0];
	}

	/**
	 * The key listener is registered before the base class stores the control, but both steps
	 * refer to the same control, so the handler can rely on getInternalWidget().
	 */
	@Override
	public void activateWidget(Control internalWidget) {
		if (IntViewEnviroment.ONLINE_VIDEO_EVENT) {
			if (internalWidget instanceof Text) {
				((Text) internalWidget).addListener(SWT.KeyDown, this);
			}
		}
		super.activateWidget(internalWidget);
	}

	/**
	 * The specific event handler
	 * 
	 * @param event
	 *            The event
	 */
	public void handleEvent(Event event) {
		try {
			// The stateMask must equal CTRL exactly, so Ctrl+Shift+Space or Ctrl+Alt+Space does
			// not open the dialog.
			if (event.stateMask == SWT.CTRL && event.character == ' ') {
				// From here the method will instantiate the dialog for selecting
				// records and will populate the field with the selected one
				// Open dialog
				CustSql editDialog = new CustSql(event.display.getActiveShell());

				Composite composite = null;
				int dspPosX = 0;
				int dspPosY = 0;

				// Compute the absolute position of the widget
				dspPosX += getInternalWidget().getLocation().x;
				// Each location is relative to its parent, so the widget offset plus every
				// ancestor offset gives the position, e.g. 10 + 40 + 200 = 250.
				dspPosY += getInternalWidget().getLocation().y;
				composite = getInternalWidget().getParent();
				while (composite != null) {
					dspPosX += composite.getLocation().x;
					dspPosY += composite.getLocation().y;
					composite = composite.getParent();
				}
				// Create a sql
				IntView intView = this.getVideoField().getFather().getFather().getManager().getManager().getManager();
				SqlAgent sqlAgent = intView.getSqlSystemAgent();
				// Replace constants
				String temp = sqlTemplate;
				// $LIBFILE$ is replaced unconditionally; a template without it passes through
				// unchanged.
				temp = temp.replace("$LIBFILE$", this.getVideoField().getFather().getFather().getFileLibName());
				// Replace field by value
				if (temp.contains("$FIELD$")) {
					String value = "";
					if (getInternalWidget() instanceof Text) {
						value = ((Text) getInternalWidget()).getText();
					}
					// The field text is escaped for a single-quoted literal, so the template must
					// put $FIELD$ inside quotes, e.g. O'Brien becomes O''Brien.
					temp = temp.replace("$FIELD$", quoteLiteral(value));
				}
				// Create the view and return the result
				AbstractSqlView record = new TableSqlView(sqlAgent, new DftViewManager(intView.getExportMgr()), null);
				// Populate and open the window
				SqlToken token = new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, temp);
				record.setSqlToken(new SqlToken[] { token });
				String chosen = editDialog.open(record, dspPosX, dspPosY);
				if (chosen != null && getInternalWidget() instanceof Text) {
					((Text) getInternalWidget()).setText(chosen);
				}
				// Cancels the key so the space typed with Ctrl is not inserted into the field.
				event.doit = false;
			}
		} catch (Exception e) {
			// Compose a message error
			String exceptString = null;
			if (e.getMessage() != null)
				exceptString = e.getMessage();
			else
				exceptString = e.toString();
			// Open a dialog and set the error
			MessageBox msgBox = new MessageBox(event.display.getActiveShell(), SWT.ICON_ERROR | SWT.OK);
			// The title and message are set the other way round from IOCustomWidget, so the
			// exception text appears in the title bar.
			msgBox.setMessage(Messages.getString("default.error"));
			msgBox.setText(exceptString);
			msgBox.open();
		}
	}

	/**
	 * Double the single quotes of a value placed inside an SQL string literal
	 * 
	 * @param value
	 *            The field value
	 * @return The value as literal content
	 */
	private static String quoteLiteral(String value) {
		return value == null ? "" : value.replace("'", "''");
	}

	/**
	 * Get the widget symbolic name
	 * 
	 * @return The name
	 */
	public static String getSymbolicName() {
		return Messages.getString("text.video.custsql");
	}

}
