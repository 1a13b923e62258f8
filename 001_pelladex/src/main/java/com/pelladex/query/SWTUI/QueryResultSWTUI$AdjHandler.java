/*
 * Loads and shows more result rows when the vertical scroll bar moves beyond the furthest position
 * reached so far, which is kept in the owner's scrollSelection.
 */
package com.pelladex.query.SWTUI;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.ScrollBar;

class QueryResultSWTUI$AdjHandler implements SelectionListener {
    private QueryResultSWTUI resultUI;

    QueryResultSWTUI$AdjHandler(QueryResultSWTUI ui) {
        resultUI = ui;
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent arg0) {
    }

    @Override
    public void widgetSelected(SelectionEvent event) {
        int sel = ((ScrollBar)event.widget).getSelection();
        // carico altre righe solo quando si scorre oltre la posizione gia' raggiunta
        if(sel > resultUI.scrollSelection) {
            try {
                resultUI.scrollSelection = sel;
                // loadMore makes the result larger, and fillRows then adds only the rows past the
                // ones already shown, so no row appears twice.
                resultUI.result.loadMore();
                resultUI.fillRows();
            } catch(Exception exception) { }
        }
    }
}
