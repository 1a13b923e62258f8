/*
 * Shows a modal SWT dialog for editing one user's document authorizations, one row per attribute
 * and value, and returns the edits as pairs of old and new authorization. open builds the grid
 * through loadUI, runs its own event loop until the shell is disposed, and then returns
 * actAttribs. loadUserAuth records each row as an AttributeRow in editMap. The toolbar save reads
 * editMap back into actAttribs and closes the shell. A row's four event buttons open
 * DocsEventEditor for that row's user, attribute and value.
 */
package com.pelladex.intview.extensions.documents.auths;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.enums.DocOperationType;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.events.DocEventKey;
import com.pelladex.intview.extensions.documents.events.DocsEventEditor;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

/**
 * Acts as the Selection listener for the save tool item and for every row's four event buttons;
 * handleEvent tells them apart by widget.
 */
public class UserAuthDetailEditor extends Dialog implements Listener {
	private Shell shell = null;
	private ToolItem tiSave = null;
	private Composite parent = null;
	private EnvironmentManager envMgr = null;	
	private ScrolledComposite scrollComposite = null;
	/**
	 * One entry per grid row, in display order; save walks it to build the result.
	 */
	private Vector<AttributeRow> editMap = null;
	/**
	 * Result returned by open: null until save runs, then one [old, new] pair per row that was
	 * enabled or had a stored authorization.
	 */
	private UserAuth[][] actAttribs = null;
	
	public UserAuthDetailEditor(Shell shlParent, EnvironmentManager envMgr) {
		super(shlParent);
		this.envMgr = envMgr;
	}
	
	/**
	 * Blocks until the shell is disposed, either by save or by closing the window. editedAuth, if
	 * not null, holds earlier pairs in the same [old, new] form, and these override the stored
	 * authorizations shown.
	 */
	public UserAuth[][] open(String user, UserAuth[][] editedAuth) throws Exception {
		setText(Messages.getString("text.extensions.documents.authdetails"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
        shell.setImage(parent.getImage());		
        
		//start job
        actAttribs = null;	                      
        loadUI(user, editedAuth);
        shell.open();
        Display display = parent.getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
		return actAttribs;
	}

	private void loadUI(String user, UserAuth[][] editedAuth) throws IntViewException {		
		// buildCanvas must run first because it creates the composite that the toolbar, header and
		// rows are added to; the 11-column grid fills in that order.
		buildCanvas();
		loadToolBar();
		loadHeader();
		loadUserAuth(user, editedAuth);
		// Height is fixed at 300 pixels; further rows are reached through the vertical scroll bar
		// set up in buildCanvas.
		shell.setSize(shell.computeSize(SWT.DEFAULT, 300));
	}

	private void loadToolBar() {
		ToolBar tb = new ToolBar(parent, SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		// Spans all 11 grid columns, so the toolbar takes a whole row.
		gd.horizontalSpan = 11;
		tb.setLayoutData(gd);
        FileSystemFinder fsf = new FileSystemFinder();
		tiSave = new ToolItem(tb, SWT.PUSH);
		tiSave.setToolTipText(Messages.getString("tooltip.extensions.authsave"));
        String imagePath = "resources/savebig.gif";
        URL url = fsf.getURL(imagePath);
        // With no resolved image URL the tool item gets neither an image nor text; the text
        // fallback applies only when loading the image throws.
        if (url != null)
            try {
                tiSave.setImage(VideoBuilder.loadImage(tb.getDisplay(), url, imagePath));
            } catch (Exception e) {
                tiSave.setText(Messages.getString("default.save")); 
            }
		tiSave.addListener(SWT.Selection, this);
	}	
	
	/**
	 * Fills two header rows of 11 cells each. The first row has two empty cells, an attribute
	 * title, and an authorizations title spanning 8 columns. The second has attribute, value and
	 * enabled, then four 2-column titles for show, insert, modify and delete, each covering a
	 * check box and its event button.
	 */
	private void loadHeader() {
		Label l = new Label(parent, SWT.NONE);
		l = new Label(parent, SWT.NONE);
		l = new Label(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER; 
		l.setText(Messages.getString("text.extensions.documents.attrib"));
		l = new Label(parent, SWT.NONE);
		l.setText(Messages.getString("default.autorizations"));
		gd = new GridData();
		gd.horizontalSpan = 8;
		gd.horizontalAlignment = SWT.CENTER; 
		l.setLayoutData(gd);
		l = new Label(parent, SWT.NONE);
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		l.setText(Messages.getString("text.extensions.documents.attrib"));
		l = new Label(parent, SWT.NONE);
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		l.setText(Messages.getString("default.value")); 
		l = new Label(parent, SWT.NONE);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		gd.widthHint = 80;
		l.setLayoutData(gd);
		l.setText(Messages.getString("default.enabled")); 
		l = new Label(parent, SWT.NONE);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		gd.horizontalSpan = 2;
		gd.widthHint = 80;
		l.setLayoutData(gd);
		l.setText(Messages.getString("text.extensions.documents.show")); 
		l = new Label(parent, SWT.NONE);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		gd.horizontalSpan = 2;
		gd.widthHint = 80;
		l.setLayoutData(gd);
		l.setText(Messages.getString("default.insert")); 
		l = new Label(parent, SWT.NONE);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		gd.horizontalSpan = 2;
		gd.horizontalSpan = 2;
		gd.widthHint = 80;
		l.setLayoutData(gd);
		l.setText(Messages.getString("default.modify")); 
		l = new Label(parent, SWT.NONE);	
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		gd.horizontalSpan = 2;
		gd.widthHint = 80;
		l.setLayoutData(gd);
		l.setText(Messages.getString("default.delete")); 
	}

	/**
	 * Gives each attribute a *DEFAULT row and, for FIXED attributes, one more row per fixed value.
	 * Example: a FIXED attribute with values A and B yields three rows: *DEFAULT, A and B.
	 */
	private void loadUserAuth(String user, UserAuth[][] editedAuth) throws IntViewException {
		editMap = new Vector<AttributeRow>(); 
		for (DocsAttribute da : envMgr.getAttribsMgr().getAttributes()) {
			loadRow(user, da.getAttributeName(), da.getAttributeDescr(), "*DEFAULT", editedAuth);
			if (da.getAttributeType() == AttributeType.FIXED)
				for (String s : da.getAttributeFixedVals()) {
					loadRow(user, da.getAttributeName(), da.getAttributeDescr(), s, editedAuth);
				}
		}
	}	

	/**
	 * Adds exactly 11 widgets, which make one grid row: description, value, the enabled check box
	 * and, for each operation, a check box followed by its event push button.
	 */
	private void loadRow(String account, String attrName, String attrDescr, String attrValue, UserAuth[][] editedAuth) throws IntViewException {
		// Index layout read by save and manageEvent: 0 is enabled, 1-4 are the view, insert,
		// modify and delete check boxes, and 5-8 are their event buttons in the same order.
		final Button[] w = new Button[9];
		Label l = new Label(parent, SWT.NONE);
		l.setText(attrDescr);
		l = new Label(parent, SWT.NONE);
		l.setText(attrValue);
		Button enabled = new Button(parent, SWT.CHECK); 
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		enabled.setLayoutData(gd);
		Button view = new Button(parent, SWT.CHECK);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		view.setLayoutData(gd);
		Button eView = new Button(parent, SWT.PUSH);
		eView.setText(Messages.getString("default.evt"));
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		eView.setLayoutData(gd);
		Button insert = new Button(parent, SWT.CHECK);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		insert.setLayoutData(gd);
		Button eInsert = new Button(parent, SWT.PUSH);
		eInsert.setText(Messages.getString("default.evt"));
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		eInsert.setLayoutData(gd);
		Button modify = new Button(parent, SWT.CHECK);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;		
		modify.setLayoutData(gd);
		Button eModify = new Button(parent, SWT.PUSH);
		eModify.setText(Messages.getString("default.evt"));
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		eModify.setLayoutData(gd);
		Button delete = new Button(parent, SWT.CHECK);
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		delete.setLayoutData(gd);
		Button eDelete = new Button(parent, SWT.PUSH);
		eDelete.setText(Messages.getString("default.evt"));
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		eDelete.setLayoutData(gd);
		// uap stays the stored authorization and becomes the row's old value; ua is what the row
		// displays.
		UserAuth uap = envMgr.getAuthMgr().getSpecificAuth(account, attrName, attrValue);
		UserAuth ua = uap;
		if (editedAuth != null)
			for (UserAuth[] element: editedAuth) {
				UserAuth uau = null;
				if (element[1] != null)
					uau = element[1];
				else if (element[0] != null)
					uau = element[0];
				if (uau != null)
					if (uau.getAuthUser().equals(account) && uau.getAuthProp().equals(attrName) && uau.getAuthPropValue().equals(attrValue)){
						ua =  element[1];
						break;
					}
			}			
		// With no authorization, enabled stays unchecked and all eight operation controls start
		// disabled.
		if (ua == null){
			view.setEnabled(false);
			insert.setEnabled(false);
			modify.setEnabled(false);
			delete.setEnabled(false);	
			eView.setEnabled(false);
			eInsert.setEnabled(false);
			eModify.setEnabled(false);
			eDelete.setEnabled(false);	
		} else {
			enabled.setSelection(true);
			view.setSelection(ua.isAuthRead());
			insert.setSelection(ua.isAuthAdd());
			modify.setSelection(ua.isAuthModify());
			delete.setSelection(ua.isAuthDelete());
			eView.setSelection(ua.isAuthRead());
			eInsert.setSelection(ua.isAuthAdd());
			eModify.setSelection(ua.isAuthModify());
			eDelete.setSelection(ua.isAuthDelete());
		}		
		// Toggling enabled only enables or disables the eight controls and keeps their selections;
		// save ignores them while enabled is unchecked.
		enabled.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Button b = (Button)event.widget;
				view.setEnabled(b.getSelection());
				insert.setEnabled(b.getSelection());
				modify.setEnabled(b.getSelection());
				delete.setEnabled(b.getSelection());	
				eView.setEnabled(b.getSelection());
				eInsert.setEnabled(b.getSelection());
				eModify.setEnabled(b.getSelection());
				eDelete.setEnabled(b.getSelection());	
			}
		});
		w[0] = enabled;
		w[1] = view;
		w[2] = insert;
		w[3] = modify;
		w[4] = delete;
		w[5] = eView;
		w[6] = eInsert;
		w[7] = eModify;
		w[8] = eDelete;
		AttributeRow ar = new AttributeRow();
		ar.setUser(account);
		ar.setAttrName(attrName);
		ar.setAttrValue(attrValue);
		ar.setOldAttrib(uap);
		ar.setVideoFields(w);
		editMap.add(ar);
		// The event buttons carry their row, so manageEvent can get the user, attribute and value
		// from the widget alone.
		eView.setData(ar);
		eInsert.setData(ar);
		eModify.setData(ar);
		eDelete.setData(ar);
		eView.addListener(SWT.Selection, this);
		eInsert.addListener(SWT.Selection, this);
		eModify.addListener(SWT.Selection, this);
		eDelete.addListener(SWT.Selection, this);
		
	}

	private void buildCanvas() {
		shell.setLayout(new FillLayout());
		// Scrolls vertically only; the grid composite is the scrolled content.
		scrollComposite = new ScrolledComposite(shell, SWT.BORDER | SWT.V_SCROLL);
		parent = new Composite(scrollComposite, SWT.NONE);	
		GridLayout layout = new GridLayout(11, false);
		parent.setLayout(layout);		
		scrollComposite.setContent(parent);
		scrollComposite.setExpandVertical(true);
	    scrollComposite.setExpandHorizontal(true);
	    // On each resize the minimum size uses the current client width and the grid's preferred
	    // height at that width. The content fits the visible width and scrolls once it is taller
	    // than the area.
	    scrollComposite.addControlListener(new ControlAdapter() {
	      public void controlResized(ControlEvent e) {
	        Rectangle r = scrollComposite.getClientArea();
	        scrollComposite.setMinSize(parent.computeSize(r.width, SWT.DEFAULT));
	      }
	    });
	}


	/**
	 * Disposes the shell if it is still open when the dialog object is collected.
	 */
	protected void finalize() throws Throwable {
	   if (!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}	
	
	/**
	 * Shows the exception in an IntViewErrorMessage dialog owned by this shell.
	 */
	private void showErrMsgBox(Exception exerr) {
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);		
	}	
	
	/**
	 * The save tool item triggers save; any other source is one of the row event buttons.
	 */
	public void handleEvent(Event event) {
		if (event.widget == tiSave)
			save();
		else 
			manageEvent(event.widget);
	}

	/**
	 * Maps the clicked button's position in its row's videoFields to an operation: 5 is READ, 6
	 * INSERT, 7 MODIFY and 8 DELETE, and the loop stops at the first match. Any failure, including
	 * one inside the event editor, is shown in an error box and the dialog stays open.
	 */
	private void manageEvent(Widget butt) {
		try{
			AttributeRow ar = (AttributeRow)butt.getData();
			DocOperationType dot = null;
			// indexes 5..8 hold the event buttons of the row
			for (int i = 5; i < ar.getVideoFields().length; i++) {
				if (butt == ar.getVideoFields()[i]) {
					switch (i) {				
					case 5:
						dot = DocOperationType.READ;
						break;
					case 6:
						dot = DocOperationType.INSERT;
						break;
					case 7:
						dot = DocOperationType.MODIFY;
						break;
					case 8:
						dot = DocOperationType.DELETE;
						break;
					default:
						break;
					}
				}
				if (dot != null)
					break;
			}
			// Events are keyed by user, attribute name and attribute value, the same triple that
			// identifies the row.
			DocEventKey docKey = new DocEventKey(ar.getUser(), ar.getAttrName(), ar.getAttrValue());
			DocsEventEditor dee = new DocsEventEditor(shell, envMgr);
			dee.open(docKey, dot);
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Builds actAttribs from editMap and disposes the shell, which ends the loop in open. On an
	 * exception the error is shown and the shell stays open, with actAttribs partly built.
	 */
	private void save() {
		try{			 
			// Starts as an empty array, so saving with no qualifying rows returns zero pairs
			// rather than null.
			actAttribs = new UserAuth[0][2];
			if (editMap == null)
				return;
			for (AttributeRow ar : editMap) {
				// A row yields a pair if it is enabled now or had a stored authorization. Example:
				// stored and now unchecked gives [old, null]; newly checked gives [null, new];
				// stored and still checked gives [old, new]; neither gives no pair.
				if (ar.getVideoFields()[0].getSelection() || ar.getOldAttrib() != null) {
					// Grows the outer array by one for each qualifying row.
					actAttribs = Arrays.copyOf(actAttribs, actAttribs.length + 1);
					actAttribs[actAttribs.length - 1] = new UserAuth[2];
					actAttribs[actAttribs.length - 1][0] = ar.getOldAttrib();
				}
				// Writes into the pair just appended, which the condition above always creates
				// when enabled is checked.
				if (ar.getVideoFields()[0].getSelection()) {
					UserAuth ua = new UserAuth();
					ua.setAuthRead(ar.getVideoFields()[1].getSelection());
					ua.setAuthAdd(ar.getVideoFields()[2].getSelection());
					ua.setAuthModify(ar.getVideoFields()[3].getSelection());
					ua.setAuthDelete(ar.getVideoFields()[4].getSelection());
					ua.setAuthProp(ar.getAttrName());
					ua.setAuthPropValue(ar.getAttrValue());
					ua.setAuthUser(ar.getUser());
					actAttribs[actAttribs.length - 1][1] = ua;
				}
			}
			shell.dispose();
		} catch (Exception e) {
			showErrMsgBox(e);
		}
	}

	/**
	 * Holds one grid row's key (user, attribute name and value), its stored authorization and its
	 * nine buttons, linking the widgets back to data for save and manageEvent.
	 */
	private class AttributeRow {
		private Button[] videoFields = null;
		private String  user = null;
		private String attrName = null;
		private String attrValue = null;
		/**
		 * Set by loadRow from the auth manager rather than from editedAuth; null when nothing is
		 * stored for the row.
		 */
		private UserAuth oldAttrib = null;;
		public AttributeRow() {	}
		public Button[] getVideoFields() {
			return videoFields;
		}
		public void setVideoFields(Button[] videoFields) {
			this.videoFields = videoFields;
		}
		public String getUser() {
			return user;
		}
		public void setUser(String user) {
			this.user = user;
		}
		public String getAttrName() {
			return attrName;
		}
		public void setAttrName(String attrName) {
			this.attrName = attrName;
		}	
		public String getAttrValue() {
			return attrValue;
		}
		public void setAttrValue(String attrValue) {
			this.attrValue = attrValue;
		}
		public UserAuth getOldAttrib() {
			return oldAttrib;
		}
		public void setOldAttrib(UserAuth oldAttrib) {
			this.oldAttrib = oldAttrib;
		}
	}
}
