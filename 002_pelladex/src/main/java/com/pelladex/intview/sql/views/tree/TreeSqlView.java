/*
 * Shows a chain of SqlTokens as a lazily loaded SWT tree, where the token index equals the depth.
 * The first token fills the top level, either from a query read 64 rows at a time or from fixed
 * rows. Expanding an item at depth n runs token n+1 with the texts of the item and its ancestors
 * as parameters. A SQL_LEAF token adds no items; it hands a standalone query to the view manager.
 * Selections become SqlSelectionEvents carrying the selected column texts and the path of
 * first-column texts.
 */
package com.pelladex.intview.sql.views.tree;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IntViewClientType;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.SqlException;
import com.pelladex.intview.sql.AbstractSqlFilter;
import com.pelladex.intview.sql.SqlAgent;
import com.pelladex.intview.sql.SqlUtilities;
import com.pelladex.intview.sql.views.AbstractSqlView;
import com.pelladex.intview.sql.views.ISqlViewManager;
import com.pelladex.intview.sql.views.SqlToken;
import com.pelladex.intview.sql.views.SqlTokenType;
import com.pelladex.intview.video.IntViewEnvironment;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class TreeSqlView extends AbstractSqlView implements Listener
{
	//Private variables
	private Color even = null;
	private Color odd = null;
	/**
	 * True while the top-level result set is open; scroll and PageDown paging fetch only while it
	 * is set, and close() closes the select only when it is true.
	 */
	private boolean activeSelect;
	
	private Tree intTree = null;
	/**
	 * Top-level result set, kept open between calls so each paging call can read its next block.
	 */
	private ResultSet intResSet = null;
	/**
	 * Column table for the tree: entry 0 is an empty header for the item text column, followed by
	 * the name/label pairs of every SQL_LEAF token in order.
	 */
	private String[][] namLab = null;
	
	//Constructor
	public TreeSqlView(SqlAgent agent, ISqlViewManager viewManager, AbstractSqlFilter filter) {
		super(agent, viewManager, filter);
		this.namLab = null;
		this.activeSelect = false;
		this.even = null;
		this.odd = null;
	}

	
	//Public methods
	@Override
	public Composite startSql(Composite video) throws IntViewException {
		Composite c = null;
		try {
			c = videoSql(video);
		} catch (IntViewException iviexc) {
			throw iviexc;
		} catch (Exception exc) {
			throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.load"), exc);
		}
		return c;
	}

	
	//Private methods
	private Composite videoSql(Composite video) throws Exception {
		if (even==null) {
			even = video.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		}
		if (odd==null) {
			odd = video.getDisplay().getSystemColor(SWT.COLOR_YELLOW);
		}
		// The tree is built once and reused unless disposed, so its listeners are added only once.
		if (this.intTree==null || this.intTree.isDisposed()) {
			buildTree(video);
		}
		loadLabNam();
		// First run at depth 0 with no parameters; items go directly under the tree.
		executeSql(true, 0, null, this.intTree);
		return this.intTree;
	}
	private void loadLabNam() throws Exception {
		this.namLab = new String[1][2];
		int i = 1;
		this.namLab[0][0] = "";
		this.namLab[0][1] = "";
		// Example: leaf tokens with 2 and 3 columns give 1 + 2 + 3 = 6 entries, so six tree
		// columns.
		for (SqlToken t : sqlToken) {
			if (t.getType() == SqlTokenType.SQL_LEAF) {
				String[][] temp = t.getColNameLab();
				this.namLab = Arrays.copyOf(this.namLab, this.namLab.length + temp.length);
				for (String[] s : temp) {
					this.namLab[i] = new String[2];
					this.namLab[i][0] = s[0];
					this.namLab[i][1] = s[1];
					i++;
				}
			}
		}		
	}
	private ResultSet loadResultSet(String sql, int level) throws Exception {
		// Opening a new top-level query first closes the previous one; child-level result sets are
		// not tracked here and are closed by executeSql.
		if (this.activeSelect && level == 0) {
			this.activeSelect = false;
			this.agent.closeSelect(this.intResSet);
		}
		ResultSet rs = this.agent.executeSelect(sql, false);
		if (level == 0) this.activeSelect = true;
		return rs;
	}
	private void loadTree() throws Exception {
		// Clears every item and disposes every column before recreating one 150-pixel column per
		// namLab entry, titled with its label.
		this.intTree.removeAll();
		for (TreeColumn t : this.intTree.getColumns()) t.dispose();
		for (String[] s : this.namLab) {
			String lab = s[1];
			TreeColumn t = new TreeColumn(this.intTree, SWT.NONE);
			t.setText(lab);
			t.setWidth(150);
		}		
	}
	private void executeSql(boolean firstSql, int level, String[] parms, Widget father) {
		try {
			// The wait cursor is set only when the display has an active shell, and the finally
			// block restores the arrow cursor under the same check.
			if (this.intTree.getDisplay().getActiveShell() != null) {
				this.intTree.getDisplay().getActiveShell().setCursor(this.intTree.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
			}
			String[][] values = null;
			SqlToken t = sqlToken[level];
			switch (t.getType()) {
				case SQL_BRANCH:
					ResultSet rs = null;
					// Only a fresh top-level run opens the query and rebuilds the columns; a
					// paging call at depth 0 reuses intResSet to read its next block.
					if (firstSql && level == 0) {
						this.intResSet = loadResultSet(SqlUtilities.fixNewLine(SqlUtilities.setParameters(t.getSql(), parms)), level);
						loadTree();
					}
					if (level == 0) {
						rs = this.intResSet;
					} else {
						// Deeper levels open their own query with the ancestor texts as
						// parameters, read it fully and close it right after.
						rs = loadResultSet(SqlUtilities.fixNewLine(SqlUtilities.setParameters(t.getSql(), parms)), level);
					}
					values = getSqlValues(rs, level, null);
					if (values != null) {
						loadBranch(father, values, level);
					}
					if (level != 0 && this.agent != null) {
						this.agent.closeSelect(rs);
					}
				break;
				case FIXED_BRANCH:
					// Fixed rows are loaded only on a first run, so paging calls at a fixed depth
					// add nothing.
					if (firstSql) {
						values = t.getFixedVals();
						if (values != null) {
							if (level == 0) {
								loadTree();
							}
							loadBranch(father, values, level);
						}
					}
				break;
				case SQL_LEAF:
					if (level == 0) throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.tree0"), null);
					// The leaf query is not shown in this tree; it is wrapped as a standalone
					// token with the parameters already substituted and passed to the view
					// manager.
					SqlToken st = new SqlToken(SqlTokenType.SQL_STANDALONE, null, null, SqlUtilities.fixNewLine(SqlUtilities.setParameters(t.getSql(), parms)), null, null);
					this.viewManager.buildView(new SqlToken[] {st});
				break;
				default:
					throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.viewtype"), null);
			}
		} catch (Exception exc) {
			// Every failure, bad token types included, is shown in an error dialog rather than
			// thrown into the event loop.
			showErrMsgBox(exc);
		} finally {
			if (this.intTree.getDisplay().getActiveShell() != null) {
				this.intTree.getDisplay().getActiveShell().setCursor(this.intTree.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
			}
		}
	}
	private void loadBranch(Widget father, String[][] values, int level) throws Exception {
		for (String[] s : values) {
			TreeItem tr = null;
			if (father instanceof Tree) {
				tr = new TreeItem((Tree)father, SWT.NONE);
			} else {
				tr = new TreeItem((TreeItem)father, SWT.NONE);
			}
			// Only the first value of each row becomes item text; the level stored as data marks a
			// real item, unlike the data-less placeholder.
			tr.setText(s[0]);
			tr.setData(level);
			// Placeholder child so the item can be expanded and loaded lazily
			new TreeItem(tr, SWT.NONE);
		}
	}
	private String[][] getSqlValues(ResultSet resSet, int level, AbstractSqlFilter innerFilter) throws Exception {
		Vector<String[]> tmp = new Vector<String[]>();
		int i = 0;
		int cols = resSet.getMetaData().getColumnCount();
		// On the first level rows are fetched in blocks of 64
		while ((level != 0 || i < 64) && resSet.next()) {
			// Rows rejected by the filter do not count toward the 64-row block.
			if (innerFilter != null) {
				if (!innerFilter.checkRow(resSet)) {
					continue;
				}
			}
			i++;
			String[] t = new String[cols];
			tmp.add(t);
			for (int j = 0; j < t.length; j++) {
				try {
					t[j] = resSet.getString(j+1);
					// Each value is cut at its first carriage return if it has one, else at its
					// first newline, else at its first tab, so "ab\tc" becomes "ab". A null value
					// makes indexOf throw, and the catch stores an empty string.
					int x = t[j].indexOf("\r");
					if (x==-1) {
						x = t[j].indexOf("\n");
					}
					if (x==-1) {
						x = t[j].indexOf("\t");
					}
					if (x!=-1) {
						t[j] = t[j].substring(0, x);
					}
					if (t[j] == null) {
						t[j] = "";
					}
				} catch (Exception exc) {
					t[j] = "";
				}
			}
		}
		
		//Passa Vector in bidimensionale
		String[][] c = new String[tmp.size()][cols];
		for (int j = 0; j < c.length; j++) {
			String[] c1  = tmp.get(j);
			for (int x = 0; x < c[j].length; x++) {
				c[j][x] = c1[x];
			}
		}
		
		//Ritorno
		return c;
	}
	private void buildTree(Composite video) throws Exception {
		int style = SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER;
		this.intTree = new Tree(video, style);
		this.intTree.setLinesVisible(true);
		this.intTree.setHeaderVisible(true);	
		// Scroll-driven paging is wired only for the CLIENT client type; the PageDown key paging
		// below applies to every type.
		if (IntViewEnvironment.CLIENT_TYPE == IntViewClientType.CLIENT) {
			ScrollBar sb = VideoBuilder.getVerticalBar(this.intTree);
			sb.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent ev) {
				}
				@Override
				public void widgetSelected(SelectionEvent ev) {
					// Scrolling to the end, a page down or an arrow down reads the next block of
					// 64 top-level rows while the query is still open.
					if (activeSelect && (ev.detail == SWT.END || ev.detail == SWT.PAGE_DOWN || ev.detail == SWT.ARROW_DOWN)) {
						executeSql(false, 0, null, intTree);
					}
				}
			});
		}
		this.intTree.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent key) {
				if (activeSelect && key.keyCode == SWT.PAGE_DOWN) {
					executeSql(false, 0, null, intTree);
				}
			}
			@Override
			public void keyReleased(KeyEvent key) {
			}			
		});
		// Plain and default selection both go to handleEvent, which tells them apart by event
		// type.
		this.intTree.addListener(SWT.DefaultSelection, this);
		this.intTree.addListener(SWT.Selection, this);
		this.intTree.addListener(SWT.Expand, new Listener() {
			@Override
			public void handleEvent(Event event) {
				loadBranch((TreeItem)event.item);
			}
		});
	}
	private void loadBranch(final TreeItem item) {
		TreeItem[] tis = item.getItems();
		// Loads only once: a placeholder is a single child with no data, and any other set of
		// children means the item was already loaded or never had a placeholder.
		if (tis.length != 1 || tis[0].getData() != null) {
			return;
		}
		tis[0].dispose();
		int lev = (int) item.getData();
		// parms[k] holds the depth-k ancestor's text; for a depth-1 item "B" under top item "A",
		// parms is ["A","B"] and token 2 runs.
		String[] parms = new String[lev+1];
		int i = lev;
		TreeItem tif = item;
		do {
			parms[i] = tif.getText(0);
			tif = tif.getParentItem();
		} while (--i >= 0 && tif != null);
		executeSql(true, lev+1, parms, item);
	}
	@Override
	public boolean close() {
		try {
			super.close();
			if (this.intTree != null && !this.intTree.isDisposed()) {
				this.intTree.dispose();
			}
			// With no open top-level select there is nothing to close, so true is returned;
			// otherwise the agent's close result is returned. Any exception also yields true.
			if (this.agent == null || !this.activeSelect) {
				return true;
			} else {
				return this.agent.closeSelect(this.intResSet);
			}
		} catch (Exception exc) {
			return true;
		}
	}
	private void showErrMsgBox(Exception exc) {
		IntViewErrorMessage iwem = new IntViewErrorMessage(this.intTree.getShell());
		iwem.open(exc);
	}
	@Override
	public void rowDown() {
		moveRow(false);
	}
	@Override
	public void rowUp() {
		moveRow(true);
	}
	private void moveRow(boolean backward) {
		if (this.intTree==null) {
			return;
		}
		// id is the top-level item count; moves stay within one sibling list and never step into
		// or out of children.
		int id = this.intTree.getItemCount();
		if (id == 0) {
			return;
		}
		TreeItem[] tis = this.intTree.getSelection();
		TreeItem ti = tis.length > 0 ? tis[0] : null;
		TreeItem newTi = null;
		boolean retrv = false;
		if (ti!=null) {
			if (ti.getParentItem()==null) {
				// Example: moving down from the last of 64 top-level items finds no next item, so
				// the next block is fetched and item 64, the first new one, is selected. If no new
				// rows arrive, the selection stays put.
				for (int j = 0; j < 2; j++) {
					retrv = false;
					for (int i = 0; i < id; i++) {
						int k = backward ? id-1-i : i;
						if (retrv) {
							newTi = this.intTree.getItem(k);
							break;
						} else {
							if (this.intTree.getItem(k)==ti) {
								retrv = true;
							}
						}
					}
					if (newTi!=null) {
						break;
					}
					if (!backward) {
						executeSql(false, 0, null, this.intTree);
						if (this.intTree.getItemCount()==id) {
							break;
						} else {
							newTi = this.intTree.getItem(id);
							id = this.intTree.getItemCount();
							break;
						}
					}
				}
			} else {
				int id1 = ti.getParentItem().getItemCount();
				for (int i = 0; i < id1; i++) {
					int k = backward ? id1-1-i : i;
					if (retrv) {
						newTi = ti.getParentItem().getItem(k);
						break;
					} else {
						if (ti.getParentItem().getItem(k)==ti) {
							retrv = true;
						}
					}
				}
			}
		} else {
			// With no selection, the first top-level item is chosen.
			newTi = this.intTree.getItem(0);
		}
		if (newTi==null) {
			newTi = ti;
		}
		if (newTi==null) {
			return;
		}
		this.intTree.select(newTi);
		// A synthetic Selection event sends the usual SqlSelectionEvent, since a programmatic
		// select does not notify listeners.
		Event evt = new Event();
		evt.type = SWT.Selection;
		this.handleEvent(evt);
	}
	@Override
	public void handleEvent(Event event) {
		try {
			TreeItem[] tis = this.intTree.getSelection();
			int j = this.intTree.getColumnCount();
			for (TreeItem ti : tis) {
				// txt holds the right-trimmed texts of columns 1 onward, leaving out column 0, the
				// item text.
				String[][] txt = new String[1][j-1];
				int x = 0;
				for (int i = 1; i < j; i++) {
					if (x < txt[0].length) {
						try {
							txt[0][x] = SqlUtilities.rightTrim(ti.getText(i));
						} catch (Exception exc) {
							txt[0][x] = "";
						}
						x++;
					}
				}
				TreeItem f = ti;
				Vector<String> tmp = new Vector<>();
				// roots runs from the top-level text down to this item; an empty text is dropped
				// only when its item has no children.
				do {
					String s = f.getText(0);
					if (!s.isEmpty() || f.getItemCount() > 0) tmp.insertElementAt(s, 0);
				} while ((f = f.getParentItem()) != null);
				String[] roots = new String[tmp.size()];
				roots = tmp.toArray(roots);
				if (event.type == SWT.Selection) {
					fireSqlSelectionEvent(new SqlSelectionEvent(tis, txt, roots));
				} else {
					fireSqlDefaultSelectionEvent(new SqlSelectionEvent(tis, txt, roots));
				}
			}
		} catch (Exception exc) {
			showErrMsgBox(exc);
		}
	}
	@Override
	public void setSqlToken(SqlToken[] sqlToken) throws SqlException {
		super.setSqlToken(sqlToken);
		// Standalone tokens are rejected at any depth, and every token that is not FIXED_BRANCH
		// must pass the second flag of chkSqlString.
		for (SqlToken t : sqlToken) {
			if (t.getType() == SqlTokenType.SQL_STANDALONE) {
				throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.viewtype"), null);
			}
			if (t.getType() != SqlTokenType.FIXED_BRANCH) {
				boolean[] b = SqlUtilities.chkSqlString(t.getSql());
				if (!b[1]) {
					throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.tree1"), null);
				}
			}
		}
	}
}
