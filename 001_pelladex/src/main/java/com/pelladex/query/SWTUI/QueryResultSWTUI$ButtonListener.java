/*
 * Passes a toolbar button's selection to the owner's exportItem, which picks the export by
 * comparing the clicked ToolItem.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolItem;

class QueryResultSWTUI$ButtonListener implements Listener {
    private QueryResultSWTUI owner;

    QueryResultSWTUI$ButtonListener(QueryResultSWTUI ui) {
        owner = ui;
    }

    public void handleEvent(Event event) {
        owner.exportItem((ToolItem)event.widget);
    }
}
