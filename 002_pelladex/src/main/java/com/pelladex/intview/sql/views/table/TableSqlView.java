/*
 * Shows the result of one standalone SQL statement in an SWT table, or runs it as an update and
 * reports the affected row count. setSqlToken must run first: it stores the statement and its
 * parameters, and flags whether the statement is constrained and whether it is a selection;
 * startSql then picks the update or the table path. A selection keeps its ResultSet open and loads
 * rows into the table 64 at a time, fetching more when the user scrolls down or presses page-down.
 * The right-click menu and header clicks rewrite the working statement intSqlString (filters,
 * hidden columns, sort) and re-run it. The filters, hidden columns and sort are recorded so the
 * statement can be rebuilt from intSql when one filter is removed. In dashboard mode a Timer
 * re-runs the query on the display thread at a fixed interval.
 */
package com.pelladex.intview.sql.views.table;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.SqlRefreshEvent;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.sql.views.excel.ExcelSqlView;
import com.pelladex.intview.video.IntViewEnvironment;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import org.apache.commons.collections4.map.HashedMap;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * 
 * <h1>Standard Table SQL view implementation.</h1>
 *
 */
public class TableSqlView extends AbstractSqlView implements Listener {

  /**
   * Current executing SQL string.
   */
  private String intSqlString = null;

  /**
   * Even rows background color.
   */
  private Color even = null;

  /**
   * Odd rows background color.
   */
  private Color odd = null;

  /**
   * Flag indicating if the SQL statement is running.
   */
  private boolean activeSelect = false;

  /**
   * The number of rows currently loaded in the table.
   */
  private int rowsRead = 0;

  /**
   * Current SQL statement.
   */
  private String intSql = null;

  /**
   * Current SQL statement parameters.
   */
  private List<?> intSqlParms = null;

  /**
   * Current SQL statement parameter names.
   */
  private List<String> intSqlParmsNames = null;

  /**
   * Flag indicating if the Sql is constrained.
   */
  private boolean sqlConstraints = false;

  /**
   * Flag indicating if the Sql is a selection.
   */
  private boolean sqlSelection = false;

  /**
   * The SWT table view widget.
   */
  private Table intTable = null;

  /**
   * The current SQL ResultSet.
   */
  private ResultSet intResSet = null;

  /**
   * The main right-click menu.
   */
  private Listener filterList = null;

  /**
   * The current column layout.
   */
  private String[][] namLab = null;

  /**
   * The column formatters to display table values.
   */
  private NumberFormat[] formatters = null;

  /**
   * Flag indicating a table rebuild.
   */
  private boolean changeColumnCount = false;

  /**
   * The refresh thread scheduler.
   */
  private Timer scheduler = null;

  /**
   * The current active Column-Filter map.
   */

  private Map<String, List<SqlFilter>> currentFilters = new HashedMap<>();

  /**
   * The current removed column list.
   */

  private List<Integer> removedColumns = new ArrayList<>();

  /**
   * The column layouts each removed column index was chosen from.
   */

  private List<String[][]> removedLayouts = new ArrayList<>();

  /**
   * The current order by clause.
   */
  private String currentOrderBy;

  /**
   * Instantiates the Table view.
   * 
   * @param agent The SQL connection agent
   */
  public TableSqlView(SqlAgent agent, ISqlViewManager viewManager, AbstractSqlFilter filter) {
    // Only the fields are reset here; the statement itself arrives later through setSqlToken.
    super(agent, viewManager, filter);
    intSql = null;
    intSqlParms = null;
    intSqlParmsNames = null;
    intSqlString = null;
    namLab = null;
    formatters = null;
    activeSelect = false;
    changeColumnCount = false;
    even = null;
    odd = null;
    rowsRead = 0;
  }

  @Override
  public Composite startSql(Composite video) throws IntViewException {
    try {
      // intSqlString is the working copy that filters, sorting and column hiding edit, while
      // intSql stays as given so the clear actions can restore from it.
      intSqlString = SqlUtilities.fixNewLine(intSql);
      // The update path returns null because it creates no widget.
      return sqlSelection ? videoSql(video) : updateSql();
    } catch (IntViewException e) {
      // IntViewException subclasses pass through unchanged; any other failure is wrapped in a
      // SqlException carrying the load error message.
      throw e;
    } catch (Exception e) {
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.load"), e);
    }
  }

  /**
   * Does an SQL update.
   * 
   * @return a <code>Composite</code> value
   * @throws Exception if fails the execution
   */
  private Composite updateSql() throws Exception {
    // num is the affected row count returned by the agent, formatted into the text of the update
    // event.
    int num = agent.executeUpdate(intSqlString, intSqlParms, intSqlParmsNames);
    fireSqlUpdateEvent(new SqlUpdateEvent(this,
        String.format(Messages.getString("text.sql.rowmgr"), Integer.toString(num))));
    return null;
  }

  /**
   * Does an SQL selection.
   * 
   * @return a <code>Composite</code> value
   * @throws Exception if fails the execution
   */
  private Composite videoSql(Composite video) throws Exception {

    // Set so that the first loadTable rebuilds the header columns for this statement's result set.
    changeColumnCount = true;

    /* Colori delle righe pari e dispari della tabella */
    if (even == null)
      even = video.getDisplay().getSystemColor(SWT.COLOR_WHITE);

    // The colours are resolved once and kept; the odd-row colour is grey in dashboard mode and
    // yellow otherwise.
    if (odd == null)
      odd = video.getDisplay().getSystemColor(viewManager.isDashboardMode() ? SWT.COLOR_GRAY : SWT.COLOR_YELLOW);

    // The table widget is reused across startSql calls unless it has been disposed.
    if (intTable == null || intTable.isDisposed())
      buildTable(video);

    // Runs the select, builds the columns and loads the first page before the menu listener is
    // attached.
    executeSql(true, false);

    // The previous menu listener is removed so that repeated startSql calls do not open several
    // popups on one click.
    if (filterList != null)
      intTable.removeListener(SWT.MouseDown, filterList);

    /* Menù click destro */
    filterList = new Listener() {
      public void handleEvent(Event event) {
        try {
          // Only mouse button 3 opens the menu.
          if (event.button != 3)
            return;

          Rectangle r = intTable.getClientArea();

          if (!r.contains(event.x, event.y))
            return;

          // The column is found by matching the click's x against the cell bounds of the selected
          // row, not the clicked row; with no selection col stays -1 and only the export, refresh
          // and clear entries are built.
          int idx = intTable.getSelectionIndex();
          int col = -1;
          String selVal = "";
          if (idx >= 0)
            for (int i = 0; i < intTable.getColumnCount(); i++) {
              r = intTable.getItem(idx).getBounds(i);
              if (event.x >= r.x && event.x <= r.x + r.width) {
                col = i;
                selVal = intTable.getItem(idx).getText(i);
                break;
              }
            }

          // Copied into final locals because the anonymous listeners below capture them.
          int column = col;
          final String selectedVal = selVal;
          int[] xy = VideoBuilder.getControlPosition(intTable);
          final int cX = xy[0];
          final int cY = xy[1];
          Menu popup = new Menu(intTable.getShell(), SWT.POP_UP);
          MenuItem mi;
          
        //Excel Export
          mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.xlsexport"), null, 0);
          mi.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
              try {
                ExcelSqlView esv = new ExcelSqlView(agent);
                // The export gets the working statement, so the current filters, sort and hidden
                // columns are exported with the same parameters.
                esv.setSqlToken(new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, intSqlString, intSqlParms, intSqlParmsNames));

                viewManager.getExportManager().exportRequest(null, ExportType.DBEXCEL, new Object[] { esv });
              } catch (Exception e) {
                showErrMsgBox(e);
              }
            }
          });
          
          mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.refresh"), null, 0);
          mi.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
              try {
                // A synchronous refresh re-runs intSqlString, so active filters and sort are kept.
                refreshSql(false);
              } catch (Exception e) {
                showErrMsgBox(e);
              }
            }
          });
          
          mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.filtersdel"), null, 0);
          mi.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
              try {
                clearSqlFilters();
              } catch (Exception e) {
                showErrMsgBox(e);
              }
            }
          });

          // Column-specific entries need a resolved column, since they index namLab with it.
          if (column != -1) {
        	  
            // namLab[column][0] is the key filters are stored under; one removal entry is added
            // for each filter on this column.
            if (currentFilters.containsKey(namLab[column][0])) {
              for (Iterator<SqlFilter> iterator = currentFilters.get(namLab[column][0]).iterator(); iterator.hasNext();) {
                SqlFilter sqlf = iterator.next();
                mi = VideoBuilder.buildMItem(popup, SWT.PUSH,
                    new StringBuilder(String.valueOf(Messages.getString("text.sql.filterscoldel"))).append(" ").append(sqlf.toString()).toString(), null, 0);
                mi.addListener(SWT.Selection, new Listener() {
                  public void handleEvent(Event event) {
                    try {
                      clearSqlFilters(namLab[column][0], sqlf);
                    } catch (Exception e) {
                      showErrMsgBox(e);
                    }
                  }

                });

              }
            }
            
            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.copy"), null, 0);
            mi.addListener(SWT.Selection, new Listener() {
              public void handleEvent(Event event) {
                try {
                  Clipboard clipboard = new Clipboard(video.getDisplay());
                  // The copied text is the selected cell with surrounding whitespace trimmed.
                  clipboard.setContents(new String[] { selectedVal.trim() }, new Transfer[] { TextTransfer.getInstance() });
                  clipboard.dispose();
                } catch (Exception e) {
                  showErrMsgBox(e);
                }
              }
            });

            // Column hiding is offered only when chkSqlString did not flag the statement as
            // constrained; the header sort listener in loadTable follows the same rule.
            if (!sqlConstraints) {
              mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.colhide"), null, 0);
              mi.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                  try {
                	  // The layout is captured before the call because removeSqlColumn re-runs the
                	  // select, which replaces namLab.
                	  String[][] layout = namLab;
                	  removeSqlColumn(layout, column);
                	  // The index and its layout are recorded so the column can be hidden again when
                	  // filters are replayed.
                	  removedColumns.add(column);
                	  removedLayouts.add(layout);
                  } catch (Exception e) {
                    showErrMsgBox(e);
                  }
                }
              });
            }

            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.newfilter"), null, 0);
            mi.addListener(SWT.Selection, new Listener() {
              public void handleEvent(Event event) {
                VideoSqlViewFilter svf = new VideoSqlViewFilter(intTable.getShell());
                // A null result from the dialog means no filter is added.
                String[] fV = svf.open(cX, cY);
                try {
                  // namLab[column][3] is the column type as text; addSqlFilter later parses it
                  // with Integer.parseInt.
                  if (fV != null)
                    addSqlFilter(namLab[column][0], fV, false, namLab[column][3]);
                } catch (Exception e) {
                  showErrMsgBox(e);
                }
              }
            });

            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, Messages.getString("text.sql.netfilterexcl"), null, 0);
            mi.addListener(SWT.Selection, new Listener() {
              public void handleEvent(Event event) {
                VideoSqlViewFilter svf = new VideoSqlViewFilter(intTable.getShell());
                String[] fV = svf.open(cX, cY);
                try {
                  if (fV != null)
                    addSqlFilter(namLab[column][0], fV, true, namLab[column][3]);
                } catch (Exception e) {
                  showErrMsgBox(e);
                }
              }
            });

            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, new StringBuilder(String.valueOf(Messages.getString("text.sql.newfilterval"))).append(" ").append(selectedVal).toString(), null, 0);
            mi.addListener(SWT.Selection, new Listener() {
              public void handleEvent(Event event) {
                try {
                  // Filters on equality with the clicked cell's untrimmed text.
                  addSqlFilter(namLab[column][0], new String[] { "=", selectedVal }, false, namLab[column][3]);
                } catch (Exception e) {
                  showErrMsgBox(e);
                }
              }
            });

            mi = VideoBuilder.buildMItem(popup, SWT.PUSH, new StringBuilder(String.valueOf(Messages.getString("text.sql.netfilterexcl"))).append(" ").append(selectedVal).toString(), null, 0);
            mi.addListener(SWT.Selection, new Listener() {
              public void handleEvent(Event event) {
                try {
                  addSqlFilter(namLab[column][0], new String[] { "=", selectedVal }, true, namLab[column][3]);
                } catch (Exception e) {
                  showErrMsgBox(e);
                }
              }
            });

          }

          // The popup opens at the table control's position, not at the mouse position.
          popup.setLocation(cX, cY);
          popup.setVisible(true);
        } catch (Exception e) {
          showErrMsgBox(e);
        }
      }

    };

    intTable.addListener(SWT.MouseDown, filterList);

    TableSqlView tsw = this;

    if (viewManager.isDashboardMode()) {
      // The refresh time is in minutes, with 0 meaning 5; for example a value of 5 gives 1000 * 60
      // * 5 = 300000 ms for both the first delay and the period.
      long millis = 1000 * 60 * (viewManager.getRefreshTime() != 0 ? viewManager.getRefreshTime() : 5);
      // Any earlier timer is cancelled so only one schedule drives this view.
      if (scheduler != null)
        scheduler.cancel();
      scheduler = new Timer();
      scheduler.schedule(new TimerTask() {
        @Override
        public void run() {
          try {
            // refreshSql(true) hands the reload to the display thread through asyncExec, because
            // this runs on the Timer's own thread and SWT widgets may only be touched from the
            // display thread.
            tsw.refreshSql(true);
            fireSqlRefreshEvent(new SqlRefreshEvent(this, DateFormat.getDateTimeInstance().format(new Date())));
          } catch (Exception e) {
            // Catching here keeps the task from throwing, so the timer goes on scheduling later
            // refreshes.
            e.printStackTrace();
          }
        }
      }, millis, millis);
    }

    return intTable;
  }

  /**
   * Executes the selection and builds the column layout and the formatters.
   * 
   * @throws Exception if fails the layout
   */
  private void loadResultSet() throws Exception {
    // activeSelect marks an open ResultSet; it is closed before a new select replaces it.
    if (activeSelect) {
      activeSelect = false;
      agent.closeSelect(intResSet);
    }

    // rowsRead restarts at 0 because loadTable empties the table right after.
    intResSet = agent.executeSelect(intSqlString, false, viewManager.getPreSql(), intSqlParms, intSqlParmsNames);
    rowsRead = 0;

    activeSelect = true;
    // By its use in this class each namLab row holds the filter key at [0], the header label at
    // [1], the name used in order by at [2], the type code at [3] and an optional number pattern
    // at [4].
    namLab = SqlUtilities.getColumnNameAndLabel(intResSet.getMetaData(), agent.isLegacy());
    formatters = buildFormatters();
  }

  /**
   * Builds the column value formatters using the column declarations.
   * 
   * @return the number formatters for this sql view
   */
  private NumberFormat[] buildFormatters() {
    NumberFormat[] f = new NumberFormat[namLab.length];

    // A slot gets a DecimalFormat only when the row has more than four entries and a non-null
    // pattern; other slots stay null and those values are read with getString.
    for (int i = 0; i < namLab.length; i++)
      if (namLab[i].length > 4 && namLab[i][4] != null)
        f[i] = new DecimalFormat(namLab[i][4]);

    return f;
  }

  /**
   * Builds the table columns using the current ResultSet.
   * 
   * @throws Exception if fails the layout
   */
  private void loadTable() throws Exception {
    // Items are always removed and the scrollbar is put back to the top, even when the columns are
    // kept.
    intTable.removeAll();
    intTable.getVerticalBar().setSelection(0);

    // Without changeColumnCount the existing columns are reused, as after adding a filter.
    if (!changeColumnCount)
      return;

    // Disposing the old columns also drops their sort listeners before new ones are attached.
    for (TableColumn t : intTable.getColumns())
      t.dispose();

    for (final String[] element : namLab) {
      final String lab = element[1];
      final String colName = element[2];
      TableColumn t = new TableColumn(intTable, SWT.NONE);
      t.setText(lab);

      if (!sqlConstraints)
        t.addListener(SWT.Selection, new Listener() {
          public void handleEvent(Event event) {

            // The sort toggles when the text after the first "order by" is exactly this column's
            // name: with "... order by a", clicking a gives " order by a desc"; clicking a again
            // sees "a desc", which differs, and goes back to ascending.
            int i = intSqlString.toLowerCase().indexOf("order by");
            String descend = i == -1 || !intSqlString.substring(i + "order by".length()).trim().equals(colName) ? "" : " desc";
            // The clause is kept in currentOrderBy so clearSqlFilters(column, filter) can apply it
            // again after rebuilding.
            intSqlString = addOrderBy(intSqlString, currentOrderBy = new StringBuilder(" order by ").append(colName).append(descend).toString());
            executeSql(true, false);
          }
        });
    }

  }

  /**
   * Everything from the first case-insensitive "order by" to the end is cut before appending:
   * "select * from t order by x" with " order by y" becomes "select * from t  order by y".
   */
  private String addOrderBy(String intSqlString, String orderBy) {
    int i = intSqlString.toLowerCase().indexOf("order by");
    if (i != -1)
      intSqlString = intSqlString.substring(0, i);
    return new StringBuilder(intSqlString).append(orderBy).toString();
  }

  /**
   * The async form is used by the dashboard timer, whose thread must not run executeSql directly.
   */
  private void refreshSql(boolean async) throws Exception {
    if (async)
      intTable.getDisplay().asyncExec(()->executeSql(true, async));
    else
      executeSql(true, async);
  }

  /**
   * Drops every filter and hidden column and restores the statement from intSql; the header sort
   * is dropped from the statement too, and changeColumnCount makes the columns rebuild.
   */
  private void clearSqlFilters() throws Exception {
    intSqlString = SqlUtilities.fixNewLine(intSql);
    changeColumnCount = true;
    currentFilters.clear();
    removedColumns.clear();
    removedLayouts.clear();
    executeSql(true, false);
  }

  /**
   * Removes one filter by rebuilding the statement from intSql: the remaining filters are applied,
   * then the hidden columns, then the stored sort.
   */
  private void clearSqlFilters(String column, SqlFilter filter) throws NumberFormatException, Exception {
    // Removal relies on SqlFilter.equals, so the first entry equal in column, type, negation and
    // filter values is removed.
    currentFilters.get(column).remove(filter);
    intSqlString = SqlUtilities.fixNewLine(intSql);
    // Columns are rebuilt only when some were hidden, since restoring from intSql brings them back
    // before they are hidden again.
    changeColumnCount =  removedColumns.size() > 0 ;
    // Remaining filters are applied in the map's iteration order, then in list order within each
    // column.
    for (SqlFilter sqlf : currentFilters.entrySet().stream().map(p -> p.getValue()).flatMap(f -> f.stream()).collect(Collectors.toList())) {
      // A non-numeric stored column type makes Integer.parseInt throw NumberFormatException out of
      // this method.
      intSqlString = SqlUtilities.addSqlFilter(intSqlString, sqlf.column, Integer.parseInt(sqlf.columnType), sqlf.filterValue, sqlf.negationFilter, agent);
    }
    for (int k = 0; k < removedColumns.size(); k++) {
      // The stored indexes are applied again in the order they were hidden, each against the
      // layout it was chosen from.
      intSqlString = SqlUtilities.removeSqlColumn(intSqlString, removedLayouts.get(k), removedColumns.get(k));
    }
    
    if (currentOrderBy != null) {
      intSqlString = addOrderBy(intSqlString, currentOrderBy);
    }
    executeSql(true, false);
  }

  private void addSqlFilter(String column, String[] filterValue, boolean negationFilter, String columnType) throws Exception {
    // The filter is recorded before the statement is edited so a later single removal can replay
    // the rest; equal filters are stored again, not merged.
    currentFilters.computeIfAbsent(column, s -> new ArrayList<>()).add(new SqlFilter(column, filterValue, negationFilter, columnType));
    // Applied to the current working statement, so the existing sort and hidden columns are kept.
    intSqlString = SqlUtilities.addSqlFilter(intSqlString, column, Integer.parseInt(columnType), filterValue, negationFilter, agent);

    executeSql(true, false);
  }

  /**
   * The namLab parameter shadows the field; callers pass the layout captured before the statement
   * changed.
   */
  private void removeSqlColumn(String[][] namLab, int column) throws Exception {
    intSqlString = SqlUtilities.removeSqlColumn(intSqlString, namLab, column);
    changeColumnCount = true;
    executeSql(true, false);
  }

  /**
   * Updates the table with the ResultSet records.
   * 
   * @param firstSql true to execute the selection and rebuild the table, false
   *                 to load the next rows
   * @param async    true if it's asyncronous
   */
  private void executeSql(boolean firstSql, boolean async) {
    try {

      // The wait cursor is set on the active shell, if any, and put back in the finally block.
      if (intTable.getDisplay().getActiveShell() != null)
        intTable.getDisplay().getActiveShell().setCursor(intTable.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

      if (firstSql) {
        loadResultSet();
        loadTable();
      }

      // Loads at most 64 more shown rows past rowsRead; records rejected by the view filter are
      // not counted, so more than 64 records may be read.
      int i = rowsRead + 64;
      while (rowsRead < i && intResSet.next()) {
        // The optional view filter decides row by row on the client which records are shown.
        if (getFilter() == null || getFilter() != null && getFilter().checkRow(intResSet)) {
          // The width follows the table's current column count.
          String[] values = new String[intTable.getColumnCount()];
          for (int j = 0; j < values.length; j++) {
            try {
              String v = null;

              // A formatter applies only when the value is a Number; other values use getString.
              if (formatters[j] != null && intResSet.getObject(j + 1) instanceof Number) {
                v = formatters[j].format(intResSet.getObject(j + 1));
              } else
                v = intResSet.getString(j + 1);

              // The value is cut at the first carriage return, or if none at the first line feed,
              // or if none at the first tab: "ab\ncd" shows as "ab", and "a\tb\rc" shows as
              // "a\tb".
              int x = v.indexOf("\r");

              if (x == -1)
                x = v.indexOf("\n");

              if (x == -1)
                x = v.indexOf("\t");

              if (x != -1)
                v = v.substring(0, x);

              values[j] = v;

              if (values[j] == null)
                values[j] = "";
            } catch (Exception e) {
              // Any failure on one cell, including a null value reaching indexOf, leaves that cell
              // empty without stopping the row.
              values[j] = "";
            }
          }

          TableItem tr = new TableItem(intTable, SWT.NONE);
          tr.setText(values);

          // Stripes alternate by rowsRead, which counts only shown rows, so rows dropped by the
          // filter do not break the pattern.
          if (rowsRead % 2 == 0)
            tr.setBackground(even);
          else
            tr.setBackground(odd);

          rowsRead++;
        }
      }

      // Columns are packed once, after the first page is loaded, so their widths fit the data.
      if (changeColumnCount) {
        changeColumnCount = false;

        for (TableColumn t : intTable.getColumns())
          t.pack();

      }
    } catch (Exception e) {
      // Errors from the timer path are printed rather than shown in a dialog.
      if (!async)
        showErrMsgBox(e);
      else
        e.printStackTrace();

    } finally {

      if (intTable.getDisplay().getActiveShell() != null)
        intTable.getDisplay().getActiveShell().setCursor(intTable.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));

    }

  }

  /**
   * Builds the table view widget, using the client's scrollBar and the
   * page-down key as trigger to fill-up the rows using the ResultSet.
   * 
   * @param video the main window
   * @throws Exception if fails the table layout
   */
  private void buildTable(Composite video) throws Exception {

    // SWT.MULTI allows several selected rows, which handleEvent passes on together.
    int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
    intTable = new Table(video, style);
    intTable.setLinesVisible(true);
    intTable.setHeaderVisible(true);

    // The scrollbar trigger is added only for the CLIENT client type; page-down works for every
    // type.
    if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
      final ScrollBar sb = VideoBuilder.getVerticalBar(intTable);

      sb.addSelectionListener(new SelectionListener() {
        private int position = 0;

        public void widgetDefaultSelected(SelectionEvent ev) {
        }

        public void widgetSelected(SelectionEvent ev) {
          // More rows are loaded only when the thumb moves down from the last recorded position.
          if (activeSelect && sb.getSelection() > position) {
            executeSql(false, false);
          }
          position = sb.getSelection();
        }
      });

    }
    intTable.addKeyListener(new KeyListener() {
      public void keyPressed(KeyEvent key) {
        if (activeSelect && key.keyCode == SWT.PAGE_DOWN)
          executeSql(false, false);
      }

      public void keyReleased(KeyEvent key) {
      }
    });

    // This view handles both Selection and DefaultSelection through handleEvent.
    intTable.addListener(SWT.DefaultSelection, this);
    intTable.addListener(SWT.Selection, this);
  }

  /**
   * The timer is cancelled first so no refresh runs against a disposed table; the open ResultSet
   * is then closed through the agent, and any exception makes close report true.
   */
  public boolean close() {
    try {
      if (scheduler != null)
        scheduler.cancel();

      super.close();

      if (intTable != null && !intTable.isDisposed())
        intTable.dispose();

      if (agent == null || !activeSelect)
        return true;

      return agent.closeSelect(intResSet);
    } catch (Exception e) {
      return true;
    }

  }

  /**
   * Displays an SWT error messagebox.
   * 
   * @param exc the error to be displayed
   */
  private void showErrMsgBox(Exception exc) {

    // The dialog needs a live shell; once the table is disposed the error is only printed.
    if (intTable.isDisposed())
      exc.printStackTrace();
    else {

      IntViewErrorMessage iwem = new IntViewErrorMessage(intTable.getShell());
      iwem.open(exc);

    }

  }

  /**
   * Moving below the last loaded row loads the next page first: with 64 items and row 63 selected,
   * i becomes 64 and a page is fetched; if none arrives, i is clamped back to 63.
   */
  public void rowDown() {
    if (intTable == null)
      return;

    int k = intTable.getItemCount();
    if (k == 0)
      return;

    int i = intTable.getSelectionIndex();
    if (++i >= k) {
      executeSql(false, false);
      k = intTable.getItemCount();
    }

    if (i >= k)
      i = k - 1;

    intTable.select(i);
    Event evt = new Event();
    evt.type = SWT.Selection;
    // handleEvent is called directly because select() on an SWT table sends no Selection event to
    // listeners.
    handleEvent(evt);
  }

  public void rowUp() {
    if (intTable == null)
      return;

    int k = intTable.getItemCount();
    if (k == 0)
      return;

    int i = intTable.getSelectionIndex();
    // Clamps at the first row; with no selection (-1) the first row is selected.
    if (--i < 0)
      i = 0;

    intTable.select(i);
    Event evt = new Event();
    evt.type = SWT.Selection;
    handleEvent(evt);
  }

  public void handleEvent(Event event) {
    try {
      // Copies the right-trimmed text of every cell of every selected row; a cell that fails to
      // read becomes empty.
      TableItem[] sel = intTable.getSelection();

      if (sel == null || sel.length == 0)
        return;

      String[][] txt = new String[sel.length][];
      for (int i = 0; i < sel.length; i++) {
        txt[i] = new String[intTable.getColumnCount()];

        for (int j = 0; j < txt[i].length; j++) {
          try {
            txt[i][j] = SqlUtilities.rightTrim(sel[i].getText(j));
          } catch (Exception e) {
            txt[i][j] = "";
          }
        }
      }

      // Any event type other than Selection is reported as a default selection.
      if (event.type == SWT.Selection)
        fireSqlSelectionEvent(new SqlSelectionEvent(sel, txt, null));
      else
        fireSqlDefaultSelectionEvent(new SqlSelectionEvent(sel, txt, null));

    } catch (Exception e) {
      showErrMsgBox(e);
    }
  }

  public void setSqlToken(SqlToken[] sqlToken) throws SqlException {
    super.setSqlToken(sqlToken);

    // Only a single SQL_STANDALONE token is accepted; chkSqlString returns the constrained flag at
    // [0] and the selection flag at [1].
    if (sqlToken.length == 1 && sqlToken[0].getType() == SqlTokenType.SQL_STANDALONE) {
      intSql = sqlToken[0].getSql();
      intSqlParms = sqlToken[0].getSqlParms();
      intSqlParmsNames = sqlToken[0].getSqlParmsNames();
      boolean[] b = SqlUtilities.chkSqlString(intSql);
      sqlConstraints = b[0];
      sqlSelection = b[1];
    } else
      throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.viewtype"), null);
  }

  /**
   * Describes one user-added filter so it can be listed, removed and replayed; equality compares
   * all four fields, with the filter values compared element by element so a menu entry finds its
   * list entry.
   */
  class SqlFilter {

    private final String column;
    private final String[] filterValue;
    private final boolean negationFilter;
    private final String columnType;

    SqlFilter(String column, String[] filterValue, boolean negationFilter, String columnType) {
      super();
      this.column = column;
      this.filterValue = filterValue;
      this.negationFilter = negationFilter;
      this.columnType = columnType;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + Arrays.hashCode(filterValue);
      result = prime * result + Objects.hash(column, columnType, negationFilter);
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      SqlFilter other = (SqlFilter) obj;
      return Objects.equals(column, other.column) && Objects.equals(columnType, other.columnType)
          && Arrays.equals(filterValue, other.filterValue) && negationFilter == other.negationFilter;
    }

    @Override
    public String toString() {
      // Builds the menu label from the operator and the trimmed value, adding a marker text for
      // negated filters; filterValue needs at least two entries.
      return new StringBuilder(String.valueOf(filterValue[0])).append(" ").append(filterValue[1].trim()).append(negationFilter ? " filtro negativo" : "").toString();
    }
  }

}
