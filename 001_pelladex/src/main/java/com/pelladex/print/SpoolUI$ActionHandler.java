/*
 * Routes Selection events from the toolbar buttons to the matching SpoolUI action, comparing the
 * event's widget by identity with the item fields SpoolUI assigns in buildToolBar. One instance is
 * shared by every push button, so a new button needs both the listener registration and a branch
 * here. Preview buttons call openConverted and save buttons call saveConverted with the document
 * type, while the PDF preview goes through openPdf. Widgets that match no branch are ignored; this
 * includes the case where preferencesItem is null in embedded mode, because the event widget is
 * never null.
 */
package com.pelladex.print;

import com.pelladex.pdf.enumerations.PrintDocType;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/*
 * Gestisce tutti i comandi di selezione dei componenti interni
 */
class SpoolUI$ActionHandler implements Listener {

	private SpoolUI spoolUi = null;

	SpoolUI$ActionHandler(SpoolUI spoolUi) {
		this.spoolUi = spoolUi;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
	 */
	public void handleEvent(Event event) {

		if (event.widget == spoolUi.preferencesItem) {

			spoolUi.reloadProperties();

		} else if (event.widget == spoolUi.viewItem) {

			spoolUi.openPdf();

		} else if (event.widget == spoolUi.excelPreviewItem) {

			spoolUi.openConverted(PrintDocType.XLS);

		} else if (event.widget == spoolUi.wordPreviewItem) {

			spoolUi.openConverted(PrintDocType.DOC);

		} else if (event.widget == spoolUi.tiffPreviewItem) {

			spoolUi.openConverted(PrintDocType.TIF);

		} else if (event.widget == spoolUi.deleteItem) {

			spoolUi.deleteSpools();

		} else if (event.widget == spoolUi.holdItem) {

			spoolUi.holdSpools();

		} else if (event.widget == spoolUi.changeQueueItem) {

			spoolUi.moveSpools();

		} else if (event.widget == spoolUi.refreshItem) {

			spoolUi.refreshSpools();

		} else if (event.widget == spoolUi.replyItem) {

			spoolUi.replyMessages();

		} else if (event.widget == spoolUi.pageSetupItem) {

			spoolUi.editPrintProperties();

		} else if (event.widget == spoolUi.pdfItem) {

			spoolUi.saveConverted(PrintDocType.PDF);

		} else if (event.widget == spoolUi.excelItem) {

			spoolUi.saveConverted(PrintDocType.XLS);

		} else if (event.widget == spoolUi.wordItem) {

			spoolUi.saveConverted(PrintDocType.DOC);

		} else if (event.widget == spoolUi.tiffItem) {

			spoolUi.saveConverted(PrintDocType.TIF);

		}

	}

}
