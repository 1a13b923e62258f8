/*
 * Builds and reads the SWT form that edits the AImg parameter string. load creates every widget on
 * a two-column canvas and fills it from a ';'-joined value. check validates the form and save
 * joins it back in the same order, so both need load to have run first, because the widget fields
 * stay null until then. close disposes the canvas.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Editor for custom action for show an image file on database (or file system)
 *
 * @see AImg
 *
 */
public class AImgEditor extends GenericCustomActionEditor {
	/** File path */
	private Text tPath = null;
	/** File name */
	private Text tName = null;
	/** File SQL path */
	private Text tSql = null;
	/** Name is a regex string */
	private Button bRegex = null;
	/** Regex name is scanned in subdirectories */
	private Button bSubdir = null;
	/** Images can be saved */
	private Button bSave = null;
	/**  Initializing character */
	private Spinner sInitSubstr = null;
	/**  Ending characters */
	private Spinner sEndSubstr = null;
	/** Extension of images */
	private Combo cExt = null;
	/** Editor canvas base */
	private Canvas cBase = null;

	
	public AImgEditor() {
		tPath = null;
		tName = null;
		tSql = null;
		bRegex = null;
		bSubdir = null;
		bSave = null;
		cExt = null;
		sInitSubstr = null;
		sEndSubstr = null;
	}

	/**
	 * A path or an SQL sentence must be given, since either can supply the folders, and a name is
	 * always required, even in regex mode. Focus moves to the first missing field before the error
	 * box opens.
	 */
	@Override
	public boolean check() {
		if (tPath.getText().isEmpty() && tSql.getText().isEmpty()) {
			tPath.setFocus();
			MessageBox mb = new MessageBox(cBase.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(Messages.getString("message.video.imgpath"));
			mb.setText(Messages.getString("default.warning"));
			mb.open();
			return false;
		}
		
		if (tName.getText().isEmpty()) {
			tName.setFocus();
			MessageBox mb = new MessageBox(cBase.getShell(), SWT.ICON_ERROR | SWT.OK);
			mb.setMessage(Messages.getString("message.video.imgname"));
			mb.setText(Messages.getString("default.warning"));
			mb.open();
			return false;
		}
		
		return true;	
	}

	@Override
	public void load(Composite father, String value) {
		cBase = new Canvas(father, SWT.NONE);
		cBase.setLayout(new GridLayout(2, false));
		Label lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgpath"));
		tPath = new Text(cBase, SWT.BORDER);
		GridData gd = new GridData();
		gd.widthHint = 300;
		tPath.setLayoutData(gd);
		
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgsql"));
		tSql = new Text(cBase, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		gd = new GridData();
		gd.widthHint = 300;
		gd.heightHint = 100;
		tSql.setLayoutData(gd);
		
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgname"));
		tName = new Text(cBase, SWT.BORDER);
		gd = new GridData();
		gd.widthHint =  200;
		tName.setLayoutData(gd);
		// i parametri sono separati da ';': percorso e nome non possono contenerne
		tPath.addListener(SWT.Verify, e -> e.doit = e.text.indexOf(';') < 0);
		// Setting doit to false cancels the whole insertion, so pasting "a;b" inserts nothing
		// rather than just "ab".
		tName.addListener(SWT.Verify, e -> e.doit = e.text.indexOf(';') < 0);
		bRegex = new Button(cBase, SWT.CHECK);
		bRegex.setText(Messages.getString("text.video.imgregex"));
		bSubdir = new Button(cBase, SWT.CHECK);
		bSubdir.setText(Messages.getString("text.video.imgregexsd"));
		// The subdirectory box is enabled or disabled each time the user toggles the regex box;
		// programmatic setSelection calls do not fire this event.
		bRegex.addListener(SWT.Selection, l -> {
			bSubdir.setEnabled(bRegex.getSelection());
		});
		
		// Save option
		new Label(cBase, SWT.NONE);
		bSave = new Button(cBase, SWT.CHECK);
		bSave.setText(Messages.getString("text.video.imgsave"));
		
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgsubstring1"));
		sInitSubstr = new Spinner(cBase, SWT.BORDER);
		sInitSubstr.setSelection(0);
		
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgsubstring2"));
		sEndSubstr = new Spinner(cBase, SWT.BORDER);
		sEndSubstr.setSelection(0);
		
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgext"));
		cExt = new Combo(cBase, SWT.DROP_DOWN | SWT.READ_ONLY);
		cExt.setItems(AImg.SUPPORTED_IMAGES);
		// Entry 0 is the localized "automatic" item, which AImg reads as "any supported extension"
		// instead of a fixed suffix.
		cExt.select(0);
	
		if (value != null) {
			// String.split drops trailing empty strings, so "p;n;jpg;0;0;false;false;false;"
			// yields only 8 items; the length guards then leave the remaining widgets, here tSql,
			// at their defaults.
			String[] s = value.split(";");
			if (s.length>0)
				tPath.setText(s[0]);
			if (s.length>1)
				tName.setText(s[1]);
			if (s.length>2)
				cExt.setText(s[2]);
			if (s.length>3)
				sInitSubstr.setSelection(Integer.parseInt(s[3]));
			if (s.length>4)
				sEndSubstr.setSelection(Integer.parseInt(s[4]));
			if (s.length>5)
				bRegex.setSelection(Boolean.parseBoolean(s[5]));
			if (s.length>6)
				bSubdir.setSelection(Boolean.parseBoolean(s[6]));
			if (s.length>7)
				bSave.setSelection(Boolean.parseBoolean(s[7]));
			// The limit of 9 keeps any ';' inside the SQL as part of the last item, so
			// "a;b;c;0;0;false;false;false;x;y" sets tSql to "x;y".
			if (s.length>8)
				tSql.setText(value.split(";", 9)[8]);
		}
			
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgmsg0"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		lab.setLayoutData(gd);
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgmsg1"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		lab.setLayoutData(gd);
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgmsg2"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		lab.setLayoutData(gd);
		lab = new Label(cBase, SWT.NONE);
		lab.setText(Messages.getString("text.video.imgmsg3"));
		gd = new GridData();
		gd.horizontalSpan = 2;
		lab.setLayoutData(gd);
	}

	/**
	 * The order must match the indices 0 to 8 that load and AImg.loadParameters read. An example
	 * output is "/img;$FIELD$;jpg;0;2;false;false;true;" with an empty SQL sentence.
	 */
	@Override
	public String save() {
		// The fields are joined with ';'; the path and name hold none, and the SQL, last, is read
		// whole.
		return tPath.getText() + ";" + tName.getText() + ";" + cExt.getText() + ";" + sInitSubstr.getSelection()+ ";"  + sEndSubstr.getSelection() + ";" + Boolean.toString(bRegex.getSelection()) + ";" + Boolean.toString(bSubdir.getSelection()) + ";" + Boolean.toString(bSave.getSelection()) + ";" + tSql.getText(); 
	}

	/**
	 * Disposing the canvas also disposes every child widget created in load; any exception raised
	 * here is ignored.
	 */
	@Override
	public void close() {
		try {
			if (cBase != null && !cBase.isDisposed())
				cBase.dispose();
		}
		catch(Exception e) {}
	}

}
