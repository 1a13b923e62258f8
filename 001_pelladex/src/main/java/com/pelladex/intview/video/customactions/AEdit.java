/*
 * A custom action that opens a modal SQL editor over the text shown in its field's attached
 * widget. loadParameters must run first: it splits a semicolon-separated parameter string into the
 * SQL, title, key, value, counter flag, counter and extra field pairs. startAction then reads
 * those fields, puts the video file's library name into the SQL and hands everything to
 * SqlEditorMgr. If no parameters were loaded, sql stays null and startAction fails, wrapped as an
 * ActionException.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.manager.IntView;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.editor.SqlEditorMgr;
import com.pelladex.intview.sql.editor.SqlEditorView;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import lombok.SneakyThrows;

public class AEdit extends GenericCustomAction {
	
	private String sql = null;
	private String title = null;
	private String key = null;
	private String value = null;
	private boolean counterEnabled = false;
	private String counter = null;
	/**
	 * Insertion-ordered, so the pairs reach SqlEditorMgr in the order they were written.
	 */
	private Map<String,String> addFields = null;

	public AEdit(VideoField videoField) {
		super(videoField);
		this.sql = null;
		this.title = null;
		this.key = null;
		this.value = null;
		this.counterEnabled = false;
		this.counter = null;
		this.addFields = new LinkedHashMap<String,String>();
		this.addFields.clear();
	}

	@Override
	public void loadParameters(String parms) throws ActionException {
		// A null string leaves every field at its constructor default.
		if (parms == null)
			return;
		// This uses the editor's own splitter, so semicolons inside the SQL stay in field 0 and at
		// most seven fields come back. A shorter list leaves the later fields at their defaults.
		String[] parm = AEditEditor.splitParms(parms);
		if (parm.length > 7 || parm.length == 0)
			throw new ActionException(ExceptionType.ERROR,String.format(Messages.getString("error.video.parmsmalformed"),getSymbolicName()),null); //$NON-NLS-1$
		for (int i=0;i<parm.length;i++) {
			switch (i) {
			case 0:
				this.sql = parm[i];
				break;
			case 1:
				this.title = parm[i];
				break;
			case 2:
				this.key = parm[i];
				break;
			case 3:
				this.value = parm[i];
				break;
			case 4:
				// Only "true", in any case, enables the counter; any other text gives false.
				this.counterEnabled = Boolean.parseBoolean(parm[i]);
				break;
			case 5:
				this.counter = parm[i];
				break;
			case 6:
				// Pairs are comma-separated and each must hold "=", e.g. "A=1,B=2" gives {A=1,
				// B=2}. A repeated key keeps its last value.
				StringTokenizer tok = new StringTokenizer(parm[i],","); //$NON-NLS-1$
				while (tok.hasMoreTokens()) {
					String[] kv = tok.nextToken().split("="); //$NON-NLS-1$
					this.addFields.put(kv[0],kv[1]);
				}
				break;
			}
		}
	}

	@Override
	@SneakyThrows
	public void startAction() {
		try {
			Control cntrl = this.videoField.getCustomWidgetAttached().getInternalWidget();
			// The IntView manager is reached through the file's chain of owners, which is the same
			// VideoFile obtained on the next line.
			IntView iw = this.getVideoField().getFather().getFather().getManager().getManager().getManager();
			SqlAgent sqla = iw.getSqlSystemAgent();
			VideoFile vf = this.getVideoField().getFather().getFather();
			
			// String.replace substitutes every $LIBFILE$ occurrence, not just the first.
			String _sql = sql.replace("$LIBFILE$", vf.getFileLibName()); //$NON-NLS-1$
			String txt = ""; //$NON-NLS-1$
			// Only Text and Label widgets supply text; any other control passes an empty string.
			if (cntrl instanceof Text) {
				txt = ((Text)cntrl).getText();
			}
			else if (cntrl instanceof Label) {
				txt = ((Label)cntrl).getText();
			}
			
			SqlEditorMgr sqlMgr = new SqlEditorMgr(sqla,_sql,this.key,this.value,this.counterEnabled,this.counter,this.addFields,txt);
			// Made modal to the widget's own shell, so open() holds the user in the editor until
			// it closes.
			SqlEditorView sqlEditor = new SqlEditorView(cntrl.getShell(),SWT.APPLICATION_MODAL | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE,sqlMgr);
			sqlEditor.setText(this.title);
			sqlEditor.open();
		}
		catch (IntViewException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ActionException(ExceptionType.ERROR,Messages.getString("error.video.actionerror"),e); //$NON-NLS-1$
		}
	}
        
    public static String getSymbolicName() {
    	return Messages.getString("text.video.custeditor"); //$NON-NLS-1$
    }

    /**
     * Builds a fresh editor on every call, so no form state is shared between calls.
     */
    public static synchronized GenericCustomActionEditor getEditor() {
        return new AEditEditor();
    }

}
