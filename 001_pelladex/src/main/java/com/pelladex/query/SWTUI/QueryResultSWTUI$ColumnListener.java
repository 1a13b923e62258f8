package com.pelladex.query.SWTUI;

import java.math.BigDecimal;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Sorts the table rows by the clicked column, comparing cell text with the default-locale
 * Collator. Date cells in dd-MM-yyyy format are compared as yyyyMMdd strings. Decimal cells are
 * compared by numeric value, or zero-padded to equal length when not numeric.
 */
class QueryResultSWTUI$ColumnListener implements Listener {
    private String leftValue;
    private String rightValue;
    private SimpleDateFormat dateFormat;
    // made once for all the comparisons of a sort
    private final SimpleDateFormat sortFormat = new SimpleDateFormat("yyyyMMdd");
    private final DecimalFormat numberFormat = (DecimalFormat) NumberFormat.getInstance();
    private QueryResultSWTUI owner;

    public QueryResultSWTUI$ColumnListener(QueryResultSWTUI ui) {
        owner = ui;
        leftValue = null;
        rightValue = null;
        dateFormat = null;
        this.dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        numberFormat.setParseBigDecimal(true);
    }

    public void handleEvent(Event event) {
        TableColumn select = (TableColumn)event.widget;
        int i = -1;
        TableColumn[] cols = owner.resultTable.getColumns();
        for(int c = 0; c < cols.length; c++) {
            if(cols[c] == select) {
                i = c;
                break;
            }
        }
        // A click from a column that is not in this table is ignored.
        if(i == -1) return;

        // devo caricare tutti gli elementi prima di effettuare il sort
        int rowCount = 0;
        // loadMore is called until the row count stops growing, so the sort covers every row. Any
        // exception stops loading and keeps what is already loaded.
        try {
            while(true) {
                rowCount = owner.result.getRowCount();
                owner.result.loadMore();
                if(owner.result.getRowCount() > rowCount)
                    continue;
                else break;
            }
        } catch(Exception exception) { }
        // e le aggiungo alla tabella
        owner.fillRows();

        // resetto i flags di ordinamento per le altre colonne
        for(int c = 0; c < owner.fieldFormatters.length; c++) {
            if(c != i) owner.fieldFormatters[c].setFieldOrder(0);
        }

        // attivo solo il flag di ordinamento per la colonna che è stata clickata
        if((owner.fieldFormatters[i].getFieldOrder() == 0) || (owner.fieldFormatters[i].getFieldOrder() != -1)) {
            owner.fieldFormatters[i].setFieldOrder(-1);
        } else {
            owner.fieldFormatters[i].setFieldOrder(1);
        }
        // The stored order, -1 or 1, is compared with Collator.compare results of -1, 0 or 1.
        int order = owner.fieldFormatters[i].getFieldOrder();

        int column = i;
        boolean isDecimal = false, isDate = false;
        if((owner.fieldFormatters[column].getType().equals("DEC")) || (owner.fieldFormatters[column].getType().equals("DECIMAL")) || (owner.fieldFormatters[column].getType().equals("NUMERIC"))) {
            isDecimal = true;
        }
        
        if((owner.fieldFormatters[column].getType().equals("DATE")) || (owner.fieldFormatters[column].isDate())) {
            isDate = true;
        }
        TableItem[] values = owner.resultTable.getItems();
        Collator collator = Collator.getInstance(Locale.getDefault());

        // Insertion sort: row t moves in front of the first earlier row f whose comparison equals
        // order. Equal values never move, so ties keep their relative order.
        for(int t = 1; t < values.length; t++) {
            for(int f = 0; f < (t); f++) {
                leftValue = values[t].getText(column);
                rightValue = values[f].getText(column);
                if(isDate) {
                    // se è di tipo date li trasformo in aaaammgg
                    compareAsDates();
                } else {
                    // se sono decimali allineo il numero di decimali a parita' di caratteri
                    if(isDecimal) {
                        normalizeDecimals();
                    }
                }
                if(collator.compare(leftValue, rightValue) == order) {
                    TableItem cItem[] = owner.resultTable.getItems();
                    String[] rowValues = new String[owner.resultTable.getColumnCount()];
                    for(int tt = 0; tt < owner.resultTable.getColumnCount(); tt++) {
                        rowValues[tt] = cItem[t].getText(tt);
                    }

                    // Disposing and reinserting at index f keeps the item count the same. values
                    // is fetched again because the indices have shifted. Only the text is copied,
                    // so backgrounds are set again below.
                    cItem[t].dispose();
                    TableItem item = new TableItem(owner.resultTable, SWT.NONE, f);
                    // copio i valori della riga spostata
                    item.setText(rowValues);
                    values = owner.resultTable.getItems();
                    // termino alla prima occorrenza
                    break;
                }
            }
        }

        // setto i colori delle righe dopo il riordinamento
        TableItem[] itemC = owner.resultTable.getItems();
        for(int y = 1; y < itemC.length; y++) {
            if((y % 2) == 0) {
                itemC[y].setBackground(owner.whiteColor);
            } else {
                itemC[y].setBackground(owner.highlightColor);
            }
        }
    }

    private void sortRows(int i, int order) {
        int column;

        column = i;
        boolean decimal = false;
        if((owner.fieldFormatters[column].getType().equals("DEC")) || (owner.fieldFormatters[column].getType().equals("DECIMAL")) || (owner.fieldFormatters[column].getType().equals("NUMERIC"))) {
            decimal = true;
        }
        boolean date = false;
        if((owner.fieldFormatters[column].getType().equals("DATE")) || (owner.fieldFormatters[column].isDate())) {
            date = true;
        }
        TableItem[] values = owner.resultTable.getItems();
        Collator collator = Collator.getInstance(Locale.getDefault());

        for(int t = 1; t < values.length; t++) {
            leftValue = values[t].getText(column);
            for(int f = 0; f < (t); f++) {
                rightValue = values[f].getText(column);

                if(date) {
                    // se è di tipo date li trasformo in millisecondi
                    try {
                        leftValue = String.valueOf(dateFormat.parse(leftValue).getTime());
                        rightValue = String.valueOf(dateFormat.parse(rightValue).getTime());
                    } catch(Exception exception) { }
                } else if(decimal) {
                    // se sono decimali allineo il numero di decimali a parita' di caratteri
                    normalizeDecimals();
                }
                if(collator.compare(leftValue, rightValue) == order) {
                    TableItem cItem[] = owner.resultTable.getItems();
                    String[] rowValues = new String[owner.resultTable.getColumnCount()];
                    for(int tt = 0; tt < owner.resultTable.getColumnCount(); tt++) {
                        rowValues[tt] = cItem[t].getText(tt);
                    }

                    cItem[t].dispose();
                    TableItem item = new TableItem(owner.resultTable, SWT.NONE, f);
                    // copio i valori della riga spostata
                    item.setText(rowValues);
                    values = owner.resultTable.getItems();
                    // termino alla prima occorrenza
                    break;
                }
            }
        }

        // setto i colori delle righe dopo il riordinamento
        TableItem[] itemC = owner.resultTable.getItems();
        for(int y = 1; y < itemC.length; y++) {
            if((y % 2) == 0) {
                itemC[y].setBackground(owner.whiteColor);
            } else {
                itemC[y].setBackground(owner.highlightColor);
            }
        }
    }

    /**
     * When both values are numbers in the default locale's format, as the cells show them, they
     * become "0", "1" or "2" against "1", so the text comparison follows numeric order. For
     * example, "1.234,5" and "99,1" become "2" and "1" in Italian. Otherwise every '.' is removed
     * and the shorter value is left-padded with zeros.
     */
    private void normalizeDecimals() {
        try {
            int cmp = ((BigDecimal) numberFormat.parse(leftValue.trim())).compareTo((BigDecimal) numberFormat.parse(rightValue.trim()));
            leftValue = String.valueOf(cmp + 1);
            rightValue = "1";
            return;
        } catch(Exception exception) { }

        int localComma = 0;
        // Elimino il PUNTO di separazione delle migliaia
        while((localComma = leftValue.indexOf(".")) != -1) {
            leftValue = leftValue.substring(0, localComma) + leftValue.substring(localComma + 1);
        }
        while((localComma = rightValue.indexOf(".")) != -1) {
            rightValue = rightValue.substring(0, localComma) + rightValue.substring(localComma + 1);
        }

        int lengthDiff = 0;
        // porto i due valori alla stessa lunghezza con zeri iniziali
        if((lengthDiff = (leftValue.length() - rightValue.length())) > 0) {
            for(int hh = 0; hh < lengthDiff; hh++) rightValue = "0" + rightValue;
        }
        if(lengthDiff < 0) {
            for(int hh = 0; hh < -(lengthDiff); hh++) leftValue = "0" + leftValue;
        }
    }

    /**
     * Parses both values as dd-MM-yyyy into yyyyMMdd strings. If the second parse fails,
     * the first value stays converted and the second stays as text.
     */
    private void compareAsDates() {
        try {
            leftValue = sortFormat.format(dateFormat.parse(leftValue));
            rightValue = sortFormat.format(dateFormat.parse(rightValue));
        } catch(Exception exception) { }
    }
}
