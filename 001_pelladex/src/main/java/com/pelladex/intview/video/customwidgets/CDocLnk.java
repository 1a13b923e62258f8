/*
 * Shows a hyperlink to a stored document whose numeric id is the field's raw value. locInit finds
 * the documents extension through the owner chain. loadWidgetCorrelated resolves the document and
 * labels the link with its description. When the link is selected, it fetches the file content if
 * it is not yet loaded, writes it to a temp file, and opens that file with the system's associated
 * program. loadParameters supplies the columns and rows that getLayoutData applies.
 */
package com.pelladex.intview.video.customwidgets;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.VideoException;
import com.pelladex.intview.extensions.documents.Document;
import com.pelladex.intview.extensions.documents.DocumentsMgrExtension;
import com.pelladex.intview.layout.IntViewLayoutData;
import com.pelladex.intview.manager.ExtensionManager;
import com.pelladex.intview.video.VideoCoordinate;
import com.pelladex.intview.video.VideoField;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;

import lombok.SneakyThrows;

public class CDocLnk extends GenericCustomWidget implements Listener,
		ManageableWidget {

	private int cols;
	private int rows;

	private DocumentsMgrExtension dme;

	public CDocLnk(VideoField videoField) {
		super(videoField);
	}

	@Override
	@SneakyThrows
	public Control loadWidgetCorrelated(Composite parent) {
		locInit();
		try {
			Link l = null;
			l = new Link(parent, SWT.NONE);
			// Mouse presses on the link and focus on it both run setRowColPosition through
			// handleEvent.
			l.addListener(SWT.MouseDown, this);
			l.addListener(SWT.FocusIn, this);

			if (dme == null)
				return l;

			Document doc = null; 
			try {
				// A raw value that is not a long, such as blank text, shows the parse error text
				// in the link instead of failing.
				doc = dme.getDocsManager().getDocument(
						Long.parseLong(videoField.getFieldRawValue()),
						dme, true, false);
			} catch (NumberFormatException nfe) {
				l.setText(Messages.getString("error.doclnk.parse"));
				return l;
			}

			if (doc == null) {
				l.setText(Messages.getString("error.doclnk.notfound"));
				return l;
			}

			// SWT renders the text between <a> tags as the clickable part.
			l.setText("<a>" + doc.getDescription() + "</a>");
			// doc is assigned inside a try, so it is not effectively final; this copy lets the
			// anonymous listener capture it.
			var fdoc = doc;
		
			l.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					try {
						// Content is fetched on the first click only and kept on fdoc, so later
						// clicks reuse it.
						if (fdoc.getFileData() == null) {
							Document doc = dme.getDocsManager()
									.getDocument(
											Long.parseLong(videoField.getFieldRawValue()),
											dme, true, true);
							fdoc.setFileData(doc.getFileData());
						}

						// The document name becomes the temp file suffix, which keeps its
						// extension for the launch association.
						Path p = Files.createTempFile("doc", fdoc.getDocName());
						Files.write(p, fdoc.getFileData());
						Program.launch(p.toString());
					} catch (Exception ex) {
						String msg = null;
						// An exception without a message falls back to toString, so the dialog
						// text is not left null.
						if (ex.getMessage() != null)
							msg = ex.getMessage();
						else
							msg = ex.toString();
						MessageBox mb = new MessageBox(event.display
								.getActiveShell(), SWT.OK
								| SWT.ICON_ERROR);
						mb.setMessage(Messages.getString("default.error"));
						mb.setText(msg);
						mb.open();
					}
				}
			});

			return l;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, String.format(
					Messages.getString("error.video.generr"),
					getSymbolicName()), e);
		}
	}

	@Override
	public IntViewLayoutData getLayoutData() {
		IntViewLayoutData data = super.getLayoutData();
		// Both sizes from the parameters replace the inherited ones, even when they are 0. If
		// cloning fails, the inherited layout is kept.
		try {
			VideoCoordinate coor = data.getCoor().clone();
			coor.setNumOfCols(cols);
			coor.setNumOfRows(rows);
			return new IntViewLayoutData(coor);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return data;
	}

	public void handleEvent(Event event) {
		setRowColPosition();
	}

	@Override
	public void loadParameters(String[] parms) throws DataException {
		try {
			// Expects at least two numeric parameters; {"20","3"} gives 20 columns and 3 rows. A
			// missing or non-numeric one becomes a DataException.
			cols = Integer.parseInt(parms[0]);
			rows = Integer.parseInt(parms[1]);
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, String.format(
					Messages.getString("error.video.parmsmalformed"),
					getSymbolicName()), e);
		}
	}

	public static String getSymbolicName() {
		return Messages.getString("text.video.DocLink");
	}

	public void locInit() throws VideoException {
		try {
			ExtensionManager em = videoField.getFather().getFather().getManager().getManager().getManager().getExtensionMgr();
			dme = (DocumentsMgrExtension) em.getExtension(DocumentsMgrExtension.class);
			// This exception is caught below and rethrown wrapped, so callers see a VideoException
			// when the extension is absent.
			if (dme == null)
				throw new DocumentException(ExceptionType.ERROR, Messages.getString("error.video.docsnotfound"), null);
			return;
		} catch (Exception e) {
			throw new VideoException(ExceptionType.ERROR, Messages.getString("error.video.dociniterror"), e);
		}
	}

}
