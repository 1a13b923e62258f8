/*
 * A modal SWT dialog edits the display rules for one field for one user and saves them in the
 * ivfieldrules table. The rules are hidden, protected, custom widget class and its parameters,
 * default value, chart parameters, tooltip, and background and foreground colors. The constructor
 * builds the widget-class descriptions once. open then builds the form from the incoming row and
 * blocks in an event loop until the shell is disposed. Confirm is handled by handleEvent, which
 * deletes, updates or inserts the row and fills rowVals in the same index layout as actVals. open
 * returns rowVals, which stays null on cancel or on a failed save.
 */
package com.pelladex.intview.extensions.attributes;

import com.pelladex.intview.actions.ActionsMgrEditor;
import com.pelladex.intview.commons.CustomLoader;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.help.HelpMgrEditor;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.video.customwidgets.GenericCustomWidget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog is its own listener, and only the confirm button is registered to it; every other
 * button uses its own anonymous listener.
 */
public class AttributeMgrEditor extends Dialog implements Listener {

	private Shell shell=null;
	Text tCustParms=null,tChartParms=null,tTooltip=null,tDftVal=null;
	Button bDft=null,bHidden=null,bProtected=null,bOk=null,bCancel=null,bAction=null,bHelpFld=null,bHelpPgm=null;
	Combo cClass=null,cForeground=null,cBackground=null;
	/**
	 * Row layout shared by actVals and rowVals: 0 file, 1 record, 2 field, 3 hidden, 4 protected,
	 * 5 widget class, 6 class parameters, 7 set-default flag, 8 default value, 9 chart parameters,
	 * 10 background, 11 foreground, 12 tooltip. Flags hold the localized yes/no strings.
	 */
	private String[]rowVals=null,actVals=null;
	private String managedUsr=null;
	private SqlAgent agent=null;
	/**
	 * In constant mode the class list is limited to loadableClassesConst, and the hidden,
	 * protected, actions and field-help controls are disabled.
	 */
	private boolean constant=false;
	private static final String[]loadableClassesConst={"","CHide"};

	// 0 = no color, then the SWT system colors
	public static final int[]loadableColors={0,SWT.COLOR_BLACK,SWT.COLOR_BLUE,SWT.COLOR_CYAN,SWT.COLOR_DARK_BLUE,
		SWT.COLOR_DARK_CYAN,SWT.COLOR_DARK_GRAY,SWT.COLOR_DARK_GREEN,SWT.COLOR_DARK_MAGENTA,SWT.COLOR_DARK_RED,
		SWT.COLOR_DARK_YELLOW,SWT.COLOR_GRAY,SWT.COLOR_GREEN,SWT.COLOR_MAGENTA,SWT.COLOR_RED,SWT.COLOR_WHITE,
		SWT.COLOR_YELLOW};
	/**
	 * Kept index-parallel with whichever class array is in use, so the same position in both
	 * arrays gives a class and its description.
	 */
	private String[]loadableClassesDes=null;
	/**
	 * Used only to open the actions editor.
	 */
	private String[]listaUte=null;
	
	public AttributeMgrEditor (Shell shlParent,SqlAgent agent,boolean constant,String[]listaUte){
		super(shlParent);
		this.constant=constant;
		this.agent=agent;
		this.listaUte=listaUte;
		rowVals=null;
		// Descriptions are built once here, because the combo and both lookup methods depend on
		// them.
		loadClassDes();
	}
	
	/**
	 * Each description comes from calling the class's getSymbolicName reflectively with a null
	 * target, so that method must be static.
	 */
	private void loadClassDes(){
		if (constant){
			loadableClassesDes=new String[loadableClassesConst.length];
			for (int i=0;i<loadableClassesConst.length;i++){
				try{
					Class<? extends GenericCustomWidget>c1=CustomLoader.getCustomWidgetClass(loadableClassesConst[i]);
					loadableClassesDes[i]=(String)c1.getMethod("getSymbolicName").invoke(null);
				} catch (Exception e){
					// On failure the description falls back to the class name itself.
					loadableClassesDes[i]=loadableClassesConst[i];
				}
			}
		} else {
			loadableClassesDes=new String[CustomLoader.LOADABLE_CLASSES.length];
			for (int i=0;i<CustomLoader.LOADABLE_CLASSES.length;i++){
				try{
					Class<? extends GenericCustomWidget>c1=CustomLoader.getCustomWidgetClass(CustomLoader.LOADABLE_CLASSES[i]);
					loadableClassesDes[i]=(String)c1.getMethod("getSymbolicName").invoke(null);
				} catch (Exception e){
					loadableClassesDes[i]=CustomLoader.LOADABLE_CLASSES[i];
				}
			}
		}
		
	}
	
	/**
	 * Blocks until the dialog closes. rowVals is reset first so that a cancelled reopen returns
	 * null rather than the previous result.
	 */
	public String[] open(String[]actVals,String managedUsr){
		
		this.actVals=actVals;
		this.managedUsr=managedUsr;
		rowVals=null;
		setText(Messages.getString("text.extensions.attribs.attribsmodif"));
		Shell parent = getParent();
	  	shell=new Shell(parent,SWT.DIALOG_TRIM|SWT.APPLICATION_MODAL);
	  	shell.setText(getText());
	  	shell.setImage(parent.getImage());
		loadUI ();
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		// This loop exits only once the shell is disposed, by confirm, cancel or the window trim,
		// so open reads rowVals after any confirm handler has finished.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		return rowVals;
	}

	private void loadUI(){
		GridLayout layout = new GridLayout(2,false);
		shell.setLayout(layout);
	  	bHidden=new Button(shell,SWT.CHECK);
	  	bHidden.setText(Messages.getString("text.extensions.attribs.hiddenfield"));
	  	// Checkbox state is restored by comparing the stored value with the localized yes string,
	  	// so any other value shows as unchecked.
	  	bHidden.setSelection(actVals[3].equals(Messages.getString("default.yes")));
	  	bHidden.setEnabled(!constant);
		GridData gd=new GridData();
		gd.horizontalSpan=2;
		bHidden.setLayoutData(gd);
		bProtected=new Button(shell,SWT.CHECK);
	  	bProtected.setText(Messages.getString("text.extensions.attribs.protectedfield"));
	  	bProtected.setSelection(actVals[4].equals(Messages.getString("default.yes")));
	  	bProtected.setEnabled(!constant);
		gd=new GridData();
		gd.horizontalSpan=2;
		bProtected.setLayoutData(gd);
	  	Label l=new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.personalmgr"));
		cClass=new Combo(shell,SWT.DROP_DOWN|SWT.READ_ONLY);
		loadComboValues();
		// A stored class that is not in the current list maps to an empty description, which
		// leaves the combo blank.
		cClass.setText(getDescrByClass(actVals[5]));
		//Color
	  	l=new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.background"));
		cBackground=new Combo(shell,SWT.DROP_DOWN|SWT.READ_ONLY);
		loadComboValuesColor(cBackground);
		// On a read-only combo, text that matches no color item may be ignored.
		cBackground.setText(actVals[10]);
		l=new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.foreground"));
		cForeground=new Combo(shell,SWT.DROP_DOWN|SWT.READ_ONLY);
		loadComboValuesColor(cForeground);
		cForeground.setText(actVals[11]);
		// Fine color
		l=new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.persparms"));
		tCustParms=new Text(shell,SWT.V_SCROLL|SWT.MULTI|SWT.BORDER);
		tCustParms.setTextLimit(1024);
		tCustParms.setText(actVals[6]);
		gd=new GridData();
		gd.heightHint=60;
		gd.widthHint=200;
		tCustParms.setLayoutData(gd);
	  	bDft=new Button(shell,SWT.CHECK);
	  	bDft.setText(Messages.getString(constant?"text.extensions.attribs.defaultvalueconst":"text.extensions.attribs.defaultvalue"));
	  	bDft.setSelection(actVals[7].equals(Messages.getString("default.yes")));
		tDftVal=new Text(shell,SWT.BORDER);
		tDftVal.setTextLimit(2048);
		tDftVal.setText(actVals[8]);
		// The default value is editable only while its checkbox is set; the listener added at the
		// end keeps the two in step.
		tDftVal.setEnabled(bDft.getSelection());
		gd=new GridData();
		gd.widthHint=200;
		tDftVal.setLayoutData(gd);
	  	l=new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.chartparms"));
		tChartParms=new Text(shell,SWT.BORDER);
		tChartParms.setText(actVals[9]);
		gd=new GridData();
		gd.widthHint=200;
		tChartParms.setLayoutData(gd);
	  	l=new Label(shell,SWT.NONE);
		l.setText(Messages.getString("text.extensions.attribs.tooltip"));
		tTooltip=new Text(shell,SWT.BORDER);
		tTooltip.setText(actVals[12]);
		tTooltip.setTextLimit(256);
		gd=new GridData();
		gd.widthHint=200;
		tTooltip.setLayoutData(gd);
		// The button row is a three-column equal-width grid, so the six buttons fill two rows.
		Canvas cv=new Canvas(shell,SWT.NONE);
		gd=new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan=2;
		cv.setLayoutData(gd);
		cv.setLayout(new GridLayout(3,true));
		bOk=new Button(cv,SWT.PUSH);
		bOk.setText(Messages.getString("default.confirm"));
		bOk.addListener(SWT.Selection,this);
		bOk.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bCancel=new Button(cv,SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel"));
		bCancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Cancel disposes the shell without touching rowVals, so open returns null.
		bCancel.addListener(SWT.Selection,new Listener(){
			
			public void handleEvent(Event event) {
				if (!shell.isDisposed()) shell.dispose();
			}
			
		});
		bAction=new Button(cv,SWT.PUSH);
		bAction.setText(Messages.getString("default.actions"));
		bAction.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bAction.setEnabled(!constant);
		bAction.addListener(SWT.Selection,new Listener(){
			
			public void handleEvent(Event event) {
				try{
					ActionsMgrEditor ame=new ActionsMgrEditor(shell,agent,listaUte);
					// Actions are keyed by the trimmed user plus the field, record and file from
					// the incoming row.
					ame.open(managedUsr.trim(),actVals[2],actVals[1],actVals[0]);
				} catch (Exception e){
					showErrMsgBox(e);
				}
			
			}
		});
		bHelpFld=new Button(cv,SWT.PUSH);
		bHelpFld.setText(Messages.getString("text.extensions.attribs.26"));
		bHelpFld.setToolTipText(Messages.getString("tooltip.extensions.helpspc"));
		bHelpFld.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bHelpFld.setEnabled(!constant);
		bHelpFld.addListener(SWT.Selection,new Listener(){
				
			public void handleEvent(Event event) {
				try{
					HelpMgrEditor hme=new HelpMgrEditor(shell,agent);
					hme.open(actVals[2],actVals[1],actVals[0]);
				} catch (Exception e){
					showErrMsgBox(e);
				}
				
			}
		});
		bHelpPgm=new Button(cv,SWT.PUSH);
		bHelpPgm.setText(Messages.getString("text.extensions.attribs.28"));
		bHelpPgm.setToolTipText(Messages.getString("tooltip.extensions.help"));
		bHelpPgm.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		bHelpPgm.addListener(SWT.Selection,new Listener(){
				
			public void handleEvent(Event event) {
				try{
					HelpMgrEditor hme=new HelpMgrEditor(shell,agent);
					// Null field and record open help for the whole file rather than for one
					// field.
					hme.open(null,null,actVals[0]);
				} catch (Exception e){
					showErrMsgBox(e);
				}
				
			}
		});
		bDft.addListener(SWT.Selection,new Listener(){
			
			public void handleEvent(Event event) {
				tDftVal.setEnabled(bDft.getSelection());
			}
		});
	}
	
	private void loadComboValues(){
		for (String desc:loadableClassesDes)
			cClass.add(desc);
	}

	/**
	 * Items follow loadableColors order with names from decodeColor; revDecodeColor turns the
	 * chosen name back into the int, where 0 means no color.
	 */
	private void loadComboValuesColor(Combo loc){
		for (int v:loadableColors)
			loc.add(AttributeMgrExtension.decodeColor(v));
	}
	
	/**
	 * Disposes the shell if it is still open when this object is finalized.
	 */
	@Override
	protected void finalize() throws Throwable{
		if (!shell.isDisposed()) shell.dispose();
		super.finalize();
	}

	private void showErrMsgBox(Exception exerr) {
	  	IntViewErrorMessage ivm=new IntViewErrorMessage(shell);
	  	ivm.open(exerr);
	}

	/**
	 * Confirm handler. Any exception is shown in a message box, and the dialog stays open for
	 * another try.
	 */
	public void handleEvent(Event event) {
		try{
			String c=getClassByDescr(cClass.getText()), h,p,cp,d,chprm,tooltip,dv;
			int bg=AttributeMgrExtension.revDecodeColor(cBackground.getText());
			int fg=AttributeMgrExtension.revDecodeColor(cForeground.getText());
			cp=tCustParms.getText();
			dv=tDftVal.getText();
			chprm=tChartParms.getText();
			tooltip=tTooltip.getText();
			// Custom parameters are dropped when no widget class is chosen, so they are never
			// saved without a class.
			if (c.isEmpty()) cp="";
			// Flags become the bare SQL literals true or false, which are inserted unquoted below.
			h=bHidden.getSelection()?"true":"false";
			p=bProtected.getSelection()?"true":"false";
			d=bDft.getSelection()?"true":"false";
			// The row key is the trimmed user plus the field (index 2), record (1) and file (0)
			// from the incoming row.
			String sqlWhere="where ivuser='"+agent.fixStringSpecialChars(managedUsr.trim())+"' and ivfield='"+agent.fixStringSpecialChars(actVals[2])+"' and ivrecord='"+agent.fixStringSpecialChars(actVals[1])+"' and ivfile='"+agent.fixStringSpecialChars(actVals[0])+"'";
			// If nothing is set, the rule row is deleted. The default value text is not part of
			// this test, so it is dropped when its checkbox is clear. Disposing the shell first
			// still works, because open reads rowVals only after this handler returns.
			if (c.isEmpty() && h.equals("false") && p.equals("false") && d.equals("false") && chprm.equals("") && tooltip.equals("") && fg==0 && bg==0 ){	
				if (!shell.isDisposed()) shell.dispose();
				agent.executeUpdate("delete from ivfieldrules "+sqlWhere);
				// rowVals is the all-default row: "no" for the flags and empty strings elsewhere,
				// with the key columns copied.
				rowVals=new String [actVals.length];
				rowVals[0]=actVals[0];rowVals[1]=actVals[1];rowVals[2]=actVals[2];
				rowVals[3]=Messages.getString("default.no");
				rowVals[4]=Messages.getString("default.no");
				rowVals[5]="";
				rowVals[6]="";
				rowVals[7]=Messages.getString("default.no");
				rowVals[8]="";
				rowVals[9]="";
				rowVals[10]="";
				rowVals[11]="";
				rowVals[12]="";
				return;
			}
			// The update is tried first, and the returned count tells whether a row already
			// exists. ivonlydft is always written as false.
			int rows=agent.executeUpdate("update ivfieldrules set ivhidden="+h+", ivprotected="+p+", ivcclass='"+c+"', ivvclassparms='"+agent.fixStringSpecialChars(cp)+"', ivdftval='"+agent.fixStringSpecialChars(dv)+"', ivchartparm='"+agent.fixStringSpecialChars(chprm)+"', ivtooltip='"+agent.fixStringSpecialChars(tooltip)+"', ivonlydft=false, ivsetdft="+d+", ivbackground="+bg+", ivforeground="+fg+" "+sqlWhere);
			if (rows==0){
				// The user is inserted trimmed, as the where clause above matches the trimmed
				// user, so later saves update this same row.
				agent.executeUpdate("insert into ivfieldrules (ivuser, ivfield, ivrecord, ivfile, ivhidden, ivprotected, ivcclass, ivvclassparms, ivdftval, ivonlydft, ivsetdft, ivchartparm, ivtooltip, ivbackground, ivforeground) values('"+agent.fixStringSpecialChars(managedUsr.trim())+"', '"+agent.fixStringSpecialChars(actVals[2])+"', '"+agent.fixStringSpecialChars(actVals[1])+"', '"+agent.fixStringSpecialChars(actVals[0])+"', "+h+", "+p+", '"+c+"', '"+agent.fixStringSpecialChars(cp)+"', '"+agent.fixStringSpecialChars(dv)+"', false, "+d+", '"+agent.fixStringSpecialChars(chprm)+"', '"+agent.fixStringSpecialChars(tooltip)+"', "+bg+", "+fg+")");
			}
			// rowVals is built only after the database call has succeeded. A failure leaves it
			// null, so the caller sees no change.
			rowVals=new String [actVals.length];
			rowVals[0]=actVals[0];rowVals[1]=actVals[1];rowVals[2]=actVals[2];
			rowVals[3]=h.equals("true")?Messages.getString("default.yes"):Messages.getString("default.no");
			rowVals[4]=p.equals("true")?Messages.getString("default.yes"):Messages.getString("default.no");
			rowVals[5]=c;
			rowVals[6]=cp;
			rowVals[7]=d.equals("true")?Messages.getString("default.yes"):Messages.getString("default.no");
			rowVals[8]=dv;
			rowVals[9]=chprm;
			// Colors are turned back into their names so the returned row matches what the combos
			// show.
			rowVals[10]=AttributeMgrExtension.decodeColor(bg);
			rowVals[11]=AttributeMgrExtension.decodeColor(fg);
			rowVals[12]=tooltip;
			if (!shell.isDisposed()) shell.dispose();
		} catch (Exception e){
		  	showErrMsgBox(e);
		}
	}
	
	/**
	 * Does a linear search of the descriptions and returns the class at the same index in the
	 * active array. The first match wins if two descriptions are equal, and an unknown description
	 * returns an empty string.
	 */
	private String getClassByDescr(String text){
		if (text.isEmpty()) return text;
		for (int i=0;i<loadableClassesDes.length;i++)
			if (loadableClassesDes[i].equals(text))
				if (constant)
					return loadableClassesConst[i];
				else 
					return CustomLoader.LOADABLE_CLASSES[i];
		return "";
	}

	/**
	 * The inverse of getClassByDescr. It searches the active class array and returns the
	 * description at the matching index, or an empty string when the class is not listed.
	 */
	private String getDescrByClass(String text){
		if (text.isEmpty()) return text;
		if (constant){
			for (int i=0;i<loadableClassesConst.length;i++)
				if (loadableClassesConst[i].equals(text))
					return loadableClassesDes[i];
		} else
			for (int i=0;i<CustomLoader.LOADABLE_CLASSES.length;i++)
				if (CustomLoader.LOADABLE_CLASSES[i].equals(text))
					return loadableClassesDes[i];
		return "";
	}
	
}
