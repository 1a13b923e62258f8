/*
 * An SWT form in a two-column grid for editing the seven parameters that AEdit reads. load builds
 * the controls and fills them from an existing parameter string. check and save then read those
 * controls, so both need load first. save joins the fields with semicolons, and splitParms splits
 * such a string back into the same seven fields for both classes. close disposes the whole form.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class AEditEditor extends GenericCustomActionEditor {
	
	private Text 	tSql = null;
	private Text	tTitle = null;
	private Text	tKey = null;
	private Text	tValue = null;
	private Text	tAddFields = null;
	private Button	bCounter = null;
	private Text	tCounter = null;
	private Canvas  cBase = null;

	public AEditEditor() {
		super();
		this.tSql = null;
		this.tTitle = null;
		this.tKey = null;
		this.tValue = null;
		this.tAddFields = null;
		this.tCounter = null;
		this.bCounter = null;
	}

	@Override
	public boolean check() {
		if (this.tSql.getText().isEmpty()) {
			this.tSql.setFocus();
			return false;
		}
		if (this.tKey.getText().isEmpty()) {
			this.tKey.setFocus();
			return false;
		}
		if (this.tValue.getText().isEmpty()) {
			this.tValue.setFocus();
			return false;
		}
		if (this.bCounter.getSelection() && (this.tCounter.getText().isEmpty())) {
			this.tCounter.setFocus();
			return false;
		}
		return true;
	}

	@Override
	public void load(Composite father, String value) {
		this.cBase = new Canvas(father,SWT.NONE);
		this.cBase.setLayout(new GridLayout(2,false));
		
		Label lab = new Label(this.cBase,SWT.NONE);
		lab.setText(Messages.getString("text.video.editsql")); //$NON-NLS-1$
		// The label spans both columns, so the SQL area gets a full row of its own below it.
		lab.setLayoutData(new GridData(GridData.FILL,0,true,false,2,1));
		
		this.tSql = new Text(this.cBase,SWT.MULTI | SWT.V_SCROLL | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 200;
		gd.widthHint = 300;
		gd.horizontalSpan = 2;
		this.tSql.setLayoutData(gd);
		
		lab = new Label(this.cBase,SWT.NONE);
		lab.setText(Messages.getString("text.video.edittitle")); //$NON-NLS-1$
		this.tTitle = new Text(this.cBase,SWT.BORDER);
		this.tTitle.setLayoutData(new GridData(GridData.FILL,0,true,false));
		
		lab = new Label(this.cBase,SWT.NONE);
		lab.setText(Messages.getString("text.video.editkey")); //$NON-NLS-1$
		this.tKey = new Text(this.cBase,SWT.BORDER);
		this.tKey.setLayoutData(new GridData(GridData.FILL,0,true,false));

		lab = new Label(this.cBase,SWT.NONE);
		lab.setText(Messages.getString("text.video.editvalue")); //$NON-NLS-1$
		this.tValue = new Text(this.cBase,SWT.BORDER);
		this.tValue.setLayoutData(new GridData(GridData.FILL,0,true,false));

		// The checkbox spans both columns, so the counter label and text that follow start a fresh
		// row.
		this.bCounter = new Button(this.cBase,SWT.CHECK);
		this.bCounter.setText(Messages.getString("text.video.editcounterenabled")); //$NON-NLS-1$
		this.bCounter.setLayoutData(new GridData(GridData.FILL,0,true,false,2,1));

		lab = new Label(this.cBase,SWT.NONE);
		lab.setText(Messages.getString("text.video.editcounter")); //$NON-NLS-1$
		this.tCounter = new Text(this.cBase,SWT.BORDER);
		this.tCounter.setLayoutData(new GridData(GridData.FILL,0,true,false));
		
		// Enables the counter field only while the checkbox is ticked.
		this.bCounter.addListener(SWT.Selection,event -> {
			this.tCounter.setEnabled(this.bCounter.getSelection());
		});

		lab = new Label(this.cBase,SWT.NONE);
		lab.setText(Messages.getString("text.video.editaddf")); //$NON-NLS-1$
		this.tAddFields = new Text(this.cBase,SWT.BORDER);
		this.tAddFields.setLayoutData(new GridData(GridData.FILL,0,true,false));
		this.tAddFields.setToolTipText(Messages.getString("text.video.editaddfhint")); //$NON-NLS-1$
		
		if (value != null) {
			// A value with fewer than seven fields leaves the remaining controls empty or
			// unticked.
			String[] v = splitParms(value);
			for (int i=0;i<v.length;i++) {
				switch (i) {
				case 0:
					this.tSql.setText(v[i]);
					break;
				case 1:
					this.tTitle.setText(v[i]);
					break;
				case 2:
					this.tKey.setText(v[i]);
					break;
				case 3:
					this.tValue.setText(v[i]);
					break;
				case 4:
					this.bCounter.setSelection(Boolean.parseBoolean(v[i]));
					break;
				case 5:
					this.tCounter.setText(v[i]);
					break;
				case 6:
					this.tAddFields.setText(v[i]);
					break;
				}
			}
		}
		// Sets the starting enabled state here, because the listener fires only on user selection,
		// not on the setSelection call above.
		this.tCounter.setEnabled(this.bCounter.getSelection());
	}

	/**
	 * The fields of a parameter string as save writes them: seven at most, so further parts belong
	 * to the SQL's own semicolons.
	 */
	static String[] splitParms(String parms) {
		// The -1 limit keeps trailing empty fields, so "S;T;K;V;false;;" still gives seven parts.
		// For "a;b;T;K;V;true;C;x=1" (eight parts), the first two are rejoined as SQL "a;b" and
		// the last six fill slots 1 to 6.
		String[] parm = parms.split(";", -1);
		if (parm.length > 7) {
			String[] t = new String[7];
			t[0] = String.join(";", Arrays.copyOfRange(parm, 0, parm.length - 6)); //$NON-NLS-1$
			System.arraycopy(parm, parm.length - 6, t, 1, 6);
			parm = t;
		}
		return parm;
	}

	@Override
	public String save() {
		// The order must match AEdit.loadParameters. Only the SQL may contain semicolons, since
		// splitting keeps exactly the last six parts as the other fields.
		return new StringBuilder(this.tSql.getText())			//sql
		.append(";") //$NON-NLS-1$
		.append(this.tTitle.getText())							//title
		.append(";") //$NON-NLS-1$
		.append(this.tKey.getText())							//key
		.append(";") //$NON-NLS-1$
		.append(this.tValue.getText())							//value
		.append(";") //$NON-NLS-1$
		.append(Boolean.toString(this.bCounter.getSelection()))	//counterEnabled
		.append(";") //$NON-NLS-1$
		.append(this.tCounter.getText())						//counter
		.append(";") //$NON-NLS-1$
		.append(this.tAddFields.getText())						//additional fields
		.toString();
	}

	@Override
	public void close() {
		try {
			// Disposing the canvas also disposes every child control; an already disposed canvas
			// is skipped and any exception is ignored.
			if (this.cBase != null && !this.cBase.isDisposed())
				this.cBase.dispose();
		} catch (Exception e) {}
	}

}
