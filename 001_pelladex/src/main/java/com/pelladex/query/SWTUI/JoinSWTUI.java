/*
 * Shows a query's join definition as a three-column editable table inside the parent's tabbed
 * pane. The query's file-join object is the model. This composite listens to it as a Swing
 * TableModelListener and rebuilds every row when it reports a change. Cell editing is done by the
 * mouse-down listener, which reads table, tableEditor, comboItems and fileJoin directly. Disposing
 * the composite removes it from the model's listeners.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBField;
import com.pelladex.query.business.IDBJoin;
import com.pelladex.query.business.IDBQuery;

import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class JoinSWTUI extends Composite implements TableModelListener{
  private IDBQuery query = null;
  private QuerySWTUI querySwtui = null;
  private Color whiteColor = null;
  private Color highlightColor = null;
  /**
   * These four fields are package-private because the cell listener reads them.
   */
  IDBJoin fileJoin = null;
  Table table = null;
  private JoinSWTUI$TableL tableListener = null;
  TableEditor tableEditor = null;
  String [] comboItems = null;
  /**
   * Fixed choices, offered only for column 1.
   */
  final static String choices [] = {"", "uguale"};
  
  public JoinSWTUI(IDBQuery query, QuerySWTUI qSwtui) {
    super(qSwtui.getTabbedPane(),SWT.NULL);
    this.query = query;
    this.querySwtui = qSwtui;
    this.query = query;
    init();
  }
  
  private void init () {
    Display dsp = querySwtui.getShell().getDisplay();
    whiteColor = new Color(dsp, 255, 255, 255);
    highlightColor = new Color(dsp, 244, 243, 171);
    GridLayout gl = new GridLayout(1, false);
    gl.marginWidth = 4;
    this.setLayout(gl);
    fileJoin = query.getFileJoin();
    // comboItems and tableListener must exist before populateTable, because createTable registers
    // the listener and the listener reads comboItems.
    loadFieldChoices();
    tableListener = new JoinSWTUI$TableL(this);
    this.populateTable();
    fileJoin.addTableModelListener(this);
  }

   /**
    * Creates the table on the first call only. Each call appends one row per model row without
    * clearing first, so callers that refill must clear first, as tableChanged does.
    */
   private void populateTable () {
    if (table == null) {
      createTable ();
    }
    for (int i = 0; i < fileJoin.getRowCount(); i++) {
      TableItem item = new TableItem (table, SWT.NONE);
      // Even rows use white and odd rows use the highlight colour, starting again at row 0 on each
      // refill.
      if (i % 2 == 0) {
        item.setBackground(whiteColor);
      } else {
        item.setBackground(highlightColor);
      }
      // Each of the three model values is shown through toString, so a null cell value throws
      // NullPointerException.
      item.setText(new String [] {fileJoin.getValueAt(i, 0).toString(), fileJoin.getValueAt(i, 1).toString(),
                                  fileJoin.getValueAt(i, 2).toString()});
    }
  }

  private void createTable () {
    table = new Table(this, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
    GridData gd = new GridData(GridData.FILL_BOTH);
    gd.grabExcessVerticalSpace = true;
    table.setLayoutData (gd);
    table.setLinesVisible(true);
    table.setHeaderVisible(true);
    TableColumn tempCol;
    for (int i = 0; i < 3; i++) {
      tempCol = new TableColumn(table, SWT.NONE);
      // Column 1 is 100 px wide and columns 0 and 2 are 180 px.
      if (i != 1) {
        tempCol.setWidth(180);
      } else {
        tempCol.setWidth(100);
      }

      tempCol.setText(fileJoin.getColumnName(i));
    }
    // A single editor serves the whole table. Each setEditor call moves it onto the clicked cell.
    tableEditor = new TableEditor (table);
    tableEditor.horizontalAlignment = SWT.LEFT;
    tableEditor.grabHorizontal = true;
    table.addListener (SWT.MouseDown, tableListener);
  }

  private void clearTable () {
    if (table != null && !table.isDisposed())
      table.removeAll();
  }
  
  /**
   * Builds the editor list: an empty entry first, then the file fields, then the formula fields,
   * each as "complexName - description". For example, two file fields and one formula field give
   * four items.
   */
  private void loadFieldChoices() {
    Vector tempVector = new Vector();
    tempVector.add("");
    Vector tempVec = query.getFileFields();
    for (int i=0; i<tempVec.size(); i++)
    tempVector.add(((IDBField)tempVec.elementAt(i)).getComplexName() + " - " + ((IDBField)tempVec.elementAt(i)).getFDes());
    tempVec = query.getFormulaFields();
    for (int i=0; i<tempVec.size();i++)
      tempVector.add(((IDBField)tempVec.elementAt(i)).getComplexName() + " - " +((IDBField)tempVec.elementAt(i)).getFDes());
    comboItems = new String [tempVector.size()];
    for (int index = 0; index < tempVector.size(); index++) {
      comboItems[index] = tempVector.elementAt(index).toString();
    }
  }  

  protected void finalize() throws Throwable{
    if (!this.isDisposed())
      this.dispose();
    super.finalize();
  }
  
  public void tableChanged(TableModelEvent tme) {
    // Clearing before repopulating keeps rows from being duplicated after each model change.
    if(table != null && !table.isDisposed())
      table.removeAll();
    populateTable();
  }
  
  public void dispose() {
    // Removing the listener before disposing keeps model events from reaching a disposed table.
    fileJoin.removeTableModelListener(this);
    super.dispose();
  }

}
