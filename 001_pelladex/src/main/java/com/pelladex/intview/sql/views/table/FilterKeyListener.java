/*
 * Key-down handler shared by the filter dialog's operator combo and text field: Enter submits the
 * dialog, and Escape closes it without storing a result.
 */
package com.pelladex.intview.sql.views.table;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class FilterKeyListener implements Listener {

    private VideoSqlViewFilter filter = null;

    FilterKeyListener(final VideoSqlViewFilter pFilter) {
        super();
        filter = pFilter;
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.widgets.Listener#handleEvent(org.eclipse.swt.widgets.Event)
     */
    @Override
    public void handleEvent(final Event pEvent) {
        if (pEvent.keyCode == SWT.CR) {
            filter.applyFilter();
        }
        // Disposing the shell ends the dialog's event loop in open.
        if (pEvent.keyCode == SWT.ESC && !filter.shell.isDisposed()) {
            filter.shell.dispose();

        }
    }

}
