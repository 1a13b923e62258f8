/*
 * Shows a stored document by writing its bytes to a temporary file, opening that file with the
 * platform's associated program, and offering to copy edits made there back into the document.
 * open builds a modal shell with a toolbar and a read-only description, launches the file, then
 * runs the SWT event loop until the shell is disposed. changeDoc swaps the document and
 * relaunches, so it needs open to have created the shell and text first. The fields file and
 * lastModified hold the current temporary file and its timestamp right after writing.
 * saveModifiedFile compares against that timestamp when the dialog closes and on previous or next.
 */
package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.commons.FileSystemFinder;
import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.DocumentAutoType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class DocumentViewer extends Dialog implements Listener {

	private Document document = null;

	private Shell shell = null;

	private ToolBar toolBar = null;
	private ToolItem saveAsItem = null;
	private ToolItem previousItem = null;
	private ToolItem nextItem = null;
	
	/**
	 * May be null; previous, next and the update after saving back are then skipped.
	 */
	private DocumentExplorer explorer = null;
	
	/**
	 * Matched, trimmed and case-insensitively, against the document creator before a non-PUBLIC
	 * document may be written back.
	 */
	private String userName = null;	 

	private Text descriptionText = null;

	/**
	 * -1 together with a null file means no temporary file is live; otherwise this is the file's
	 * timestamp taken just after writing.
	 */
	private long lastModified = -1;
	private File file = null;
	
	/**
	 * Crea un viewer de documentos.
	 *<p>
	 * El contructor solamente genera el objeto, pero el viewer no se crea,
	 * para hacerlo hay que invocar al metodo <code>open(Document document, String userName)</code>
	 * </p>
	 * @seealso open(Document document, String userName)
	 * @param parent El frame padre de esta ventana
	 * @param explorer el <code>DocumentExplorer</code> que se avisa al cambiar o actualizar el documento, puede ser null
	 */
	public DocumentViewer(Shell parent,DocumentExplorer explorer) {
		super(parent);
		this.explorer = explorer;
		lastModified = -1;
		file = null;
	}

	/**
	 * Genera la ventana que permite visualizar el <code>Document</code> indicado.
	 * <p>
	 * La ventana se mantiene abierta hasta que se cierra.
	 * </p>
	 * 
	 * @return true cuando se cierra la ventana.
	 */
	public boolean open(Document document,String userName) {

		this.document = document;
		this.userName = userName;

		setText(Messages.getString("text.extensions.documents.docshow"));
		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.SHELL_TRIM);
		shell.setText(getText());
		shell.setImage(parent.getImage());
		final DocumentViewer viewer = this;
		// Runs before the shell is disposed, so edits made in the external program are offered for
		// saving while the shell can still parent the prompt.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				viewer.saveModifiedFile();
			}
		});
		FileSystemFinder finder = new FileSystemFinder();
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);		
		toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL | SWT.BORDER);
		//Boton de guardar como
		saveAsItem = new ToolItem(toolBar, SWT.PUSH);
		saveAsItem.setToolTipText(Messages.getString("tooltip.extensions.docsaveas"));
		String saveAsPath = "resources/saveasbig.gif";
		URL saveAsUrl;
		// When the icon is found but fails to load, the item falls back to a text label; when no
		// URL is found, it keeps only its tooltip.
		if ((saveAsUrl = finder.getURL(saveAsPath)) != null) {
			try {
				saveAsItem.setImage(VideoBuilder.loadImage(shell.getDisplay(), saveAsUrl, saveAsPath));
			} catch (Exception ioE) {
				saveAsItem.setText(Messages.getString("default.saveas"));
			}
		}
		saveAsItem.addListener(SWT.Selection, this);
		
		previousItem = new ToolItem(toolBar, SWT.PUSH);
		previousItem.setToolTipText(Messages.getString("tooltip.extensions.docprv"));
		String previousPath = "resources/upbig.gif";
		URL previousUrl;
		if ((previousUrl = finder.getURL(previousPath)) != null) {
			try {
				previousItem.setImage(VideoBuilder.loadImage(shell.getDisplay(), previousUrl, previousPath));
			} catch (Exception ioE) {
				previousItem.setText(Messages.getString("default.previous"));
			}
		}
		previousItem.addListener(SWT.Selection, this);
				
		nextItem = new ToolItem(toolBar, SWT.PUSH);
		nextItem.setToolTipText(Messages.getString("tooltip.extensions.docnext"));
		String nextPath = "resources/downbig.gif";
		URL nextUrl;
		if ((nextUrl = finder.getURL(nextPath)) != null) {
			try {
				nextItem.setImage(VideoBuilder.loadImage(shell.getDisplay(), nextUrl, nextPath));
			} catch (Exception ioE) {
				nextItem.setText(Messages.getString("default.next"));
			}
		}
		nextItem.addListener(SWT.Selection, this);
		
		// With the two-column layout, the toolbar fills the first cell and this text the second,
		// stretched horizontally with a 30-pixel height hint.
		descriptionText = new Text(shell, SWT.MULTI|SWT.V_SCROLL|SWT.BORDER);
		descriptionText.setEditable(false);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 30;
		descriptionText.setLayoutData(data);
		
		shell.pack();
		shell.open();
		// The file is launched only after the shell is open, so launchTempFile can set the
		// description and any error dialog has a visible parent. The loop then blocks until the
		// shell is disposed, and the method returns true.
		Display display = parent.getDisplay();
		launchTempFile();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		return true;
	}
	
	/**
	 * Does not call saveModifiedFile itself; the previous and next handlers call it before asking
	 * the explorer to move, which is expected to lead here.
	 */
	public void changeDoc(Document document){
		this.document = document;
		launchTempFile();
	}

	// Construye la barra de herramientas y el texto de descripcion dentro del shell
	private void buildControls() {
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				saveModifiedFile();
			}
		});
		FileSystemFinder finder = new FileSystemFinder();
		GridLayout layout = new GridLayout(2, false);
		shell.setLayout(layout);
		toolBar = new ToolBar(shell, SWT.FLAT | SWT.HORIZONTAL | SWT.BORDER);
		//Boton de guardar como
		saveAsItem = new ToolItem(toolBar, SWT.PUSH);
		saveAsItem.setToolTipText(Messages.getString("tooltip.extensions.docsaveas"));
		String saveAsPath = "resources/saveasbig.gif";
		URL saveAsUrl;
		if ((saveAsUrl = finder.getURL(saveAsPath)) != null) {
			try {
				saveAsItem.setImage(VideoBuilder.loadImage(shell.getDisplay(), saveAsUrl, saveAsPath));
			} catch (Exception ioE) {
				saveAsItem.setText(Messages.getString("default.saveas"));
			}
		}
		saveAsItem.addListener(SWT.Selection, this);

		previousItem = new ToolItem(toolBar, SWT.PUSH);
		previousItem.setToolTipText(Messages.getString("tooltip.extensions.docprv"));
		String previousPath = "resources/upbig.gif";
		URL previousUrl;
		if ((previousUrl = finder.getURL(previousPath)) != null) {
			try {
				previousItem.setImage(VideoBuilder.loadImage(shell.getDisplay(), previousUrl, previousPath));
			} catch (Exception ioE) {
				previousItem.setText(Messages.getString("default.previous"));
			}
		}
		previousItem.addListener(SWT.Selection, this);

		nextItem = new ToolItem(toolBar, SWT.PUSH);
		nextItem.setToolTipText(Messages.getString("tooltip.extensions.docnext"));
		String nextPath = "resources/downbig.gif";
		URL nextUrl;
		if ((nextUrl = finder.getURL(nextPath)) != null) {
			try {
				nextItem.setImage(VideoBuilder.loadImage(shell.getDisplay(), nextUrl, nextPath));
			} catch (Exception ioE) {
				nextItem.setText(Messages.getString("default.next"));
			}
		}
		nextItem.addListener(SWT.Selection, this);

		descriptionText = new Text(shell, SWT.MULTI|SWT.V_SCROLL|SWT.BORDER);
		descriptionText.setEditable(false);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.heightHint = 30;
		descriptionText.setLayoutData(data);
	}
 
	@Override
	protected void finalize() throws Throwable {
		if (!shell.isDisposed())
			shell.dispose();
		super.finalize();
	}

	/**
	 * Writes the document to a fresh temporary file and launches it. State is reset first, so an
	 * empty name or a failure leaves nothing for saveModifiedFile to compare. Any exception,
	 * including the path check, is reported through showError.
	 */
	private void launchTempFile() {
		try { 
			lastModified = -1;
			file = null;
			if (document == null || document.getDocName().isEmpty())
				return;
			// Keeps only the last name component, so for example "docs/a.pdf" becomes "a.pdf". The
			// result is prefixed with the current millisecond count, such as tmp/12345a.pdf, which
			// keeps repeated launches of one name apart.
			String fileName = new File(document.getDocName()).getName();
			descriptionText.setText(document.getDescription());
			
			String dir = System.getProperty("java.io.tmpdir");
			String filePath = new StringBuilder(String.valueOf(dir)).append(File.separator)
					.append(Long.toString(new Date().getTime()))
					.append(fileName).toString();

			File file = new File(filePath);
			File baseDir = new File(String.valueOf(dir)).getCanonicalFile();
			// Compares canonical paths, so a name that resolves outside the temporary directory is
			// refused before anything is written.
			if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath()))
				throw new IOException("Invalid document name: " + document.getDocName());
			if (file.exists())
				file.delete();

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(document.getFileData()); 
			fos.flush();
			fos.close();
			file.deleteOnExit();
			// The timestamp is read after the stream is closed, so only a later write by the
			// external program counts as a change.
			lastModified = file.lastModified();
			this.file = file;
			Program.launch(filePath);
		} catch (Exception e) {
			showError(e);
		}
	}

	private void showError(Exception e) {
		IntViewErrorMessage errorMessage = new IntViewErrorMessage(shell);
		errorMessage.open(e);
	}

	@Override
	public void handleEvent(Event event) {
		try{
			if(event.widget == saveAsItem){
				if (document == null || document.getDocName().isEmpty())
					return;
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFileName(document.getDocName());
				String path = dialog.open();
				if (path == null)
					return;
				File dstFile = new File(path);
				if (dstFile.exists()) {
					MessageBox fileExistsMsg = new MessageBox(shell,
							SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
					fileExistsMsg
							.setMessage(Messages.getString("message.extensions.filedel"));
					fileExistsMsg.setText(Messages.getString("text.extensions.documents.filenotfound"));
					if (fileExistsMsg.open() == SWT.CANCEL)
						return;
					// Reached only after OK; the old file is removed and then written anew.
					dstFile.delete();
				}
				FileOutputStream fos = new FileOutputStream(dstFile);
				fos.write(document.getFileData());
				fos.flush();
				fos.close();

			}
		}catch (Exception e){
			showError(e);
		}
		
		if(event.widget == nextItem){
			// Offering to save first means edits to the current document are not dropped when the
			// explorer moves to another.
			saveModifiedFile();
			if(explorer!=null)
				explorer.nextDocument();
			
		}
		
		if(event.widget == previousItem){
			saveModifiedFile();
			if(explorer!=null)
				explorer.prvDocument();			
		}

	}
	
	
	/**
	 * For a document that is not PUBLIC, only its creator may write back, and any other user
	 * returns silently. The change test is strict: with a recorded 1000, a current timestamp of
	 * 1000 returns, while 2000 prompts. On OK the whole file is read into the document and the
	 * explorer is told to update it.
	 */
	final void saveModifiedFile(){
		try{
			if(document != null && document.getAutoType() != DocumentAutoType.PUBLIC){
				if(! document.getCrtUser().equalsIgnoreCase(userName.trim()))
					return;
			}
			if (file == null || document == null)
				return;			
			long lastModified = file.lastModified(); 
			if(lastModified <= this.lastModified)
				return;
			MessageBox fileModifiedMsg = new MessageBox(shell,
					SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
			fileModifiedMsg
					.setMessage(Messages.getString("message.extensions.docupdate"));
			fileModifiedMsg.setText(Messages.getString("text.extensions.documents.filemodifies"));
			if (fileModifiedMsg.open() == SWT.CANCEL)
				return;
			// Sized from the file length cast to int, so the buffer holds the whole file as the
			// external program left it.
			byte[] fileBytes = new byte[(int) file.length()];
			FileInputStream fis = new FileInputStream(file);
			fis.read(fileBytes); 
			fis.close();
			document.setFileData(fileBytes);
			if(explorer == null)
				return;
			explorer.updDocument(document);
				
		}catch (Exception e) {
			showError(e);
		}
		
	}
	

}
