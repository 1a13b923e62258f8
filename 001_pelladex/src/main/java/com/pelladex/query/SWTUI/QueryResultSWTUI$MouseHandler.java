/*
 * Handles mouse presses on the result table. A left-button press sends the selected row's
 * exportable values to the owner's listeners through fireQuery, keyed "qif" plus each column's
 * export number. A right-button press finds the cell under the pointer. If that column has
 * correlated queries, it shows a pop-up menu with two entries per query. Choosing an entry builds
 * the same row parameters and opens a new QuerySWTUI window for that query; "> " entries also pass
 * this result window to it.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQueryCorrelated;
import com.pelladex.query.events.QueryChangedEvent;

import java.util.Properties;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

class QueryResultSWTUI$MouseHandler implements Listener {
    QueryResultSWTUI owner;

    QueryResultSWTUI$MouseHandler(QueryResultSWTUI ui) {
        owner = ui;
    }

    public void handleEvent(Event event) {
        // Button 1 is the left button, and the row comes from the table's selection index, not
        // from the click coordinates.
        if(event.button == 1) this.fireSelectedRow();
        // Only button 3, the right button, goes on to the correlated-query menu.
        if(event.button != 3) return;
        Rectangle area = owner.resultTable.getClientArea();
        Point pt = new Point(event.x, event.y);
        // The scan starts at the first visible row, because rows scrolled above it lie outside the
        // client area and cannot be under the pointer.
        int index = owner.resultTable.getTopIndex();
        int indexRow = -1;
        int indexCol = -1;
        // cerco la cella sotto il puntatore fra le righe visibili
        while(index < owner.resultTable.getItemCount() && indexRow == -1) {
            boolean visible = false;
            TableItem item = owner.resultTable.getItem(index);
            for(int i = 0; i < owner.resultTable.getColumnCount(); i++) {
                Rectangle rect = item.getBounds(i);
                if(rect.contains(pt)) { indexCol = i; indexRow = index; break; }
                if(!visible && rect.intersects(area)) visible = true;
            }
            // When none of a row's cells meets the client area, the row is below the visible part,
            // so the scan stops instead of walking the whole table.
            if(!visible) break;
            index++;
        }
        if(indexRow == -1 || indexCol == -1) return;
        // The row index is copied to a final local so the anonymous listener can use it, and every
        // menu entry then acts on the right-clicked row.
        final int rowIndex = indexRow;
        SelectionListener listener = new SelectionListener() {
            public void widgetSelected(SelectionEvent e) {
                MenuItem selected = (MenuItem)e.widget;
                Properties corrProp = new Properties();
                String text = selected.getText();
                String text2 = selected.getText();
                // A "> " entry names the same query as the plain entry before it, so the
                // two-character prefix is removed to get the query name.
                if(text.startsWith("> ")) text2 = text2.substring(2);
                corrProp.setProperty("query.name", text2);
                for(int k = 0; k < owner.fieldFormatters.length; k++) {
                    // Columns with a null or empty export number add no parameter.
                    if((owner.fieldFormatters[k].getNumExport() == null) || (owner.fieldFormatters[k].getNumExport().isEmpty())) { continue; }
                    corrProp.setProperty(new String("qif" + owner.fieldFormatters[k].getNumExport()), owner.result.getOriginalValueAt(rowIndex, k, true).toString().trim());
                }
                // The field selection gets these row parameters together with the current query's
                // properties before the new window is built.
                owner.query.getFieldSelection().addParam(corrProp, owner.query.getPropQry());
                // Only "> " entries pass ownerResult, which is this window, to the new QuerySWTUI.
                if(text.startsWith("> ")) new QuerySWTUI(corrProp, owner.query.getConn(), owner.shell, owner.ownerResult);
                else new QuerySWTUI(corrProp, owner.query.getConn(), owner.shell);
            }
            public void widgetDefaultSelected(SelectionEvent arg0) { }
        };
        try {
            Vector correlatedQ = owner.fieldFormatters[indexCol].getQueryCorr();
            // No pop-up appears when the clicked column has no correlated queries.
            if((correlatedQ == null) || (correlatedQ.size() == 0)) return;
            Menu menu = new Menu(owner.shell, SWT.POP_UP);
            for(int k = 0; k < correlatedQ.size(); k++) {
                IDBQueryCorrelated corr = (IDBQueryCorrelated)correlatedQ.elementAt(k);
                MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText(corr.getQueryPath());
                menuItem.addSelectionListener(listener);
                // Each correlated query gets a second entry prefixed with "> ", and both entries
                // share one listener that tells them apart by their text.
                menuItem = new MenuItem(menu, SWT.PUSH);
                menuItem.setText("> "+corr.getQueryPath());
                menuItem.addSelectionListener(listener);
            }
            // The click point is relative to the table, so the shell's position is added to put
            // the menu near the pointer.
            menu.setLocation(event.x + owner.shell.getBounds().x, event.y + owner.shell.getBounds().y);
            menu.setVisible(true);
        } catch(Exception exception) { }
    }

    /**
     * Propaga ai listener i valori esportabili della riga selezionata.
     */
    private void fireSelectedRow() {
        Properties corrProp = new Properties();
        int index = owner.resultTable.getSelectionIndex();
        // An index of -1 means no row is selected, so nothing is sent.
        if(index < 0) return;
        boolean setVariable = false;
        for(int k = 0; k < owner.fieldFormatters.length; k++) {
            if((owner.fieldFormatters[k].getNumExport() == null) || (owner.fieldFormatters[k].getNumExport().isEmpty())) { continue; }
            else {
                corrProp.setProperty(new String("qif" + owner.fieldFormatters[k].getNumExport()), owner.result.getOriginalValueAt(index, k, true).toString().trim());
                if(!setVariable) setVariable = true;
            }
        }
        // Listeners are told only when at least one column has an export number, so they never get
        // an empty property set.
        if(setVariable) {
            owner.query.getFieldSelection().addParam(corrProp, owner.query.getPropQry());
            QueryChangedEvent event = new QueryChangedEvent(this, corrProp);
            owner.fireQuery(event);
        }
    }
}
