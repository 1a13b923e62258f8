/*
 * Runs one standalone SQL statement, either showing its result in an SWT table or executing it as
 * an update and reporting the affected row count. setSqlToken must come first: it stores the base
 * statement and decides whether it is a query and whether columns are locked. startSql then builds
 * the table, opens a result set and fetches rows in batches of 64 as the user scrolls down or
 * presses Page Down. Header clicks and a right-click menu rewrite the working sql string and
 * reopen the select from the first row. Selected rows are copied into trimmed string matrices and
 * passed on as selection or default-selection events.
 */
package com.pelladex.intview.sql.views.table;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExportType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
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
import com.pelladex.intview.video.IntViewEnviroment;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.eclipse.swt.SWT;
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

public class TableSqlView extends AbstractSqlView implements Listener
{
	/**
	 * Working statement. It starts as baseSql with newlines normalised, and sorting, filtering and
	 * hiding columns rewrite it; export uses it as it stands.
	 */
	String sql = null;
	private Color evenRowColor = null;
	private Color oddRowColor = null;
	/**
	 * True while resultSet holds an open select. The scroll and Page Down handlers fetch only when
	 * it is set, and close only closes the select when it is set.
	 */
	boolean selectOpen = false;
	/**
	 * Counts rows added since the last open; rows rejected by the filter are not counted. It sets
	 * both the next batch limit and each row's colour.
	 */
	private int loadedRows = 0;
	/**
	 * Statement as received from the token; reload restores sql from it, dropping every rewrite.
	 */
	String baseSql = null;
	boolean columnsLocked = false;
	private boolean isQuery = false;
	Table table = null;
	private ResultSet resultSet = null;
	private Listener mouseDownListener = null;
	/**
	 * One entry per result column: index 0 is the name used for filters, 1 the header label, 2 the
	 * sort expression and 3 a type code that addFilter parses as an int.
	 */
	String[][] columnInfo = null;
	/**
	 * When set, the next rebuildColumns recreates the columns and the next loadRows packs their
	 * widths, then clears it.
	 */
	boolean columnsDirty = false;

	/**
	 * Sets nothing beyond defaults; the view has no statement until setSqlToken is called.
	 */
	public TableSqlView(SqlAgent agent, ISqlViewManager viewManager, AbstractSqlFilter filter) 
	{
		super(agent, viewManager, filter);
		
		baseSql = null;
		sql = null;
		columnInfo = null;
		selectOpen = false;
		columnsDirty = false;
		evenRowColor = null;
		oddRowColor = null;
		loadedRows = 0;
	}

	/**
	 * Returns the table for a query, or null after an update. An IntViewException passes through
	 * unchanged, and any other failure is wrapped in a SqlException; both leave without being
	 * declared.
	 */
	@Override
	public Composite startSql(Composite parent)
	{

		try
		{
			sql = SqlUtilities.fixNewLine(baseSql);

			if (isQuery)
			{
				return createTable(parent);
			}
			else
			{
				return runUpdate();
			}
		}
		catch (IntViewException e)
		{
			throw sneakyThrow(e);
		}
		catch (Exception e)
		{
			throw sneakyThrow(new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.load"), e));
		}
	}

	/**
	 * No widget is produced, so the caller gets null and the affected row count reaches listeners
	 * only through the update event's message.
	 */
	private Composite runUpdate() throws SqlException
	{
		int rows = this.agent.executeUpdate(sql);
		this.fireSqlUpdateEvent(new SqlUpdateEvent(this, String.format(Messages.getString("text.sql.rowmgr"), Integer.toString(rows))));
		return null;
	}

	/**
	 * The colours are fetched once and the table is reused unless it is null or disposed, so the
	 * scroll, key and selection listeners are attached only when it is first created.
	 */
	private Composite createTable(Composite parent)
	{
		// The new statement may return different columns, so the columns are recreated rather than
		// kept.
		columnsDirty = true;

		if (evenRowColor == null)
		{
			evenRowColor = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		}
		if (oddRowColor == null)
		{
			oddRowColor = parent.getDisplay().getSystemColor(SWT.COLOR_YELLOW);
		}

		if ((table == null) || (table.isDisposed()))
		{
			table = new Table(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) 
	        {
				ScrollBar bar = VideoBuilder.getVerticalBar(table);
	            bar.addSelectionListener(new SelectionListener() 
	            {
	            	private int lastPosition = 0;
	                public void widgetDefaultSelected(SelectionEvent se) {}
	                public void widgetSelected(SelectionEvent se) 
	                {
	                    // Fetches only on downward movement: going from position 10 to 12 loads a
	                    // batch, going back to 8 does not. lastPosition is updated on every event.
	                    if (selectOpen)
	                    {
	                    	if (bar.getSelection() > lastPosition) loadRows(false);
	                    }
	                    lastPosition = bar.getSelection();
	                }
	            });
	        }
	        table.addKeyListener(new KeyListener() 
	        {
	            public void keyPressed(KeyEvent e) 
	            {
	            	if (selectOpen)
	            	{
	            		if (e.keyCode == SWT.PAGE_DOWN) loadRows(false);
	            	}
	            }
	            public void keyReleased(KeyEvent e) {}
	        });	
	        // The view itself handles both plain selection and default selection, and handleEvent
	        // tells them apart by event type.
	        table.addListener(SWT.DefaultSelection, this);
	        table.addListener(SWT.Selection, this);
		}

		// Opens the select, rebuilds the columns and loads the first 64 rows before the popup
		// handler is attached.
		loadRows(true);

		// Removes the handler left by an earlier startSql so repeated runs do not stack popup
		// menus.
		if (mouseDownListener != null)
		{
			table.removeListener(SWT.MouseDown, mouseDownListener);
		}
		mouseDownListener = new Listener()
		{
			public void handleEvent(Event e)
			{
				try
				{
					// Only the right button, number 3, opens the menu.
					if (e.button != 3) return;

					Rectangle clientArea = table.getClientArea();

					if (!clientArea.contains(e.x, e.y)) return;

					// Finds the column under the pointer in the selected row, not in the clicked
					// row, by testing x against each cell's bounds. With no selection, or with the
					// pointer past the last column, it stays -1 and only the export and reset
					// items are offered.
					int column = -1;
					int selected = table.getSelectionIndex();
					String value = "";

					if (selected >= 0)
					{
						for (int i = 0; i < table.getColumnCount(); ++i)
						{
							Rectangle rect = table.getItem(selected).getBounds(i);
							if ((e.x >= rect.x) && (e.x <= rect.x + rect.width))
							{
								column = i;
								value = table.getItem(selected).getText(column);
								break;
							}
						}
					}
					final int fColumn = column;
					final String fValue = value;
					// The menu and both filter dialogs open at the control position given by
					// VideoBuilder, not at the pointer.
					int[] xy = VideoBuilder.getControlPosition(table);
					final int x = xy[0];
					final int y = xy[1];

					Menu menu = new Menu(table.getShell(), SWT.POP_UP);
					MenuItem exportExcel = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("text.sql.xlsexport"), null, 0);
					exportExcel.addListener(SWT.Selection, new Listener()
					{
						public void handleEvent(Event event)
						{
							try
							{
								// Exports the current sql, with its filters and sort, through a
								// fresh ExcelSqlView handed to the export manager.
								ExcelSqlView view = new ExcelSqlView(agent);
								SqlToken token = new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, sql);
								view.setSqlToken(token);

								viewManager.getExportManager().exportRequest(null, ExportType.DBEXCEL, new Object[] { view });
							}
							catch (Exception e)
							{
								showError(e);
							}
						}
					});

					final MenuItem delFilter = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("text.sql.filtersdel"), null, 0);
					delFilter.addListener(SWT.Selection, new Listener()
					{
						public void handleEvent(Event event)
						{
							try
							{
								// Resets sql to the base statement, dropping filters, sort order
								// and hidden columns together.
								reload();
							}
							catch (Exception e)
							{
								showError(e);
							}
						}
					});

					// Items that need a column appear only when the pointer is over a cell; the
					// hide item is also left out when columns are locked.
					if (fColumn != -1)
					{
						if (!columnsLocked)
						{
							MenuItem hideColumn = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("text.sql.colhide"), null, 0);
							hideColumn.addListener(SWT.Selection, new Listener()
							{
								public void handleEvent(Event event)
								{
									try
									{
										removeColumn(columnInfo, fColumn);
									}
									catch (Exception e)
									{
										showError(e);
									}
								}
							});
						}

						MenuItem addFilter = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("text.sql.newfilter"), null, 0);
						addFilter.addListener(SWT.Selection, new Listener()
						{
							public void handleEvent(Event event)
							{
								VideoSqlViewFilter filterDialog = new VideoSqlViewFilter(table.getShell());
								String[] filterInfo = filterDialog.open(x, y);
								try
								{
									// A null dialog result ends the action with sql unchanged.
									if (filterInfo == null) return;

									// The include and exclude items differ only in the exclusive
									// flag passed to addFilter, false here and true below.
									addFilter(columnInfo[fColumn][0], filterInfo, false, columnInfo[fColumn][3]);
								}
								catch (Exception e)
								{
									showError(e);
								}
							}
						});

						MenuItem exclFilter = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("text.sql.netfilterexcl"), null, 0);
						exclFilter.addListener(SWT.Selection, new Listener()
						{
							public void handleEvent(Event event)
							{
								VideoSqlViewFilter filterDialog = new VideoSqlViewFilter(table.getShell());
								String[] filterInfo = filterDialog.open(x, y);
								try
								{
									if (filterInfo == null) return;

									addFilter(columnInfo[fColumn][0], filterInfo, true, columnInfo[fColumn][3]);
								}
								catch (Exception e)
								{
									showError(e);
								}
							}
						});

						// The quick filters compare with "=" against the cell text as displayed,
						// which loadRows cut at the first line break or tab.
						MenuItem addQuickFilter = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("text.sql.newfilterval") + fValue, null, 0);
						addQuickFilter.addListener(SWT.Selection, new Listener()
						{
							public void handleEvent(Event event)
							{
								try
								{
									String[] filterData = new String[2];
									filterData[0] = "=";
									filterData[1] = fValue;
									addFilter(columnInfo[fColumn][0], filterData, false, columnInfo[fColumn][3]);
								}
								catch (Exception e)
								{
									showError(e);
								}
								return;
							}
						});

						MenuItem exclQuickFilter = VideoBuilder.buildMItem(menu, SWT.PUSH, Messages.getString("text.sql.netfilterexcl") + fValue, null, 0);

						exclQuickFilter.addListener(SWT.Selection, new Listener()
						{
							public void handleEvent(Event event)
							{
								try
								{
									String[] filterData = new String[2];
									filterData[0] = "=";
									filterData[1] = fValue;
									addFilter(columnInfo[fColumn][0], filterData, true, columnInfo[fColumn][3]);
								}
								catch (Exception e)
								{
									showError(e);
								}
								return;
							}
						});
					}

					menu.setLocation(x, y);
					menu.setVisible(true);
				}
				catch (Exception ex)
				{
					showError(ex);
				}
			}
		};
		table.addListener(SWT.MouseDown, mouseDownListener);

		return table;
	}

	/**
	 * Closes any earlier result set first, so at most one select is open at a time. selectOpen is
	 * cleared before the close, so if the close or the new select fails, the handlers stop
	 * fetching from the old set. columnInfo is then read from the new metadata.
	 */
	private void openSelect() throws SqlException, SQLException 
	{
		if (selectOpen)
		{
			selectOpen = false;
			agent.closeSelect(resultSet);
		}
		resultSet = agent.executeSelect(sql, false);
		loadedRows = 0;
		
		selectOpen = true;
		columnInfo = SqlUtilities.getColumnNameAndLabel(resultSet.getMetaData(), agent.isLegacy());
	}	  
	
	/**
	 * Always clears the rows and scrolls to the top. Columns are disposed and recreated only when
	 * columnsDirty is set, so a sort or filter keeps the existing columns and their widths.
	 */
	private void rebuildColumns() 
	{
		table.removeAll();
		table.getVerticalBar().setSelection(0);
		if (columnsDirty)
		{
			for (TableColumn col : table.getColumns()) 
			{
				col.dispose();
			}
			         
			for (int i = 0; i < columnInfo.length; ++i) 
			{
				final String columnLabel = columnInfo[i][1];
				final String sortExpr = columnInfo[i][2];
				TableColumn col = new TableColumn(table, SWT.NONE);
				col.setText(columnLabel);
				if (!columnsLocked)
				{
					col.addListener(SWT.Selection, new Listener() 
					{
						private int indexOfOrderBy;

						public void handleEvent(Event e) 
						{
							String sortDir = "";
							// Toggles direction by matching the sort expression. With "select a,b
							// from t order by b", clicking the column whose sortExpr is "b" finds
							// "b" after "order by" and picks desc, giving "select a,b from t
							// order by b desc". A second click finds "b desc", which does not
							// match, so the order goes back to ascending.
							indexOfOrderBy = sql.toLowerCase().indexOf("order by");
							if (indexOfOrderBy != -1) 
							{
								if (sql.substring(indexOfOrderBy + 8).trim().equals(sortExpr))
								{
									sortDir = " desc";
								}
							}
							indexOfOrderBy = sql.toLowerCase().indexOf("order by");
							if (indexOfOrderBy != -1) 
							{
								// Everything from the first "order by", found case-insensitively,
								// is dropped before the new clause is added.
								sql = sql.substring(0, indexOfOrderBy);
							}

							sql = sql + " order by " + sortExpr + sortDir;
							loadRows(true);
						}
					});
				}
			}
		}
	}
	
	private void reload()
	{	
		sql = SqlUtilities.fixNewLine(baseSql);
		columnsDirty = true;
		loadRows(true);
	}
	
	/**
	 * colType must parse as an int. A NumberFormatException propagates to the menu handler, which
	 * shows it in the error dialog.
	 */
	private void addFilter(String colName, String[] filterData, boolean exclusive, String colType)
	{
		sql = SqlUtilities.addSqlFilter(sql, colName, Integer.parseInt(colType), filterData, exclusive, agent);

		loadRows(true);
	}

	/**
	 * Marks the columns dirty because the rewritten statement returns one column fewer.
	 */
	private void removeColumn(String[][] columnInfo, int fColumn) 
	{
		sql = SqlUtilities.removeSqlColumn(sql, columnInfo, fColumn);
		columnsDirty = true;
		loadRows(true);
	}
	
	/**
	 * Shows a wait cursor on the active shell and restores the arrow in finally, even on error.
	 * With newOpen it reopens the select and clears the rows first.
	 */
	private void loadRows(boolean newOpen) 
	{
		try 
		{
			if (table.getDisplay().getActiveShell() != null)
			{
				table.getDisplay().getActiveShell().setCursor(table.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			}
			if (newOpen)
			{
				openSelect();
				rebuildColumns();
			}
			// Reads until 64 more rows pass the filter or the result set ends; for example, 128
			// loaded rows give a limit of 192.
			int rowLimit = loadedRows + 64;
			while ((loadedRows < rowLimit) && (resultSet.next())) 
			{
				if ((getFilter() == null) || (getFilter().checkRow(resultSet)))
				{
					String[] rowValues = new String[table.getColumnCount()];
					for (int colNbr = 0; colNbr < rowValues.length; ++colNbr) 
					{
						try
						{
							// Cuts the value at the first carriage return, or if there is none at
							// the first line feed, and only then at the first tab. For example,
							// "a\tb\nc" becomes "a\tb". A null value throws on indexOf, and the
							// catch turns it into empty text.
							String value = resultSet.getString(colNbr + 1);
							int terminatorPosition = value.indexOf("\r");
							if (terminatorPosition == -1)
							{
								terminatorPosition = value.indexOf("\n");
							}
							if (terminatorPosition == -1)
							{
								terminatorPosition = value.indexOf("\t");
							}
							if (terminatorPosition != -1)
							{
								value = value.substring(0, terminatorPosition);
							}
							rowValues[colNbr] = value;
							if (rowValues[colNbr] == null)
							{
								rowValues[colNbr] = "";
							}
						}
						catch (Exception e) 
						{
							rowValues[colNbr] = "";
						}
					}
					TableItem row = new TableItem(table, SWT.NONE);
					row.setText(rowValues);
					// The colour comes from the running count, so the alternation carries on
					// across batches.
					if (loadedRows % 2 == 0)
					{
						row.setBackground(evenRowColor);
					} 
					else 
					{
						row.setBackground(oddRowColor);
					}
					++loadedRows;
				}
			}
			// Widths are packed once, after the first batch that follows a column rebuild.
			if (columnsDirty)
			{
				columnsDirty = false;
				for (TableColumn col : table.getColumns())
				{
					col.pack();
				}
			}
		} 
		catch (Exception e) 
		{
			// Errors are shown in a dialog and are not rethrown, so scroll and menu handlers never
			// see them.
			showError(e);
		} 
		finally 
		{
			if (table.getDisplay().getActiveShell() != null)
			{
				table.getDisplay().getActiveShell().setCursor(table.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			}
		}
	}

	/**
	 * Builds the table with the same style and the same scroll, Page Down and selection listeners
	 * as the first-time block in createTable.
	 */
	private void initTable(Composite parent) 
	{
		table = new Table(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.MULTI);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) 
        {
        	final ScrollBar bar = VideoBuilder.getVerticalBar(table);
            bar.addSelectionListener(new SelectionListener() 
            {
            	private int lastPosition = 0;
                
                public void widgetDefaultSelected(SelectionEvent se) {}
                public void widgetSelected(SelectionEvent se) 
                {
                    if (selectOpen)
                    {
                    	if (bar.getSelection() > lastPosition) loadRows(false);
                    }
                    lastPosition = bar.getSelection();
                }
            });
        }
        table.addKeyListener(new KeyListener() 
        {
            public void keyPressed(KeyEvent e) 
            {
            	if (selectOpen)
            	{
            		if (e.keyCode == SWT.PAGE_DOWN) loadRows(false);
            	}
            }
            public void keyReleased(KeyEvent e) {}
        });
        table.addListener(SWT.DefaultSelection, this);
        table.addListener(SWT.Selection, this);
	}

	/**
	 * Disposes the table and closes an open select. Any exception is reported as a successful
	 * close.
	 */
	@Override
	public boolean close() 
	{
		try 
		{
			super.close();
			if (table != null && !table.isDisposed()) table.dispose();
			if (agent == null) return true;
			if (!this.selectOpen) return true;
			return agent.closeSelect(resultSet);
		} 
		catch (Exception e) 
		{
			return true;
		}
	}

	private void showError(Exception e) 
	{
		IntViewErrorMessage errorDialog = new IntViewErrorMessage(this.table.getShell());
		errorDialog.open(e);
	}

	/**
	 * Moves the selection down one row, fetching another batch when it passes the last loaded row.
	 * With 64 rows and row 63 selected, the next index is 64, a batch loads, and row 64 is
	 * selected; if nothing more arrives, it stays on row 63. With no selection the index goes from
	 * -1 to 0.
	 */
	@Override
	public void rowDown() 
	{
		if (table == null) return;
		
    	int count = table.getItemCount();

    	if (count == 0) return;

    	int selected = table.getSelectionIndex();
		++selected;
		if (selected >= count) 
		{ 
			loadRows(false);
			count = table.getItemCount();
		}
		if (selected >= count) selected = count - 1;
    	
    	table.select(selected);

    	Event event = new Event();
    	event.type = SWT.Selection;
    	// Listeners are notified through a built Selection event, because table.select does not
    	// raise one.
    	handleEvent(event);
	}

	@Override
	public void rowUp() 
	{
		if (table == null) return;
		
    	int count = table.getItemCount();

    	if (count == 0) return;

    	// With no selection the index goes from -1 to -2 and is clamped to 0, as is any move above
    	// the first row.
    	int selected = table.getSelectionIndex();
		--selected;
		if (selected < 0) selected = 0;
    	
    	table.select(selected);
    	Event event = new Event();
    	event.type = SWT.Selection;
    	handleEvent(event);
	}

	/**
	 * Copies every selected row into right-trimmed strings, one per table column, using empty text
	 * for any cell that fails. A Selection event is forwarded as a selection and any other type as
	 * a default selection.
	 */
	public void handleEvent(Event event) 
	{
		try 
		{
			TableItem[] selections = table.getSelection();
			if ((selections == null) || (selections.length == 0)) return;

			String[][] values = new String[selections.length][];
			for (int rowNbr = 0; rowNbr < selections.length; ++rowNbr) 
			{
				values[rowNbr] = new String[table.getColumnCount()];
				for (int colNbr = 0; colNbr < values[rowNbr].length; ++colNbr) 
				{
					try 
					{
						values[rowNbr][colNbr] = SqlUtilities.rightTrim(selections[rowNbr].getText(colNbr));
					} 
					catch (Exception e) 
					{
						values[rowNbr][colNbr] = "";
					}
				}
			}

			if (event.type == SWT.Selection) 
			{
				this.fireSqlSelectionEvent(new SqlSelectionEvent(selections, values, null));
			}
			else 
			{
				this.fireSqlDefaultSelectionEvent(new SqlSelectionEvent(selections, values, null));
			}
		} 
		catch (Exception e) 
		{
			showError(e);
		}
	}

	/**
	 * Accepts exactly one SQL_STANDALONE token and throws otherwise. chkSqlString's first flag
	 * locks the columns and its second marks the statement as a query.
	 */
	@Override
	public void setSqlToken(SqlToken[] sqlTokens) 
	{
		try
		{
			super.setSqlToken(sqlTokens);
			if ((sqlTokens.length != 1) ||
				(sqlTokens[0].getType() != SqlTokenType.SQL_STANDALONE)) 
			{
				throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.viewtype"), null);
			}
			baseSql = sqlTokens[0].getSql();
			
			boolean[] sqlInf = SqlUtilities.chkSqlString(baseSql);
			columnsLocked = sqlInf[0];
			isQuery = sqlInf[1];
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/* Rethrows any throwable, checked or not, without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked at run time, so the original throwable propagates as is. The
		// RuntimeException return type lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}

}
