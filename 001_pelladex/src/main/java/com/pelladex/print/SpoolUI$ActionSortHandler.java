/*
 * Turns clicks on the spool table's column headers into sorts. fillTable attaches a separate
 * instance to every column, and each instance finds the clicked column by comparing the event
 * widget with table.getColumn(0) through getColumn(10). The column index therefore fixes the sort
 * order: 0 printer file, 4 creation date, 5 hold, 10 message. This assumes spoolManager lists its
 * columns in that order, the same order the Sort menu uses for Ctrl+1 to Ctrl+Alt+2.
 */
package com.pelladex.print;

import com.pelladex.pdf.enumerations.PrintSortOrder;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

public class SpoolUI$ActionSortHandler implements SelectionListener {

	private SpoolUI spoolUi = null;

	public SpoolUI$ActionSortHandler(SpoolUI spoolUi) {
		this.spoolUi = spoolUi;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {

		if (e.widget == spoolUi.table.getColumn(0)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.printEN);

		} else if (e.widget == spoolUi.table.getColumn(1)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.jobEN);

		} else if (e.widget == spoolUi.table.getColumn(2)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.jobNumberEN);

		} else if (e.widget == spoolUi.table.getColumn(3)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.userEN);

		} else if (e.widget == spoolUi.table.getColumn(4)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.dateEN);

		} else if (e.widget == spoolUi.table.getColumn(5)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.holdEN);

		} else if (e.widget == spoolUi.table.getColumn(6)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.queueEN);

		} else if (e.widget == spoolUi.table.getColumn(7)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.printNumberEN);

		} else if (e.widget == spoolUi.table.getColumn(8)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.dataEN);

		} else if (e.widget == spoolUi.table.getColumn(9)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.pageEN);

		} else if (e.widget == spoolUi.table.getColumn(10)) {

			// effettua l'ordinamento
			spoolUi.sortSpools(PrintSortOrder.messageEN);

		}

	}

	/**
	 * Double-click or Enter on a header does nothing; only a plain selection sorts.
	 */
	public void widgetDefaultSelected(SelectionEvent event) {

	}

}
