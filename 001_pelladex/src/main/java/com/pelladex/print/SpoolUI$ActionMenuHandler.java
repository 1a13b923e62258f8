/*
 * Dispatches selections from the menu bar items built in SpoolUI.buildMenus to the same SpoolUI
 * actions the toolbar uses, plus the sort orders, exit and the license dialog. Matching is by
 * identity against SpoolUI's MenuItem fields, so those fields must already hold the created items.
 * In embedded mode the File menu is not built, so propertiesItem and exitMenuItem stay null and
 * their branches never match. Exit ends the process directly with System.exit, bypassing the
 * confirmation the shell listener shows on a window close. The sort branches pair items and orders
 * the same way the header-click handler pairs columns, so menu and header sorting agree.
 */
package com.pelladex.print;

import com.pelladex.common.SWTUI.LicenseDialog;
import com.pelladex.common.SWTUI.LicenseDialog.ProductName;
import com.pelladex.pdf.enumerations.PrintDocType;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class SpoolUI$ActionMenuHandler implements SelectionListener {

	private SpoolUI spoolUi = null;

	SpoolUI$ActionMenuHandler(SpoolUI spoolUi) {
		this.spoolUi = spoolUi;
	}

	/**
	 * Default selection carries no action for these menu items; only widgetSelected dispatches.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {

	}

	@Override
	public void widgetSelected(SelectionEvent event) {

		if (event.widget == spoolUi.propertiesItem) {

			spoolUi.reloadProperties();

		} else if (event.widget == spoolUi.pdfPreviewMenuItem) {

			spoolUi.openPdf();

		} else if (event.widget == spoolUi.excelPreviewMenuItem) {

			spoolUi.openConverted(PrintDocType.XLS);

		} else if (event.widget == spoolUi.wordPreviewMenuItem) {

			spoolUi.openConverted(PrintDocType.DOC);

		} else if (event.widget == spoolUi.tifPreviewMenuItem) {

			spoolUi.openConverted(PrintDocType.TIF);

		} else if (event.widget == spoolUi.deleteMenuItem) {

			spoolUi.deleteSpools();

		} else if (event.widget == spoolUi.holdMenuItem) {

			spoolUi.holdSpools();

		} else if (event.widget == spoolUi.changeQueueMenuItem) {

			spoolUi.moveSpools();

		} else if (event.widget == spoolUi.refreshMenuItem) {

			spoolUi.refreshSpools();

		} else if (event.widget == spoolUi.replyMenuItem) {

			spoolUi.replyMessages();

		} else if (event.widget == spoolUi.pdfConvertMenuItem) {

			spoolUi.saveConverted(PrintDocType.PDF);

		} else if (event.widget == spoolUi.excelConvertMenuItem) {

			spoolUi.saveConverted(PrintDocType.XLS);

		} else if (event.widget == spoolUi.wordConvertMenuItem) {

			spoolUi.saveConverted(PrintDocType.DOC);

		} else if (event.widget == spoolUi.tifConvertMenuItem) {

			spoolUi.saveConverted(PrintDocType.TIF);

		} else if (event.widget == spoolUi.printPropertiesMenuItem) {

			spoolUi.editPrintProperties();

		} else if (event.widget == spoolUi.exitMenuItem) {

			// effettua la chiusura
			System.exit(0);

		} else if (event.widget == spoolUi.sortPrinterFileItem) {

			// Sorting reorders SpoolUI's row list and then clears and refills the table, so any
			// earlier selection is lost.
			spoolUi.sortSpools(PrintSortOrder.printEN);

		} else if (event.widget == spoolUi.sortJobItem) {

			spoolUi.sortSpools(PrintSortOrder.jobEN);

		} else if (event.widget == spoolUi.sortJobNumberItem) {

			spoolUi.sortSpools(PrintSortOrder.jobNumberEN);

		} else if (event.widget == spoolUi.sortUserItem) {

			spoolUi.sortSpools(PrintSortOrder.userEN);

		} else if (event.widget == spoolUi.sortDateItem) {

			spoolUi.sortSpools(PrintSortOrder.dateEN);

		} else if (event.widget == spoolUi.sortHoldItem) {

			spoolUi.sortSpools(PrintSortOrder.holdEN);

		} else if (event.widget == spoolUi.sortQueueItem) {

			spoolUi.sortSpools(PrintSortOrder.queueEN);

		} else if (event.widget == spoolUi.sortPrintNumberItem) {

			spoolUi.sortSpools(PrintSortOrder.printNumberEN);

		} else if (event.widget == spoolUi.sortDataItem) {

			spoolUi.sortSpools(PrintSortOrder.dataEN);

		} else if (event.widget == spoolUi.sortPageItem) {

			spoolUi.sortSpools(PrintSortOrder.pageEN);

		} else if (event.widget == spoolUi.sortMessageItem) {

			spoolUi.sortSpools(PrintSortOrder.messageEN);

		} else if (event.widget == spoolUi.licenseItem) {
		  	// The dialog is parented to SpoolUI's shell field, which only createShell assigns,
		  	// that is in standalone mode.
		  	LicenseDialog ld = new LicenseDialog(spoolUi.shell, ProductName.VELAPRINT);
		  	ld.open();
		}

	}
}
