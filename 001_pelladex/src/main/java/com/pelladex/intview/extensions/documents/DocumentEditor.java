package com.pelladex.intview.extensions.documents;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.DocumentAutoType;
import com.pelladex.intview.extensions.documents.attributes.AttributeChecker;
import com.pelladex.intview.extensions.documents.attributes.AttributeType;
import com.pelladex.intview.extensions.documents.attributes.DocsAttribute;
import com.pelladex.intview.extensions.documents.environment.EnvironmentManager;
import com.pelladex.intview.extensions.documents.save.DocSaveCntrl;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Finestra di inserimento e modifica di un documento: nome, descrizione, tipo di pubblicazione,
 * file e valori degli attributi; alla conferma il documento viene inserito o aggiornato tramite il
 * DocsManager.
 */
public class DocumentEditor extends Dialog implements DocSaveCntrl {

	private DocsManager docsManager = null;
	private EnvironmentManager envMgr = null;
	private String userName = null;

	private Shell shell = null;
	private Text nameText = null;
	private Text descriptionText = null;
	private Combo autoCombo = null;
	private Text fileText = null;
	private Map<DocsAttribute, Control> attribControls = null;
	private Map<DocsAttribute, AttributeChecker> attribChecks = null;

	private Document document = null;
	private boolean saved = false;

	public DocumentEditor(Shell parent, DocsManager docsManager, EnvironmentManager envMgr, String userName) {
		super(parent);
		this.docsManager = docsManager;
		this.envMgr = envMgr;
		this.userName = userName;
	}

	/**
	 * Apre la finestra e resta in attesa della sua chiusura.
	 * @param doc documento da modificare, null per un nuovo documento
	 * @param filePath file proposto per un nuovo documento (es. trascinato sulla cartella), puo' essere null
	 * @param attributes valori proposti per gli attributi, puo' essere null
	 * @return true se il documento e' stato salvato
	 */
	public boolean open(Document doc, String filePath, HashMap<DocsAttribute, String> attributes) throws Exception {
		// Saved is reset on every open, so a reused editor returns true only if this run saved.
		this.document = doc;
		this.saved = false;
		Shell parent = getParent();
		shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText(Messages.getString(doc == null ? "tooltip.extensions.docnew" : "tooltip.extensions.docmod"));
		shell.setImage(parent.getImage());
		// Three columns: a label and a control spanning two, except the file row with its text and
		// browse button.
		shell.setLayout(new GridLayout(3, false));

		// Nome e descrizione
		new Label(shell, SWT.NONE).setText(Messages.getString("text.extensions.documents.docname"));
		nameText = new Text(shell, SWT.BORDER);
		nameText.setLayoutData(span(2));
		new Label(shell, SWT.NONE).setText(Messages.getString("text.extensions.documents.docdescr"));
		descriptionText = new Text(shell, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
		GridData data = span(2);
		data.heightHint = 40;
		descriptionText.setLayoutData(data);

		// Tipo di pubblicazione
		new Label(shell, SWT.NONE).setText(Messages.getString("text.extensions.documents.autotype"));
		autoCombo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		// The items are exactly the enum names, because save() converts the text back with
		// valueOf. READ_ONLY keeps the user from typing anything else.
		for (DocumentAutoType t : DocumentAutoType.values()) {
			autoCombo.add(t.name());
		}
		autoCombo.setLayoutData(span(2));

		// File
		new Label(shell, SWT.NONE).setText(Messages.getString("default.file"));
		fileText = new Text(shell, SWT.BORDER);
		fileText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browse = new Button(shell, SWT.PUSH);
		browse.setText("...");
		browse.addListener(SWT.Selection, e -> {
			FileDialog fd = new FileDialog(shell, SWT.OPEN);
			String path = fd.open();
			if (path != null) {
				setFile(path);
			}
		});

		// Attributi
		Label attrLabel = new Label(shell, SWT.NONE);
		attrLabel.setText(Messages.getString("text.extensions.documents.documentattribs"));
		attrLabel.setLayoutData(span(3));
		// Insertion order keeps the order of the rows on screen, so save() reports the first
		// invalid attribute from the top.
		attribControls = new LinkedHashMap<DocsAttribute, Control>();
		attribChecks = new HashMap<DocsAttribute, AttributeChecker>();
		for (DocsAttribute da : envMgr.getAttribsMgr().getAttributes()) {
			new Label(shell, SWT.NONE).setText(da.getAttributeDescr() != null && !da.getAttributeDescr().isEmpty()
					? da.getAttributeDescr() : da.getAttributeName());
			String value = null;
			// An edited document's own values take priority over the proposed ones.
			if (doc != null) {
				value = doc.getAttribute(da.getAttributeName());
			} else if (attributes != null) {
				// Proposed values are matched by attribute name, not by key identity. If several
				// entries match, the last one iterated wins.
				for (Map.Entry<DocsAttribute, String> e : attributes.entrySet()) {
					if (e.getKey().getAttributeName().equals(da.getAttributeName())) {
						value = e.getValue();
					}
				}
			}
			Control c;
			if (da.getAttributeType() == AttributeType.FIXED) {
				Combo combo = new Combo(shell, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
				// The leading empty item lets the user clear a fixed attribute, and clearing it
				// deletes the attribute on save.
				combo.add("");
				if (da.getAttributeFixedVals() != null) {
					for (String v : da.getAttributeFixedVals()) {
						combo.add(v);
					}
				}
				combo.setText(value != null ? value : "");
				c = combo;
			} else {
				Text text = new Text(shell, SWT.BORDER);
				text.setText(value != null ? value : "");
				// Gli attributi SQL propongono i valori della tabella collegata
				if (da.getAttributeType() == AttributeType.SQL) {
					AttributeChecker ac = new AttributeChecker(da, envMgr.getExportMgr());
					ac.joinVideo(text, envMgr.getAgent());
					// Every checker joined here is unjoined after the window closes.
					attribChecks.put(da, ac);
				}
				c = text;
			}
			c.setLayoutData(span(2));
			attribControls.put(da, c);
		}

		// Pulsanti
		Composite buttons = new Composite(shell, SWT.NONE);
		buttons.setLayout(new GridLayout(2, true));
		buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 3, 1));
		Button ok = new Button(buttons, SWT.PUSH);
		ok.setText(Messages.getString("default.confirm"));
		ok.addListener(SWT.Selection, e -> {
			try {
				if (save()) {
					// When save() returns false or throws, the window stays open so the user can
					// correct the data.
					shell.close();
				}
			} catch (Exception exc) {
				new IntViewErrorMessage(shell).open(exc);
			}
		});
		Button cancel = new Button(buttons, SWT.PUSH);
		cancel.setText(Messages.getString("default.cancel"));
		cancel.addListener(SWT.Selection, e -> shell.close());
		shell.setDefaultButton(ok);

		// Valori iniziali
		if (doc != null) {
			// The document's name is set before setFile, which fills the name only when it is
			// empty, so an edited document keeps its name.
			nameText.setText(doc.getDocName() != null ? doc.getDocName() : "");
			descriptionText.setText(doc.getDescription() != null ? doc.getDescription() : "");
			autoCombo.setText(doc.getAutoType().name());
		} else {
			autoCombo.setText(DocumentAutoType.PUBLIC.name());
		}
		if (filePath != null) {
			setFile(filePath);
		}

		shell.pack();
		// Packed size, but never narrower than 500 pixels.
		shell.setSize(Math.max(shell.getSize().x, 500), shell.getSize().y);
		shell.open();
		Display display = parent.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// Runs only after the shell is disposed, for OK and Cancel alike.
		for (AttributeChecker ac : attribChecks.values()) {
			ac.unjoinVideo();
		}
		return saved;
	}

	private static GridData span(int cols) {
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.horizontalSpan = cols;
		return data;
	}

	/**
	 * Imposta il file e, se il nome non e' ancora indicato, ne propone il nome.
	 */
	private void setFile(String path) {
		fileText.setText(path);
		if (nameText.getText().isEmpty()) {
			// Only the last path element is used, for example "/tmp/report.pdf" proposes
			// "report.pdf".
			nameText.setText(new File(path).getName());
		}
	}

	/**
	 * Verifica i dati, compone il documento e lo salva.
	 * @return true se salvato, false se manca un dato (segnalato all'utente)
	 */
	private boolean save() throws Exception {
		// Checks run in this order: name, file, mandatory attributes, then SQL checkers. The first
		// failure stops the save.
		if (nameText.getText().trim().isEmpty()) {
			warn(Messages.getString("text.extensions.documents.docname"), nameText);
			return false;
		}
		String path = fileText.getText().trim();
		// Un nuovo documento richiede il file, in modifica resta quello gia' salvato
		if (document == null && path.isEmpty()) {
			warn(Messages.getString("default.file"), fileText);
			return false;
		}
		// An existing document may leave the path empty, which keeps its stored file data.
		if (!path.isEmpty() && !new File(path).isFile()) {
			warn(Messages.getString("text.extensions.documents.filenotfound"), fileText);
			return false;
		}
		for (Map.Entry<DocsAttribute, Control> e : attribControls.entrySet()) {
			String v = getValue(e.getValue());
			if (e.getKey().isAttributeMandatory() && v.isEmpty()) {
				warn(Messages.getString("text.extensions.documents.mandatoryattr") + ": " + e.getKey().getAttributeName(), e.getValue());
				return false;
			}
			AttributeChecker ac = attribChecks.get(e.getKey());
			if (ac != null && !ac.checkValue()) {
				return false;
			}
		}

		// When editing, the caller's Document is changed in place before the manager is called.
		Document doc = document != null ? document : new Document();
		doc.setDocName(nameText.getText().trim());
		doc.setDescription(descriptionText.getText());
		doc.setAutoType(DocumentAutoType.valueOf(autoCombo.getText()));
		if (!path.isEmpty()) {
			doc.setFileData(Files.readAllBytes(new File(path).toPath()));
		}
		for (Map.Entry<DocsAttribute, Control> e : attribControls.entrySet()) {
			String v = getValue(e.getValue());
			// Values are trimmed, and an empty value removes the attribute instead of storing "".
			if (v.isEmpty()) {
				doc.deleteAttribute(e.getKey().getAttributeName());
			} else {
				doc.setAttribute(e.getKey().getAttributeName(), v);
			}
		}
		doc.setModUser(userName);
		if (document == null) {
			// The creation user is set only on insert; the modification user is set on every save.
			doc.setCrtUser(userName);
			docsManager.insertDocument(doc, this);
		} else {
			docsManager.updateDocument(doc, this);
		}
		// Reached only if the manager call returned without throwing.
		saved = true;
		return true;
	}

	private static String getValue(Control c) {
		if (c instanceof Combo) {
			return ((Combo) c).getText().trim();
		}
		// Attribute controls are only ever a Combo or a Text.
		return ((Text) c).getText().trim();
	}

	private void warn(String text, Control focus) {
		MessageBox mbox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK);
		mbox.setMessage(text);
		mbox.setText(Messages.getString("default.warning"));
		mbox.open();
		// Focus moves to the offending control after the message box is closed.
		focus.setFocus();
	}

	@Override
	public boolean addWarning(String text) {
		MessageBox mbox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL);
		mbox.setMessage(text);
		mbox.setText(Messages.getString("default.confirm") + Messages.getString("default.questionmark"));
		// Returns true only when the user presses OK. Delete and load warnings use the same
		// dialog.
		return mbox.open() == SWT.OK;
	}

	@Override
	public boolean delWarning(String text) {
		return addWarning(text);
	}

	@Override
	public boolean loadWarning(String text) {
		return addWarning(text);
	}
}
