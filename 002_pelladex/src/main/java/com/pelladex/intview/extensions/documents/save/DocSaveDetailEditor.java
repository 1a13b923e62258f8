/*
 * Shows a modal, scrollable dialog where the user picks one directory for each fixed value of a
 * single attribute, then writes those choices back into the given SaveParms. open stores the
 * parameters, builds the UI and runs its own event loop until the shell is disposed. The UI has a
 * toolbar, a header row, and one label, text and Find button row for each fixed value. The Find
 * buttons and the save tool item all go through the shared handleEvent. Find fills the linked Text
 * from a DirectoryDialog. Save checks every non-empty path before changing any entry, then closes
 * the shell.
 */
package com.pelladex.intview.extensions.documents.save;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;

public class DocSaveDetailEditor extends Dialog implements Listener {	

	private Shell shell = null;
	private SaveParms parms = null;
	private DocsAttribute attrib = null;
	private ToolItem tiSave = null;
	private Composite parent = null;
	private ScrolledComposite scrollComposite = null;
	/**
	 * Holds one Text for each fixed value, in the order getAttributeFixedVals returns them; each
	 * Text carries its fixed value as data, which save uses as the base-path key.
	 */
	private Vector<Text> editMap = null;

	public DocSaveDetailEditor(Shell shlParent){
		super(shlParent);
	}

	/**
	 * Blocks in the nested event loop until the shell is disposed, either by a successful save or
	 * by the window trim, and returns true in both cases.
	 */
	public boolean open(SaveParms parms, DocsAttribute attrib) throws Exception{
		this.parms = parms;
		this.attrib = attrib;		
		setText(Messages.getString("text.extensions.documents.pathperattrib"));
		Shell parent = getParent();
		shell = new Shell(parent,SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		loadUI();
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()){
				display.sleep();
			}
		}
		return true;
	}

	private void loadUI() throws IntViewException{		
		buildCanvas();
		loadToolBar();
		loadHeader();	
		loadAttribPaths();		
		// Width is the preferred width of the content, but the height hint is fixed at 300 pixels,
		// so a long list of values scrolls instead of growing the dialog.
		Point p = shell.computeSize(SWT.DEFAULT,300);
		shell.setSize(p);
	}	

	private void loadToolBar(){
		ToolBar tb = new ToolBar(parent,SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan=3;
		tb.setLayoutData(gd);
		FileSystemFinder fsf = new FileSystemFinder();
		tiSave = new ToolItem(tb, SWT.PUSH);
		tiSave.setToolTipText(Messages.getString("tooltip.extensions.pathsave")); //$NON-NLS-1$
		String imagePath = "resources/savebig.gif"; //$NON-NLS-1$
		URL url = fsf.getURL(imagePath);
		// If the image resource is not found, the item gets neither image nor text; the text label
		// is only used when loading a found image fails.
		if(url!=null){
			try {
				tiSave.setImage(VideoBuilder.loadImage(tb.getDisplay(),url,imagePath));
			} catch (Exception e) {
				tiSave.setText(Messages.getString("default.save")); //$NON-NLS-1$
			}
		}
		// The dialog itself is the listener; handleEvent tells this item apart from the Find
		// buttons by identity.
		tiSave.addListener(SWT.Selection, this);
	}

	/**
	 * The three labels fill one row of the three-column grid: value, path, and an empty cell above
	 * the Find button column.
	 */
	private void loadHeader() {
		Label l = new Label(parent, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		l.setText(Messages.getString("default.value")); //$NON-NLS-1$
		l = new Label(parent, SWT.NONE);
		l.setText(Messages.getString("text.extensions.documents.correlatedpath")); 	 //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalAlignment = SWT.CENTER;
		l.setLayoutData(gd);
		l = new Label(parent, SWT.NONE);
		l.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
	}

	private void loadAttribPaths() throws IntViewException {
		try{
			editMap = new Vector<Text>();
			// Each fixed value yields one grid row of label, Text and Find button, matching the
			// three columns set up in buildCanvas.
			for(String txt : attrib.getAttributeFixedVals()){
				Label l = new Label(parent, SWT.NONE);
				l.setText(txt);
				Text t = new Text(parent,SWT.BORDER);
				// The fixed value is stored on the Text so save can map the edited path back to
				// its key.
				t.setData(txt);
				GridData gd = new GridData();
				gd.widthHint = 250;
				t.setLayoutData(gd);
				editMap.add(t);
				Button b = new Button(parent,SWT.PUSH);
				b.setText(Messages.getString("default.find")); //$NON-NLS-1$
				// The button points to its Text, which manageEvent reads back when the button is
				// pressed.
				b.setData(t);
				b.setToolTipText(Messages.getString("tooltip.extensions.pathfind")); //$NON-NLS-1$
				b.addListener(SWT.Selection, this);
				// Prefills the field with any path already stored for this value; null leaves it
				// empty.
				String str = parms.getBasePath(txt);
				if(str!=null)
					t.setText(str);
			}
		}catch(Exception e){
			// Any failure while building the rows reaches the caller as an ERROR DocumentException
			// wrapping the cause.
			throw new DocumentException(ExceptionType.ERROR,Messages.getString("error.extensions.video"),e); //$NON-NLS-1$
		}
	}

	private void buildCanvas(){
		shell.setLayout(new FillLayout());
		scrollComposite = new ScrolledComposite(shell, SWT.BORDER | SWT.V_SCROLL);
		parent = new Composite(scrollComposite, SWT.NONE);
		GridLayout layout = new GridLayout(3, false);
		parent.setLayout(layout);
		scrollComposite.setContent(parent);
		scrollComposite.setExpandVertical(true);
		scrollComposite.setExpandHorizontal(true);
		// On each resize the minimum size is recomputed for the current client width, so the grid
		// fits that width and the vertical scrollbar covers any extra height.
		scrollComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				Rectangle r = scrollComposite.getClientArea();
				scrollComposite.setMinSize(parent.computeSize(r.width, SWT.DEFAULT));
			}
		});
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable {	
		// The shell is disposed here only if neither save nor the window trim has already done so.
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
		// Any other widget is treated as a Find button whose data is its Text.
		if(w == tiSave)
			save();
		else
			manageEvent(event.widget);
	}

	private void manageEvent(Widget butt) {
		try{
			// A widget whose data is not a Text fails this cast, and the exception is caught below
			// and shown in the error box.
			Text t = (Text)butt.getData(); 
			DirectoryDialog dd = new DirectoryDialog(shell);
			String s = dd.open();
			// A cancelled DirectoryDialog returns null and leaves the field unchanged.
			if(s!=null)
				t.setText(s);
		}catch(Exception e){
			showErrMsgBox(e);
		}
	}

	private void save(){
		try{
			// The first pass only checks. A non-empty path must name an existing directory, or a
			// warning is shown, focus moves to that field and nothing is written. Empty fields
			// pass.
			for(Text t: editMap){
				String s = t.getText();
				if(!s.isEmpty()){
					File f = new File(s);
					if(!f.exists() || !f.isDirectory()){
						MessageBox mb = new MessageBox(shell,SWT.ICON_WARNING | SWT.OK);
						mb.setMessage(Messages.getString("message.extensions.invalidpath")); //$NON-NLS-1$
						mb.setText(Messages.getString("default.warning")); //$NON-NLS-1$
						mb.open();
						t.setFocus();
						return;
					}
				}
			}
			// Runs only when every field passed. Empty text removes the key's base path and any
			// other text sets it. Example: values A and B with texts "/d" and "" give
			// setBasePath(A, "/d") and delBasePath(B).
			for(Text t: editMap){
				String k = (String)t.getData();
				String s = t.getText();
				if(s.isEmpty())
					parms.delBasePath(k);
				else
					parms.setBasePath(k, s);
			}
			// Disposing the shell ends the event loop in open.
			shell.dispose();
		}catch(Exception e){
			showErrMsgBox(e);
		}		
	}
}
