/*
 * Shows a modal dialog where the user scans for hosts and picks which ones to synchronize. The
 * search button passes an empty Vector to ScanProgressBarSWTUI and, once that dialog's open
 * returns, wraps the same Vector in a TModel and copies its host names into a checkbox table with
 * alternating row colors. The confirm button gathers the checked rows' addresses in table order
 * and hands them to UpdateProgressSWTUI, then closes this dialog. The shell, table, model and
 * buttons are fields shared by open, fillTable and the inner handler, so open must build them
 * before any button event arrives.
 */
package com.pelladex.query.SWTUI;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import com.pelladex.query.business.IDBQuery;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SynchronizationSWTUI extends Dialog {
    /**
     * Ancho
     */
    public static final int WIDTH = 400;
    /**
     * Alto
     */
    public static final int HEIGHT = 400;
    
    /**
     * Modelo de datos de la tabla de hosts
     */
    private class TModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;
        /**
         * Each element is cast to InetSocketAddress while names load, so a Vector holding anything
         * else throws ClassCastException during construction.
         */
        private Vector rows = null;
        /**
         * Parallel to rows: hostNames[i] is the name of the address at rows index i.
         */
        private String[] hostNames = null;
        
        /**
         * Names are read once here, so addresses added to the Vector later do not change
         * getRowCount or getValueAt.
         */
        public TModel(Vector rows) {
            super();
            this.rows = rows;
            
            loadHostNames();
        }
        
        /**
         * InetSocketAddress.getHostName may do a reverse name lookup, so building a model over
         * many addresses can take a while.
         */
        private void loadHostNames() {
            hostNames = new String[rows.size()];
            for(int i=0; i<rows.size();i++)
                hostNames[i] = ((InetSocketAddress) rows.elementAt(i)).getHostName();
        }

        public int getRowCount() {
            // The catch returns 0 rather than failing if the cached name array is absent.
            try { return hostNames.length; } catch(Exception e) { return 0; }
        }

        public int getColumnCount() {
            return 1;
        }
        
        /**
         * Row i here matches table item i because fillTable creates items in model row order; an
         * index past the end throws from Vector.elementAt.
         */
        public final SocketAddress getAddressAt(int row) {
            if(rows != null)
                return (SocketAddress) rows.elementAt(row);
            return null;
        }

        public String getColumnName(int column) {
            switch(column) {
                case 0: return "Host";
                default:
                    return "";
            }
        }

        /**
         * Only column 0 has data; any other column gives null.
         */
        public Object getValueAt(int row, int column) {
           switch(column) {
                case 0: return hostNames[row];
                default:
                    return null;
           }
        }
        
        /**
         * Cells are read-only, so setValueAt below ignores its arguments.
         */
        public boolean isCellEditable(int row,int column) {
            return false;
        }
        
        public void setValueAt(Object value,int row,int col) {
        }
    }
    
    /**
     * Clase que maneja los botones
     */
    class ButtonHandler implements Listener {
        private SynchronizationSWTUI ui = null;
        
        /**
         * Constructor de la clase
         */
        ButtonHandler(SynchronizationSWTUI parent) {
            super();
            this.ui = parent;
        }
        
        /**
         * {@inheritDoc}
         */
        public void handleEvent(Event event) {
            // One handler class serves both buttons, telling them apart by comparing event.widget
            // with the button fields; any exception is reported in an error box on the parent
            // shell.
            try {
                if(event.widget == searchButton) {
                    Vector sockets = new Vector();
                    // The model is built from the Vector right after open returns, so it sees only
                    // what the Vector holds at that moment.
                    ScanProgressBarSWTUI progress = new ScanProgressBarSWTUI(dbQuery,parentUI,sockets);
                    progress.open();
                    
                    model = new TModel(sockets);
                    
                    // Old items are cleared first so a second search replaces the list instead of
                    // appending to it.
                    if(table != null && !table.isDisposed())
                        table.removeAll();
                    
                    fillTable();
                }
                
                if(event.widget == confirmButton) {
                    Vector addresses = new Vector();
                    
                    // With no search done, the table has no items, so an empty Vector goes to the
                    // update dialog.
                    collectChecked(addresses);
                    
                    UpdateProgressSWTUI progress = new UpdateProgressSWTUI(dbQuery,parentUI,addresses);
                    progress.open();
                    
                    // Returns early if the dialog is already gone; otherwise disposing the shell
                    // ends the event loop in open.
                    if(shell.isDisposed())
                        return;
                    shell.dispose();
                }
            } catch(Exception e) {
                MessageBox mBox = new MessageBox(parentUI.getShell(),SWT.OK | SWT.ICON_ERROR);
                mBox.setMessage(e.toString());
                mBox.open();
            }
        }
        
        /**
         * Adds the address of each checked item, in table order; for example, with rows 1 and 2 of
         * three checked, it adds getAddressAt(1) then getAddressAt(2).
         */
        private void collectChecked(Vector addresses) {
            TableItem[] items = table.getItems();
            for(int i=0; i<items.length; i++) {
                if(items[i].getChecked())
                    addresses.add(model.getAddressAt(i));
            }
        }
    }
    
    /**
     * Passed unchanged to both the scan and the update dialogs.
     */
    IDBQuery dbQuery = null;
    
    QuerySWTUI parentUI = null;
    
    /**
     * Shell
     */
    Shell shell = null;
    
    private Composite composite = null;
    
    Button confirmButton = null;
    
    Button searchButton = null;
    
    /**
     * Row i gets this color when i is even and oddColor when i is odd.
     */
    Color evenColor = null;
    
    Color oddColor = null;
    
    Table table = null;
    
    TModel model = null;
    
    /**
     * Constructor de la clase.
     * @param dbQuery - {@link IDBQuery}
     * @param parent - {@link QuerySWTUI}
     */
    public SynchronizationSWTUI(IDBQuery dbQuery,QuerySWTUI parent) {
        super(parent.getShell());
        this.dbQuery = dbQuery;
        this.parentUI = parent;
    }
    
    /**
     * Metodo que muestra la ventana
     */
    public void open() {
        // The title is set on the Dialog first and then copied to the new shell.
        setText("Aggiornamento query locali");

        Shell parent = getParent();

        // APPLICATION_MODAL blocks input to the application's other windows while this dialog is
        // open.
        shell = new Shell(parent, SWT.BORDER|SWT.TITLE|SWT.CLOSE|SWT.APPLICATION_MODAL);
        shell.setText(getText());

        shell.setSize(400,400);
        
        GridLayout grLayout = new GridLayout(1,false);
        grLayout.marginWidth = 4;
        shell.setLayout(grLayout);

        this.composite = new Composite(shell,SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout(1,false);
        gridLayout.marginWidth = 4;
        composite.setLayout(gridLayout);
        
        // White for even rows and pale yellow (244, 243, 171) for odd rows.
        this.evenColor = new Color(parentUI.getShell().getDisplay(),
                                255, 255, 255);
        this.oddColor = new Color(parentUI.getShell().getDisplay(),
                                244, 243, 171);
        
        
        /**
         * La tabla tiene un tamaño fijo
         */
        table = new Table(composite, SWT.CHECK|SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER|SWT.HIDE_SELECTION|SWT.FULL_SELECTION);
        // A fixed height of 300 pixels keeps the table from growing with the host list; longer
        // lists scroll.
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.heightHint = 300;
        table.setLayoutData(gridData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        TableColumn hostName = new TableColumn(table, SWT.NONE);
        // A width of 360 leaves room for borders and the scroll bar inside the 400 pixel shell.
        hostName.setWidth(360);
        hostName.setText("Host");
        
        Composite buttonCmp = new Composite(composite,SWT.NONE);
        // The grid has four columns, but only the two buttons fill cells of it.
        GridLayout bGridlayout = new GridLayout(4,false);
        bGridlayout.marginWidth = 4;
        buttonCmp.setLayout(bGridlayout);
        
        confirmButton = new Button(buttonCmp,SWT.PUSH);
        confirmButton.setText("Conferma");
        confirmButton.setToolTipText("Conferma sincronizzazione");
        // Each button gets its own ButtonHandler; they share the outer fields, so the two
        // instances act the same.
        confirmButton.addListener(SWT.Selection,new ButtonHandler(this));
        
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 70;
        gridData.grabExcessHorizontalSpace = true;
        confirmButton.setLayoutData(gridData);
        
        searchButton = new Button(buttonCmp,SWT.PUSH);
        searchButton.setText("Cerca");
        searchButton.setToolTipText("Cerca host attivi per l'aggiornamento");
        searchButton.addListener(SWT.Selection,new ButtonHandler(this));
        
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 70;
        gridData.grabExcessHorizontalSpace = true;
        searchButton.setLayoutData(gridData);

        // The loop below runs on the parent's display and blocks the caller until the shell is
        // disposed, either by the close box or by the confirm action.
        Display display = parent.getDisplay();
        
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
    }
    
    /**
     * Metodo que setea los componentes
     */
    private void initComponents() {        
        // Builds the same widget tree that open builds inline, with shell as the parent, so shell
        // must already exist.
        GridLayout grLayout = new GridLayout(1,false);
        grLayout.marginWidth = 4;
        shell.setLayout(grLayout);

        this.composite = new Composite(shell,SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(gridData);
        GridLayout gridLayout = new GridLayout(1,false);
        gridLayout.marginWidth = 4;
        composite.setLayout(gridLayout);
        
        this.evenColor = new Color(parentUI.getShell().getDisplay(),
                                255, 255, 255);
        this.oddColor = new Color(parentUI.getShell().getDisplay(),
                                244, 243, 171);

        
        /**
         * La tabla tiene un tamaño fijo
         */
        table = new Table(composite, SWT.CHECK|SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER|SWT.HIDE_SELECTION|SWT.FULL_SELECTION);
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.heightHint = 300;
        table.setLayoutData(gridData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        TableColumn hostName = new TableColumn(table, SWT.NONE);
        hostName.setWidth(360);
        hostName.setText("Host");
        
        Composite buttonCmp = new Composite(composite,SWT.NONE);
        GridLayout bGridlayout = new GridLayout(4,false);
        bGridlayout.marginWidth = 4;
        buttonCmp.setLayout(bGridlayout);
        
        confirmButton = new Button(buttonCmp,SWT.PUSH);
        confirmButton.setText("Conferma");
        confirmButton.setToolTipText("Conferma sincronizzazione");
        confirmButton.addListener(SWT.Selection,new ButtonHandler(this));
        
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 70;
        gridData.grabExcessHorizontalSpace = true;
        confirmButton.setLayoutData(gridData);
        
        searchButton = new Button(buttonCmp,SWT.PUSH);
        searchButton.setText("Cerca");
        searchButton.setToolTipText("Cerca host attivi per l'aggiornamento");
        searchButton.addListener(SWT.Selection,new ButtonHandler(this));
        
        gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.widthHint = 70;
        gridData.grabExcessHorizontalSpace = true;
        searchButton.setLayoutData(gridData);
    }
    
    /**
     * Metodo que rellena la tabla con los datos del modelo.
     */
    private void fillTable() {
        TableItem item = null;
        // For three hosts this creates items 0, 1 and 2 with white, yellow and white backgrounds.
        for(int i=0; i<model.getRowCount(); i++) {
            item = new TableItem(table, SWT.NONE);
            
            if(i % 2 == 0)
                item.setBackground(evenColor);
            else
                item.setBackground(oddColor);
                
            // A null host name would throw here; the exception reaches handleEvent's error box.
            item.setText(0, model.getValueAt(i, 0).toString());
        }
    }
    
    /**
     * Metodo que crea la tabla.
     */
    @SuppressWarnings("unused")
    private void createTable() {
        // Needs composite to exist, since the table is created inside it with the same style and
        // height as in open.
        table = new Table(composite, SWT.CHECK|SWT.SINGLE|SWT.H_SCROLL|SWT.V_SCROLL|SWT.BORDER|SWT.HIDE_SELECTION|SWT.FULL_SELECTION);
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        gridData.heightHint = 300;
        table.setLayoutData(gridData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);

        TableColumn hostName = new TableColumn(table, SWT.NONE);
        hostName.setWidth(360);
        hostName.setText("Host");
    }
    
    /**
     * Metodo de cierre del recurso
     */
    @Override
    protected void finalize() throws Throwable {
        // Disposes the shell only if it was created and is still alive, before the superclass
        // finalizer runs.
        if(shell != null && !shell.isDisposed())
            shell.dispose();
        super.finalize();
    }
}
