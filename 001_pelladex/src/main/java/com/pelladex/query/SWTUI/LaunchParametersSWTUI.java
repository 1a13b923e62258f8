/*
 * A modal dialog that collects a query's launch parameters. open() builds a shell and lays out one
 * labelled input per row of the query's launch request. It fits the shell to the primary monitor,
 * then runs an event loop until the shell is disposed. Each input keeps its slot in values current
 * through a modify listener. The confirm handler pushes values back to the field selection and
 * disposes the shell, which lets open() return. names, values, widths and options are parallel
 * arrays indexed by parameter row.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQuery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LaunchParametersSWTUI extends Dialog{

	public static final int WIDTH = 400;
	public static final int HEIGHT = 400;
	IDBQuery query = null;
	private String names[] = null;
	/**
	 * Package-private so the listeners can write into it. Index i belongs to the input for
	 * names[i].
	 */
	String values[] = null;
	private int widths[] = null;
	private String options[] = null;
	Shell shell = null;
	private Composite content = null;
	private Button confirmButton = null;

	public LaunchParametersSWTUI(IDBQuery _query, QuerySWTUI parent) {
		super(parent.getShell());
		this.query = _query;
	}

	public void open(){
		setText("Parametri " + query.getQueryOptions().getTitle());
		Shell parentShell = getParent();
		// Application-modal blocks input to the application's other windows while the dialog is
		// open.
		shell = new Shell(parentShell, SWT.APPLICATION_MODAL | SWT.TITLE);
		shell.setText(getText());
		initLayout();

		// keep the dialog within the primary monitor
		Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Rectangle clientArea = shell.getDisplay().getPrimaryMonitor().getClientArea();
		// Each dimension is clamped to the monitor's client area. For example, a computed 500x1200
		// on a 1920x1040 area becomes 500x1040, and the scrolled content absorbs the rest.
		if (!clientArea.contains(size)) {
			if (size.y > clientArea.height) size.y = clientArea.height;
			if (size.x > clientArea.width) size.x = clientArea.width;
		}
		shell.setSize(size);
		
	    shell.open();
	    Display display = parentShell.getDisplay();
	    // Blocks the caller until the shell is disposed, either by the confirm handler or by
	    // closing the window.
	    while (!shell.isDisposed()) {
	      if (!display.readAndDispatch()) display.sleep();
	    }		
	}


	private void initLayout(){
		// Each row holds the name, the initial value, the width in characters as a decimal string,
		// and options separated by ';' (null or empty means free text). A non-numeric width throws
		// NumberFormatException.
		String parameter[][] = query.getFieldSelection().getLaunchRequest();
		names = new String[parameter.length];
		values = new String[parameter.length];
		widths = new int[parameter.length];
		options = new String[parameter.length];
		for (int i=0 ; i < parameter.length ; i++ ){
			names[i] = parameter[i][0];
			values[i] = parameter[i][1];
			widths[i] = Integer.parseInt(parameter[i][2]);
			options[i] = parameter[i][3];
			
		}
		shell.setLayout(new FillLayout());
		// Content scrolls when there are many parameters. The content size is set by hand at the
		// end because the scrolled composite does not size its content.
		ScrolledComposite scrolledContent = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		content = new Composite(scrolledContent, SWT.NULL);
		scrolledContent.setContent(content);
		// Two columns hold a label and its input. The confirm button takes the next free cell, the
		// first column of a new row.
		GridLayout gl = new GridLayout(2, false);
		gl.marginWidth = 4;
		content.setLayout(gl);

		createParameterFields();

		confirmButton = new Button(content, SWT.PUSH);
		confirmButton.setText("Conferma");
		confirmButton.setToolTipText("Conferma parametri ed elaborazione");
		confirmButton.addListener(SWT.Selection, new LaunchParametersSWTUI$ButtonHandler(this));


		// Must come after every child is created, so the computed size includes all rows and the
		// button.
		content.setSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
  

	}
	
	private void loadParameters() {
		String parameter[][] = query.getFieldSelection().getLaunchRequest();
		names = new String[parameter.length];
		values = new String[parameter.length];
		widths = new int[parameter.length];
		options = new String[parameter.length];
		for (int i=0 ; i < parameter.length ; i++ ){
			names[i] = parameter[i][0];
			values[i] = parameter[i][1];
			widths[i] = Integer.parseInt(parameter[i][2]);
			options[i] = parameter[i][3];
			
		}
		
	}

	
	private void createParameterFields() {
	    
		for (int i=0 ; i < names.length ; i++ ){
			Label parmLabel = new Label(content, SWT.NONE);
			parmLabel.setText(names[i]);
			// A non-empty options string gives a combo. Otherwise a text field of widths[i]
			// characters is used.
			if ( options[i] != null && ! options[i].isEmpty()){
				createComboField(i);
			} else {
				createTextField(i);
			}
		}
	}
	
	// Options are separated by ';'
	private void createComboField (final int i) {
	    Combo combo = new Combo (content, SWT.FLAT | SWT.READ_ONLY);
	    int start = 0;
	    int end;
	    while (true) {
	    	// For example, "A;B" adds "A" (end 1, start 2), then finds no ';' and adds "B". "A;B;"
	    	// would add a trailing empty item as well.
	    	end = options[i].indexOf(';',start);
	    	if (end == -1) {
	    		combo.add(options[i].substring(start));
	    		break;
	    	}
	    	combo.add(options[i].substring(start,end));
	    	start = end+1;
	    }
	    combo.select(0);
	    // The first option replaces the initial value from the launch request.
	    values[i] = combo.getText();
	    // Afterwards values[i] changes only when the user picks another item.
	    combo.addModifyListener(new LaunchParametersSWTUI$1(this, i, combo));
	}	
	
	private void createTextField (final int i){
		Text field = new Text(content, SWT.NONE);
		// The width hint is widths[i] times the average character width, and the height is one
		// line. For example, 10 characters at 7 px give 70 px.
		Point point = computeTextSize(field, widths[i]);
		GridData gd = new GridData();
		gd.heightHint = point.y;
		gd.widthHint = point.x;
		field.setLayoutData(gd);
		// The initial value is set before the listener is attached, and values[i] already holds
		// it. SWT rejects a null value here with IllegalArgumentException.
		field.setText(values[i]);
		
		field.addModifyListener(new LaunchParametersSWTUI$2(this, i, field));
			
		
		field.addFocusListener(new LaunchParametersSWTUI$3(this, field));
	}
	
	private static Point computeTextSize (Drawable drawable, int nChar) {
		// The GC is used only to read the field's font metrics and is disposed right away.
		GC gc = new GC (drawable);
		FontMetrics fm = gc.getFontMetrics ();
		gc.dispose ();
		return new Point (nChar * fm.getAverageCharWidth (), fm.getHeight ());
	 }
	
	protected void finalize() throws Throwable{
		// If the dialog is collected while its shell is still open, the shell is disposed here.
		if (shell != null && !shell.isDisposed())
			shell.dispose();
		super.finalize();
	}



	
}
