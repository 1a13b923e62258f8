/*
 * Edits save settings. A check box turns file-system saving on, a text field holds the default
 * base path, and a tree and a table build an ordered chain of attributes used as the save path
 * structure. Attributes start in the table, filled from the attribute manager. Default-selecting a
 * table row appends it as the deepest tree item and removes it from the table; default-selecting
 * the deepest tree item moves it back. On OK, memoParms checks the base path and builds a new
 * SaveParms from the old base paths, the "*DEFAULT" path, the flag and the tree chain. It opens
 * DocSaveDetailEditor when the first attribute is FIXED, then hands the result to the save manager
 * and closes.
 */
package com.pelladex.intview.extensions.documents.save;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;

import java.io.File;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class DocsSaveEditor extends Dialog implements Listener {

	private Button bSaveFs = null;
	private Text tBasePath = null;
	private Button bOk = null;
	private Button bSearch = null;
	private Shell shell = null;
	/**
	 * Supplies the current SaveParms when the dialog is built and receives the new ones from
	 * memoParms.
	 */
	private DocsSaveManager manager = null;
	private EnvironmentManager envManager = null;
	/**
	 * Kept as a single chain in which each item has at most one child; depth order is the order of
	 * the attributes in the path.
	 */
	private Tree tStruct = null;
	private Table tAttribs = null;

	/**
	 * getSaveMgr may throw IntViewException, which then fails construction.
	 */
	public DocsSaveEditor(Shell shlParent, EnvironmentManager envManager) throws IntViewException{
		super(shlParent);
		this.manager = envManager.getSaveMgr();
		this.envManager = envManager;
	}

	/**
	 * Blocks until the shell is disposed by OK, Cancel or the window trim; it returns true in
	 * every case.
	 */
	public boolean open() throws Exception{
		setText(Messages.getString("text.extensions.documents.saveparms")); //$NON-NLS-1$
		Shell parent = getParent();
		shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		loadUI();		
		shell.pack();
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()){
				display.sleep();
			}
		}
		return true;
	}

	private void loadUI() throws Exception{
		GridLayout layout = new GridLayout(3, false);
		shell.setLayout(layout);
		bSaveFs = new Button(shell, SWT.CHECK);
		bSaveFs.setText(Messages.getString("text.extensions.documents.fssave")); //$NON-NLS-1$
		bSaveFs.setToolTipText(Messages.getString("tooltip.extensions.typesave")); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		bSaveFs.setLayoutData(gd);

		Label l = new Label(shell, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.basepath")); //$NON-NLS-1$
		tBasePath = new Text(shell, SWT.BORDER);
		gd = new GridData();
		gd.widthHint = 300;
		tBasePath.setLayoutData(gd);
		bSearch = new Button(shell,SWT.PUSH);
		bSearch.setText(Messages.getString("default.find")); //$NON-NLS-1$
		bSearch.setToolTipText(Messages.getString("tooltip.extensions.pathbasefind")); //$NON-NLS-1$
		bSearch.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				DirectoryDialog dd = new DirectoryDialog(shell);
				String s = dd.open();
				if(s!=null)
					tBasePath.setText(s);
			}				
		});		

		Group gStr = new Group(shell,SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 3;
		gStr.setLayoutData(gd);
		gStr.setText(Messages.getString("text.extensions.documents.datapathbuild")); //$NON-NLS-1$
		gStr.setLayout(new GridLayout(2, false));
		l = new Label(gStr, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.pathstructure")); //$NON-NLS-1$
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
		l = new Label(gStr, SWT.NONE);
		l.setText(Messages.getString("default.attributes")); //$NON-NLS-1$
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));		
		tStruct = new Tree(gStr,SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		gd =  new GridData(GridData.FILL_BOTH);
		tStruct.setLayoutData(gd);		
		tAttribs = new Table(gStr, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.SINGLE);
		gd = new GridData(GridData.FILL_VERTICAL);
		gd.widthHint=130;
		tAttribs.setLayoutData(gd);
		// The table must be filled before loadTree runs below, so that moveToTree can remove
		// already chosen attributes from it.
		buildTable();
		buildTree();

		Canvas c = new Canvas(shell,SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 3;
		c.setLayoutData(gd);
		c.setLayout(new GridLayout(2, true));
		bOk = new Button(c, SWT.PUSH);
		bOk.setText(Messages.getString("default.ok")); //$NON-NLS-1$
		bOk.setToolTipText(Messages.getString("tooltip.extensions.memo")); //$NON-NLS-1$
		gd = new GridData();
		gd.widthHint = 150;
		bOk.setLayoutData(gd);
		bOk.addListener(SWT.Selection, this);		
		Button bCancel = new Button(c, SWT.PUSH);
		bCancel.setText(Messages.getString("default.cancel")); //$NON-NLS-1$
		bCancel.setToolTipText(Messages.getString("tooltip.extensions.canc")); //$NON-NLS-1$
		gd = new GridData();
		gd.widthHint = 150;
		bCancel.setLayoutData(gd);
		bCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				shell.dispose();
			}
		});		
		bSaveFs.addListener(SWT.Selection, new Listener(){
			public void handleEvent(Event event) {
				buttonStatus(bSaveFs.getSelection());
			}			
		});
		SaveParms parms = manager.getParms();
		// Stored settings are restored only when file-system saving was on; otherwise the dialog
		// starts with the box cleared and the path and tree empty.
		if(parms!=null && parms.isSaveFs()){
			bSaveFs.setSelection(parms.isSaveFs());
			tBasePath.setText(parms.getBasePath("*DEFAULT")); //$NON-NLS-1$
			loadTree(parms.getSaveAttributes());
		}
		// Sets the enabled state of the path, tree, table and Find button to match the check box
		// before the dialog opens.
		buttonStatus(bSaveFs.getSelection());
	}

	/**
	 * OK, Cancel and the check box itself stay enabled whatever the value.
	 */
	private void buttonStatus(boolean b){
		tBasePath.setEnabled(b);
		tStruct.setEnabled(b);
		tAttribs.setEnabled(b);
		bSearch.setEnabled(b);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {	
		// The shell is disposed here only if it is still alive.
		if(!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}

	private void showErrMsgBox(Exception exerr){
		IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
		ivm.open(exerr);
	}

	@Override
	public void handleEvent(Event event) {
		Widget w = event.widget;
		// Only OK is registered with this listener; Cancel, Find and the check box use their own
		// anonymous listeners.
		if(w == bOk){
			try {
				memoParms();
			} catch (Exception e) {
				showErrMsgBox(e);
			}
		}
	}

	/**
	 * Appends the attributes in array order, so array index equals depth in the tree; null means
	 * no stored chain.
	 */
	private void loadTree(DocsAttribute[] attrs) {
		if(attrs == null)
			return;
		for(DocsAttribute attr : attrs){
			String[] s = new String[2];
			s[0] = attr.getAttributeName();
			s[1] = attr.getAttributeDescr();
			moveToTree(s);
		}
	}

	/**
	 * Adds the name and description under the deepest item, or as the root if the tree is empty.
	 * It removes the first table row with the same name, then expands the chain. Example: chain
	 * A>B plus C gives A>B>C, and C leaves the table.
	 */
	private void moveToTree(String[] nameDescr) {
		// the tree is a single chain: walk down to its deepest item
		TreeItem ti = tStruct.getItemCount()>0?tStruct.getItem(0):null;
		while(ti!=null && ti.getItemCount()>0)
			ti = ti.getItem(0);
		if(ti == null){
			ti = new TreeItem(tStruct, SWT.NULL);
		}else{
			ti = new TreeItem(ti, SWT.NULL);
		}
		ti.setText(nameDescr);
		// If no row has this name, the table is left unchanged.
		for(int j=0; j<tAttribs.getItemCount(); j++){
			String s = tAttribs.getItem(j).getText(0);
			if(s.equals(nameDescr[0])){
				tAttribs.remove(j);
				break;
			}
		}
		// Expanding each item that has a child, from the root down, keeps the whole chain and the
		// new item visible.
		ti = tStruct.getItemCount()>0?tStruct.getItem(0):null;
		while(ti!=null && ti.getItemCount()>0){
			ti.setExpanded(true);
			ti = ti.getItem(0);						
		}		
	}

	/**
	 * Removes the deepest tree item and appends its name and description as the last table row;
	 * the tree listener calls it only after checking the chosen item has no children.
	 */
	private void moveToTable() {
		TreeItem ti = tStruct.getItemCount()>0?tStruct.getItem(0):null;
		while(ti!=null && ti.getItemCount()>0)
			ti = ti.getItem(0);
		TableItem tai = new TableItem(tAttribs, SWT.NULL);
		tai.setText(0, ti.getText(0));
		tai.setText(1, ti.getText(1));
		ti.dispose();		
	}

	private void buildTree() {
		TreeColumn column = new TreeColumn(tStruct, SWT.NULL);
		column.setText(Messages.getString("default.name")); //$NON-NLS-1$
		column.setWidth(100);
		column = new TreeColumn(tStruct, SWT.NULL);
		column.setText(Messages.getString("default.description")); //$NON-NLS-1$
		column.setWidth(200);			
		tStruct.setLinesVisible(true);
		tStruct.setHeaderVisible(true);
		tStruct.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				if(!(event.item instanceof TreeItem))
					return;
				TreeItem ti = (TreeItem)event.item;
				// Only the deepest item may leave the tree, so the remaining items stay a single
				// unbroken chain.
				if(ti.getItemCount()>0){
					MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
					mb.setMessage(Messages.getString("message.extensions.onlylast")); //$NON-NLS-1$
					mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
					mb.open();
					return;
				}
				moveToTable();
			}
		});				
	}

	private void buildTable() throws IntViewException {
		Vector<DocsAttribute> da = envManager.getAttribsMgr().getAttributes();
		TableColumn tc = new TableColumn(tAttribs,SWT.NONE);
		tc.setText(Messages.getString("default.name")); //$NON-NLS-1$
		tc = new TableColumn(tAttribs,SWT.NONE);
		tc.setText(Messages.getString("default.description")); //$NON-NLS-1$
		// Iterates while holding the Vector's lock, so code that also synchronizes on it cannot
		// change it during the loop.
		synchronized(da){
			for(DocsAttribute d : da){	
				TableItem ti = new TableItem(tAttribs, SWT.NULL);
				ti.setText(0, d.getAttributeName());
				ti.setText(1, d.getAttributeDescr());
			}				
		}
		// Sizes each column to its widest content now that all rows exist.
		for(int i=0; i<tAttribs.getColumnCount();i++) 
			tAttribs.getColumn(i).pack();
		tAttribs.addListener(SWT.DefaultSelection, new Listener() {
			public void handleEvent(Event event) {
				int i = tAttribs.getSelectionIndex();
				// An index of -1 means no row is selected.
				if(i<0)
					return;
				TableItem ti = tAttribs.getItem(i);
				String[] vals = new String[2];
				vals[0] = ti.getText(0);
				vals[1] = ti.getText(1);
				moveToTree(vals);
			}			
		});
	}

	private void memoParms() throws Exception{
		// The base path is checked only when file-system saving is on; otherwise any text,
		// including none, is accepted.
		if(bSaveFs.getSelection()){
			if(tBasePath.getText().isEmpty()){
				MessageBox mb = new MessageBox(shell,SWT.ICON_ERROR | SWT.OK);
				mb.setMessage(Messages.getString("message.extensions.pathrequest")); //$NON-NLS-1$
				mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				mb.open();
				tBasePath.setFocus();
				return;
			}
			// an fs://host:port/ base path is the file server's: only a local folder is checked
			File f = new File(tBasePath.getText());
			if(!tBasePath.getText().toLowerCase().startsWith("fs://") && (!f.exists() || !f.isDirectory())){
				MessageBox mb = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
				mb.setMessage(Messages.getString("message.extensions.invalidpath")); //$NON-NLS-1$
				mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
				mb.open();
				tBasePath.setFocus();
				return;
			}
		}
		SaveParms parms = manager.getParms();
		SaveParms sp = new SaveParms();
		// Copying the old base paths keeps the per-value paths set earlier; "*DEFAULT" is then
		// overwritten with the field text, even when it is empty.
		if(parms!=null)
			sp.setBasePaths(parms.getBasePaths());
		sp.setBasePath("*DEFAULT", tBasePath.getText()); //$NON-NLS-1$
		sp.setSaveFs(bSaveFs.getSelection());
		DocsAttribute[] da = loadTreeAttributes();
		sp.setSaveAttributes(da);
		// DocSaveDetailEditor edits sp in place and blocks until closed, so its per-value paths
		// are already in sp when updateParms runs.
		if(sp.isSaveFs() && da!=null && da.length>0 && da[0].getAttributeType() == AttributeType.FIXED){
			DocSaveDetailEditor dsde = new DocSaveDetailEditor(shell);
			dsde.open(sp, da[0]);
		}
		manager.updateParms(sp);
		shell.dispose();
	}

	/**
	 * Walks the chain from root to leaf through each first child and looks up every name in the
	 * attribute manager. Names with no match are skipped, so the array can be shorter than the
	 * chain; an empty tree gives a zero-length array.
	 */
	private DocsAttribute[] loadTreeAttributes() throws IntViewException{
		Vector<DocsAttribute> tmp = new Vector<DocsAttribute>();
		TreeItem ti = tStruct.getItemCount()>0?tStruct.getItem(0):null;
		while(ti!=null){
			DocsAttribute d = envManager.getAttribsMgr().getAttributeByName(ti.getText(0));
			if(d!=null)
				tmp.add(d);
			if(ti.getItemCount()==0)
				break;
			ti = ti.getItem(0);
		}
		DocsAttribute[] da = new DocsAttribute[tmp.size()];
		return tmp.toArray(da);
	}	
}
