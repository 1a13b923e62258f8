/*
 * Shows the fields selected in a query as an SWT table with one row per field and eleven columns:
 * name, description and nine yes/no flags for totals, min, max, average, count, per-field totals
 * and three chart roles. The nested TModel reads both field lists from the query and maps each row
 * to a field, with formula fields before file fields. populateRows copies the model's values into
 * the table as text, showing each flag as "si" or "no". A mouse-down listener, TableL, toggles a
 * clicked flag cell both in the shown text and in the field, through TModel.setValueAt, so the
 * query's field objects hold the edited state.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBField;
import com.pelladex.query.business.IDBQuery;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class TotalSWTUI extends Composite {
    /**
     * Source of the selected field lists; TModel reads it in its constructor, so it must be set
     * before the model is built.
     */
    IDBQuery query = null;

    private QuerySWTUI querySwtui = null;

    /**
     * White for even rows and pale yellow for odd rows, both created on the shell's display in the
     * constructor.
     */
    private Color whiteColor = null;
    private Color yellowColor = null;
    /**
     * Created by the first populateRows call and null until then; packColumns and TableL both read
     * it.
     */
    Table table = null;
    TModel model = null;
    private TableEditor editor = null;
    private TableL listener = null;

    /**
     * Hit-tests a mouse-down point against the flag cells of the rows, starting at the first
     * visible row.
     */
    class TableL implements Listener {
        private TotalSWTUI owner;

        TableL(TotalSWTUI owner) {
            this.owner = owner;
        }

        public void handleEvent(Event event) {
            Rectangle clientArea = owner.table.getClientArea();
            Point pt = new Point(event.x, event.y);
            // Starts at the top visible row, since rows scrolled above the client area cannot be
            // under the pointer.
            int index = owner.table.getTopIndex();
            while (index < owner.table.getItemCount()) {

                // Set when any flag cell of this row overlaps the visible area; the first row that
                // shows none ends the scan, because the rows below it are off-screen too.
                boolean visible = false;
                final TableItem item = owner.table.getItem(index);

                // toggles the "si"/"no" flag of the clicked cell (columns from 2 on)
                for (int i = 2; i < owner.table.getColumnCount(); i++) {

                    Rectangle rect = item.getBounds(i);
                    if (rect.contains(pt)) {
                        final int column = i;
                        final int row = index;
                        // The cell text is the only state read here: "si" flips to false, and
                        // anything else flips to true. The boolean autoboxes to the Boolean that
                        // TModel.setValueAt casts to. The table row equals the model row because
                        // populateRows adds items in model order. Returning after the first hit
                        // toggles a single cell per click.
                        if (item.getText(i).equals("si")) {
                            item.setText(column, "no");
                            owner.model.setValueAt(false, row, column);
                            return;
                        }

                        item.setText(column, "si");
                        owner.model.setValueAt(true, row, column);
                        return;
                    }
                    if (!visible && rect.intersects(clientArea)) {
                        visible = true;
                    }
                }
                if (!visible) return;
                index++;
            }
        }
    }


    /**
     * Makes the panel a child of the QuerySWTUI tab container. The listener and the model must
     * exist before populateRows, which registers the listener on the new table and reads the
     * model. packColumns runs last so that widths fit the filled rows.
     */
    public TotalSWTUI(IDBQuery query, QuerySWTUI querySwtui){
        super( querySwtui.getTabbedPane(), SWT.NONE );
        this.query = query;
        this.querySwtui = querySwtui;

        whiteColor = new Color(querySwtui.getShell().getDisplay(), 255, 255, 255);
        yellowColor = new Color(querySwtui.getShell().getDisplay(), 244, 243, 171);

        GridLayout grid = new GridLayout( 1, false );
        grid.marginWidth = 4;
        this.setLayout( grid );

        listener = new TableL(this);

        model = new TModel(this);


            populateRows();

        packColumns();
    }

    /**
     * Repeats the constructor's setup; it reads querySwtui, and query through TModel, so both must
     * be set before a call.
     */
    private void initialize(){
        whiteColor = new Color(querySwtui.getShell().getDisplay(), 255, 255, 255);
        yellowColor = new Color(querySwtui.getShell().getDisplay(), 244, 243, 171);

        GridLayout grid = new GridLayout( 1, false );
        grid.marginWidth = 4;
        this.setLayout( grid );

        listener = new TableL(this);

        model = new TModel(this);


        populateRows();

        packColumns();
    }





    /**
     * On the first call it builds the table, with one column per model column named by
     * getColumnName, and hooks TableL to mouse-down. Every call then appends one item per model
     * row and does not remove items already present.
     */
    private void populateRows(){
		if( table == null ){
            table = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION| SWT.H_SCROLL| SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION);
            GridData tableGrid = new GridData( GridData.FILL_BOTH );
            tableGrid.grabExcessVerticalSpace = true;

            table.setLayoutData( tableGrid );
            table.setLinesVisible(true);
            table.setHeaderVisible(true);

            for(int i=0; i<model.getColumnCount(); i++ ){
                TableColumn column = new TableColumn(table, SWT.NONE);
                column.setText( model.getColumnName(i) );
            }

		    editor = new TableEditor(table);
            editor.horizontalAlignment = SWT.LEFT;
            editor.grabHorizontal = true;
            table.addListener(SWT.MouseDown, listener);
        }

        // The row count is the number of formula fields plus file fields; if the model cannot read
        // its lists it reports 0 and no item is added.
        for( int i=0; i<model.getRowCount(); i++ ){
            TableItem item = new TableItem(table, SWT.NONE);

            // Rows 0, 2 and 4 get white, and rows 1 and 3 get yellow.
            if( (i%2) == 0 ){
                item.setBackground(whiteColor);
            }
            else{
                item.setBackground(yellowColor);
            }

            String[] sideItem = new String[ model.getColumnCount() ];
            for( int t=0; t<model.getColumnCount(); t++ ){
                // Columns 0 and 1 show the name and description as text. From column 2 on, the
                // Boolean shows as "si" when its string is "true" and as "no" otherwise.
                if(t<2)
                    sideItem[t] = model.getValueAt(i, t).toString();
                else{
                    if( model.getValueAt(i, t).toString().equals("true") )
                        sideItem[t] = "si";
                    else
                        sideItem[t] = "no";
                }

            }

            item.setText( sideItem );
        }
    }


    /**
     * Builds the same table, columns, editor and mouse-down hook that populateRows makes when
     * table is null; it needs model and listener to be created first.
     */
    private void createTable(){
        table = new Table(this, SWT.SINGLE | SWT.FULL_SELECTION| SWT.H_SCROLL| SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION);
        GridData tableGrid = new GridData( GridData.FILL_BOTH );
        tableGrid.grabExcessVerticalSpace = true;

        table.setLayoutData( tableGrid );
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        for(int i=0; i<model.getColumnCount(); i++ ){
            TableColumn column = new TableColumn(table, SWT.NONE);
            column.setText( model.getColumnName(i) );
        }

        editor = new TableEditor(table);
        editor.horizontalAlignment = SWT.LEFT;
        editor.grabHorizontal = true;
        table.addListener(SWT.MouseDown, listener);
    }


    /**
     * Sizes each column to its header and its current cell text, so it must run after the rows are
     * filled.
     */
    private void packColumns(){
        for(int i=0; i<this.table.getColumnCount(); i++){
            this.table.getColumn(i).pack();
        }
    }

    /**
     * Swing table model used as a data adapter: it holds the query's two field vectors, maps a row
     * index into them, and reads and writes the flags of the IDBField at that row.
     */
    static class TModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        private Vector fileFields = null;
        private Vector formulaFields = null;
        private TotalSWTUI owner;

        public TModel(TotalSWTUI totalSwtui) {
            super();
            owner = totalSwtui;
            fileFields = owner.query.getSelectedFileFields();
            formulaFields = owner.query.getSelectedFormulaFields();
        }

        /**
         * Takes the query's current selections again; items already in the table are not rebuilt
         * by this call.
         */
        private void reload() {
            fileFields = owner.query.getSelectedFileFields();
            formulaFields =owner.query.getSelectedFormulaFields();
        }

        @Override
        public int getRowCount() {
            try {
                // A null vector throws here, and the count falls back to 0.
                return (fileFields.size() + formulaFields.size());
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public int getColumnCount() {
            // Must stay in step with the eleven cases in getColumnClass, getColumnName, getValueAt
            // and setValueAt.
            return 11;
        }

        @Override
        public Class getColumnClass(int col) {
            // Columns 0 and 1 hold text and columns 2 to 10 hold flags; any other index has no
            // class.
            switch (col) {
                case 0:
                    return String.class;
                case 1:
                    return String.class;
                case 2:
                    return Boolean.class;
                case 3:
                    return Boolean.class;
                case 4:
                    return Boolean.class;
                case 5:
                    return Boolean.class;
                case 6:
                    return Boolean.class;
                case 7:
                    return Boolean.class;
                case 8:
                    return Boolean.class;
                case 9:
                    return Boolean.class;
                case 10:
                    return Boolean.class;
                default:
                    return null;
            }
        }

        @Override
        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return "Campo";
                case 1:
                    return "Descrizione";
                case 2:
                    return "Tot";
                case 3:
                    return "Min";
                case 4:
                    return "Max";
                case 5:
                    return "Media";
                case 6:
                    return "Conta";
                case 7:
                    return "Totali per Campo";
                case 8:
                    return "Graf.Etic.";
                case 9:
                    return "Graf.Serie";
                case 10:
                    return "Graf.Dati";
                default:
                    return "";
            }
        }

        @Override
        public Object getValueAt(int row, int col) {
            try {
                IDBField field;
                // formula fields come first, then file fields
                if (row >= formulaFields.size()) {
                    // Example: with 3 formula fields and 5 file fields, row 2 is formulaFields[2]
                    // and row 4 is fileFields[1]. A row past the end throws, and the method
                    // returns null.
                    field = (IDBField) fileFields.elementAt(row - formulaFields.size());
                } else {
                    field = (IDBField) formulaFields.elementAt(row);
                }
                switch (col) {
                    case 0:
                        return field.getFName();
                    case 1:
                        return field.getFDes();
                    case 2:
                        // Each flag column wraps the result of the field's matching getter in a
                        // Boolean.
                        return new Boolean(field.isSum());
                    case 3:
                        return new Boolean(field.isMin());
                    case 4:
                        return new Boolean(field.isMax());
                    case 5:
                        return new Boolean(field.isAvg());
                    case 6:
                        return new Boolean(field.isCount());
                    case 7:
                        return new Boolean(field.isBrk());
                    case 8:
                        return new Boolean(field.isGraphLabel());
                    case 9:
                        return new Boolean(field.isGraphSerie());
                    case 10:
                        return new Boolean(field.isGraphData());
                    default:
                        return null;
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Name and description are read-only, and every flag column is editable.
            if (col <= 1)
                return false;
            return true;
        }

        @Override
        public void setValueAt(Object value, int row, int col) {
            // Uses the same row mapping as getValueAt. Columns 0 and 1 are ignored. A value that
            // is not a Boolean, or a bad row, throws; the exception is swallowed and the field
            // stays unchanged.
            try {
                IDBField field;
                if (row >= formulaFields.size()) {
                    field = (IDBField) fileFields.elementAt(row - formulaFields.size());
                } else {
                    field = (IDBField) formulaFields.elementAt(row);
                }

                switch (col) {
                    case 0:
                        break;
                    case 1:
                        break;
                    case 2:
                        field.setSum((Boolean) value);
                        break;
                    case 3:
                        field.setMin((Boolean) value);
                        break;
                    case 4:
                        field.setMax((Boolean) value);
                        break;
                    case 5:
                        field.setAvg((Boolean) value);
                        break;
                    case 6:
                        field.setCount((Boolean) value);
                        break;
                    case 7:
                        field.setBrk((Boolean) value);
                        break;
                    case 8:
                        field.setGraphLabel((Boolean) value);
                        break;
                    case 9:
                        field.setGraphSerie((Boolean) value);
                        break;
                    case 10:
                        field.setGraphData((Boolean) value);
                        break;
                }
            } catch (Exception e) {
            }
        }
    }


    @Override
    protected void finalize() {
        try {
            if (!isDisposed()) {
                this.dispose();
            }
            super.finalize();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
