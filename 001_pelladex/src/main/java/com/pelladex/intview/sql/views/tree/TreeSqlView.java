/*
 * Shows a hierarchy of query results in an SWT tree, where each depth of the tree is described by
 * the entry of the inherited sqlToken array at that index. startSql builds the widget and its
 * listeners, derives column headers from the leaf tokens, and loads level 0. Expanding a node runs
 * the next level's query with the path of ancestor texts as parameters, while a leaf level opens a
 * standalone view through the view manager instead. The level-0 result set stays open, so paging
 * keys and scrolling can append further batches of up to 64 rows; deeper levels read every row and
 * close at once. Real selections and those made by rowUp or rowDown become SqlSelectionEvents
 * carrying column texts and the node's path.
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
import com.pelladex.intview.video.IntViewEnviroment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Vector;

import lombok.SneakyThrows;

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

/**
 * An SQL tree view.
 *
 */
public class TreeSqlView extends AbstractSqlView implements Listener {

    /**
     * Colours are resolved lazily from the parent's display in startSql (white and yellow) and
     * kept across restarts.
     */
    private Color backgroundColor = null;
    private Color foregroundColor = null;

    /**
     * True while the level-0 result set is open and may still yield rows; it gates the paging
     * listeners and tells close whether that result set must be released.
     */
    boolean resultOpen = false;

    /**
     * Recreated by startSql only when null or disposed, so listeners are attached once per widget.
     */
    Tree tree = null;

    /**
     * Held open between paging calls; deeper levels use local result sets that loadToken closes
     * itself.
     */
    private ResultSet resultSet = null;

    /**
     * Header rows as {name, label} pairs: row 0 is an empty pair for the first column, which holds
     * node texts, followed by the pairs of every SQL_LEAF token in array order.
     */
    private String[][] columnLabels = null;

    /**
     * Constructs an <code>TreeSqlView</code> object.
     *
     * @param sqlAgent     The SqlAgent object.
     * @param viewManager  The ISqlViewManager object.
     * @param sqlFilter    The AbstractSqlFilter object.
     */
    public TreeSqlView(SqlAgent sqlAgent, ISqlViewManager viewManager,
            AbstractSqlFilter sqlFilter) {
        super(sqlAgent, viewManager, sqlFilter);
        // Headers, result state and colours start empty; startSql fills them.
        columnLabels = null;
        resultOpen = false;
        backgroundColor = null;
        foregroundColor = null;
    }

    /**
     * Starts the SQL tree view.
     *
     * @param parent  The Composite in which to start the SQL tree view.
     */
    @Override
    @SneakyThrows
    public Composite startSql(Composite parent) {

        // Failures other than IntViewException are wrapped in a SqlException with the load error
        // message; @SneakyThrows lets the checked exception leave without a throws clause.
        try {
            if (backgroundColor == null) {
                backgroundColor = parent.getDisplay().getSystemColor(
                        SWT.COLOR_WHITE);
            }
            if (foregroundColor == null) {
                foregroundColor = parent.getDisplay().getSystemColor(
                        SWT.COLOR_YELLOW);
            }
            // A live tree is reused, so calling startSql again only rebuilds the headers and
            // reloads level 0.
            if (tree == null || tree.isDisposed()) {
                tree = new Tree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
                        | SWT.BORDER | SWT.FULL_SELECTION);
                tree.setLinesVisible(true);
                tree.setHeaderVisible(true);
                // Scrollbar paging is only wired for the CLIENT client type; the key listener
                // below is wired for every type.
                if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
                    ScrollBar scrollBar = VideoBuilder.getVerticalBar(tree);
                    scrollBar.addSelectionListener(new SelectionListener() {
                        @Override
                        public void widgetDefaultSelected(SelectionEvent e) {
                        }

                        @Override
                        public void widgetSelected(SelectionEvent e) {
                            // Scrolling to the end, a page down or an arrow down while the level-0
                            // result is open fetches the next batch.
                            if (resultOpen && (e.detail == SWT.END
                                            || e.detail == SWT.PAGE_DOWN
                                            || e.detail == SWT.ARROW_DOWN)) {
                                // With init false at level 0, loadToken neither re-runs the query
                                // nor rebuilds columns; it just reads more rows from the held
                                // result set and appends them to the root.
                                loadToken(false, 0, null, tree);
                            }
                        }
                    });
                }
                tree.addKeyListener(new KeyListener() {
                    @Override
                    public void keyPressed(KeyEvent event) {
                        if (resultOpen && event.keyCode == SWT.PAGE_DOWN) {
                            loadToken(false, 0, null, tree);
                        }
                    }

                    @Override
                    public void keyReleased(KeyEvent event) {
                    }
                });
                // Both selection kinds reach this object's handleEvent, which tells them apart by
                // event.type.
                tree.addListener(SWT.DefaultSelection, this);
                tree.addListener(SWT.Selection, this);
                // Expansion replaces the placeholder child that addItems gives every node.
                tree.addListener(SWT.Expand, new Listener() {
                    @Override
                    public void handleEvent(Event event) {
                        expandItem((TreeItem) event.item);
                    }
                });
            }
            // Must precede loadToken, because the initial level-0 load calls rebuildColumns, which
            // reads columnLabels.
            buildColumnLabels();
            loadToken(true, 0, null, tree);
            return tree;
        } catch (Exception e) {
            if (e instanceof IntViewException)
                throw e;
            throw new SqlException(ExceptionType.ERROR, Messages.getString("error.sql.load"), e);
        }
    }

    /*
     * Creates the tree if needed and loads the first level.
     */
    private Composite initTree(Composite parent) {

        if (backgroundColor == null) {
            backgroundColor = parent.getDisplay().getSystemColor(
                    SWT.COLOR_WHITE);
        }
        if (foregroundColor == null) {
            foregroundColor = parent.getDisplay().getSystemColor(
                    SWT.COLOR_YELLOW);
        }
        // Builds and wires the tree exactly as startSql does, but without the SqlException
        // wrapping of failures.
        if (tree == null || tree.isDisposed()) {
            tree = new Tree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
                    | SWT.BORDER | SWT.FULL_SELECTION);
            tree.setLinesVisible(true);
            tree.setHeaderVisible(true);
            if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
                ScrollBar scrollBar = VideoBuilder.getVerticalBar(tree);
                scrollBar.addSelectionListener(new SelectionListener() {
                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        if (resultOpen && (e.detail == SWT.END
                                        || e.detail == SWT.PAGE_DOWN
                                        || e.detail == SWT.ARROW_DOWN)) {
                            loadToken(false, 0, null, tree);
                        }
                    }
                });
            }
            tree.addKeyListener(new KeyListener() {
                @Override
                public void keyPressed(KeyEvent event) {
                    if (resultOpen && event.keyCode == SWT.PAGE_DOWN) {
                        loadToken(false, 0, null, tree);
                    }
                }

                @Override
                public void keyReleased(KeyEvent event) {
                }
            });
            tree.addListener(SWT.DefaultSelection, this);
            tree.addListener(SWT.Selection, this);
            tree.addListener(SWT.Expand, new Listener() {
                @Override
                public void handleEvent(Event event) {
                    expandItem((TreeItem) event.item);
                }
            });
        }
        buildColumnLabels();
        loadToken(true, 0, null, tree);
        return tree;
    }

    /*
     * Builds the column labels.
     */
    private void buildColumnLabels() {

        // Starts with the empty first-column pair; for example leaf tokens with 2 and 3 pairs grow
        // the array to 1 + 2 + 3 = 6 rows, one copyOf per leaf token.
        columnLabels = new String[1][2];
        // Next free row, just after the empty first-column slot.
        int iRows = 1;
        columnLabels[0][0] = "";
        columnLabels[0][1] = "";
        for (SqlToken sqlToken : this.sqlToken) {
            // Branch tokens add no columns.
            if (sqlToken.getType() == SqlTokenType.SQL_LEAF) {
                String[][] colNameLab = sqlToken.getColNameLab();
                columnLabels = Arrays.copyOf(columnLabels, columnLabels.length
                                + colNameLab.length);
                for (int kRows = 0; kRows < colNameLab.length; kRows++) {
                    columnLabels[iRows] = new String[2];
                    columnLabels[iRows][0] = colNameLab[kRows][0];
                    columnLabels[iRows][1] = colNameLab[kRows][1];
                    iRows++;
                }
            }
        }
    }

    /*
     * Closes the previous recordset and executes a query on the database connection.
     */
    private ResultSet executeQuery(String sql, int level) throws SqlException {

        // CLOSE ANY PREVIOUS RECORD SET AND EXECUTE SQL FOR SELECT (AND RETURN RESULT SET)
        if (resultOpen && level == 0) {
            // Only a level-0 query replaces the held result set, so the flag is cleared and the
            // old set closed first; deeper result sets are closed by loadToken after reading.
            resultOpen = false;
            agent.closeSelect(resultSet);
        }
        ResultSet rs = agent.executeSelect(sql, false);
        // Only a level-0 result stays open for paging.
        if (level == 0) {
            resultOpen = true;
        }
        return rs;
    }

    /*
     * Rebuilds the columns.
     */
    private void rebuildColumns() {

        // Items go too, since their cells would no longer match the new columns.
        tree.removeAll();
        for (TreeColumn treeColumn : tree.getColumns()) {
            treeColumn.dispose();
        }
        // One column per label pair, captioned with the label (index 1) at a fixed width of 150.
        for (int i = 0; i < columnLabels.length; i++) {
            String colHead = columnLabels[i][1];
            TreeColumn treeColumn = new TreeColumn(tree, SWT.NONE);
            treeColumn.setText(colHead);
            treeColumn.setWidth(150);
        }
    }

    /*
     * Loads the token for the points in the tree.
     */
    final void loadToken(boolean init, int level, String[] parent, Widget widget) {

        try {

            // The wait cursor is set only when an active shell exists; the finally block restores
            // the arrow the same way.
            if (tree.getDisplay().getActiveShell() != null) {
                tree.getDisplay().getActiveShell().setCursor(
                        tree.getDisplay().getSystemCursor(
                        SWT.CURSOR_WAIT));
            }
            // The token at index level describes the items created at that depth, so level 0 fills
            // the root and level n + 1 fills the children of a node at level n.
            SqlToken token = sqlToken[level];
            switch (token.getType()) {
                case SQL_BRANCH:
                    // Only the initial level-0 load runs the query and resets the columns; paging
                    // calls fall through to read more from the held result set.
                    if (init && level == 0) {
                        // The parent path fills the query's parameters; at level 0 it is null.
                        String Sql = SqlUtilities.fixNewLine(
                                SqlUtilities.setParameters(token.getSql(), parent));
                        resultSet = executeQuery(Sql, level);
                        rebuildColumns();
                    }
                    ResultSet rs = resultSet;
                    if (level != 0) {
                        String Sql = SqlUtilities.fixNewLine(
                                SqlUtilities.setParameters(token.getSql(), parent));
                        rs = executeQuery(Sql, level);
                    }
                    String[][] rows;
                    // At level 0 readRows returns at most 64 rows per call, leaving the rest for
                    // later paging calls.
                    if ((rows = readRows(rs, level, null)) != null) {
                        addItems(widget, rows, level);
                    }
                    // A deeper result set is fully read, so it is closed at once; level 0 stays
                    // open.
                    if (level != 0 && agent != null) {
                        agent.closeSelect(rs);
                    }
                    break;
                case FIXED_BRANCH:
                    // Fixed values are only added on an initial load, so paging a fixed level 0
                    // adds nothing.
                    if (init && (rows = token.getFixedVals()) != null) {
                        if (level == 0) {
                            rebuildColumns();
                        }
                        addItems(widget, rows, level);
                    }
                    break;
                case SQL_LEAF:
                    // A leaf cannot form the root; expanding a node whose child level is a leaf
                    // opens a standalone view of the substituted SQL instead of adding children.
                    if (level == 0) {
                        throw new SqlException(ExceptionType.ERROR,
                                Messages.getString("error.sql.tree0"), null);
                    } else {
                        SqlToken newToken = new SqlToken(
                                SqlTokenType.SQL_STANDALONE, null, null,
                                SqlUtilities.fixNewLine(
                                    SqlUtilities.setParameters(token.getSql(), parent)));
                        viewManager.buildView(new SqlToken[]{newToken});
                    }
                    break;
                default:
                    throw new SqlException(ExceptionType.ERROR,
                            Messages.getString("error.sql.viewtype"), null);
            }
        } catch (Exception e) {
            // Errors are shown in a dialog rather than thrown, so listener callbacks never see
            // them.
            showError(e);
        } finally {
            if (tree.getDisplay().getActiveShell() != null) {
                tree.getDisplay().getActiveShell().setCursor(
                        tree.getDisplay().getSystemCursor(
                        SWT.CURSOR_ARROW));
            }
        }
    }

    /*
     * Adds the items.
     */
    private static void addItems(Widget widget, String[][] rows, int level) {

        // Only the first column of each row becomes the node text; the level stored as data tells
        // expandItem the node's depth, and the empty child makes the node expandable until first
        // expanded.
        for (String[] row : rows) {
            TreeItem tempItem;
            if (widget instanceof Tree) {
                tempItem = new TreeItem((Tree) widget, SWT.NONE);
            } else {
                tempItem = new TreeItem((TreeItem) widget, SWT.NONE);
            }
            tempItem.setText(row[0]);
            tempItem.setData(level);
            new TreeItem(tempItem, SWT.NONE);
        }
    }

    /*
     * Reads the rows.
     */
    private static String[][] readRows(ResultSet rs, int level,
            AbstractSqlFilter filter) throws SQLException {

        Vector rowVec = new Vector();
        // LOAD RECORDS INTO ARRAY
        int rowCount = 0;
        int colCount = rs.getMetaData().getColumnCount();
        // The count is tested before rs.next(), so at the cap no row is consumed and lost; 150
        // rows arrive as 64, 64, then 22.
        while ((level != 0 || rowCount < 64) && rs.next()) {
            rowCount++;
            String[] row = new String[colCount];
            rowVec.add(row);
            for (int col = 0; col < row.length; col++) {
                try {
                    row[col] = rs.getString(col + 1);
                    int pos;
                    // Cells are cut at the first carriage return, else the first newline, else the
                    // first tab, so "abc\r\ndef" shows as "abc".
                    if ((pos = row[col].indexOf("\r")) == -1) {
                        pos = row[col].indexOf("\n");
                    }
                    if (pos == -1) {
                        pos = row[col].indexOf("\t");
                    }
                    if (pos != -1) {
                        row[col] = row[col].substring(0, pos);
                    }
                    if (row[col] == null) {
                        row[col] = "";
                    }
                } catch (Exception e) {
                    // Any failure reading or cutting a cell leaves it as an empty string.
                    row[col] = "";
                }
            }
        }
        // COPY VECTOR DATA INTO STRING ARRAY
        String[][] rows = new String[rowVec.size()][colCount];
        // An empty result yields a zero-length array.
        for (int row = 0; row < rows.length; row++) {
            String[] tempStrings;
            tempStrings = (String[]) rowVec.get(row);
            for (int col = 0; col < rows[row].length; col++) {
                rows[row][col] = tempStrings[col];
            }
        }
        return rows;
    }

    /*
     * Creates the tree.
     */
    private void createTree(Composite parent) {

        // Builds and wires a new tree like startSql, but sets no colours, headers or rows.
        tree = new Tree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
                | SWT.BORDER | SWT.FULL_SELECTION);
        tree.setLinesVisible(true);
        tree.setHeaderVisible(true);
        if (IntViewEnviroment.CLIENT_TYPE == IntViewClientType.CLIENT) {
            ScrollBar scrollBar = VideoBuilder.getVerticalBar(tree);
            scrollBar.addSelectionListener(new SelectionListener() {
                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    if (resultOpen && (e.detail == SWT.END
                                    || e.detail == SWT.PAGE_DOWN
                                    || e.detail == SWT.ARROW_DOWN)) {
                        loadToken(false, 0, null, tree);
                    }
                }
            });
        }
        tree.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent event) {
                if (resultOpen && event.keyCode == SWT.PAGE_DOWN) {
                    loadToken(false, 0, null, tree);
                }
            }

            @Override
            public void keyReleased(KeyEvent event) {
            }
        });
        tree.addListener(SWT.DefaultSelection, this);
        tree.addListener(SWT.Selection, this);
        tree.addListener(SWT.Expand, new Listener() {
            @Override
            public void handleEvent(Event event) {
                expandItem((TreeItem) event.item);
            }
        });
    }

    /*
     * Expands the item.
     */
    private void expandItem(final TreeItem treeItem) {

        TreeItem[] subItems;
        // The placeholder child carries no data; it is disposed here and replaced by the loaded
        // children.
        if ((subItems = treeItem.getItems()).length != 1
                && subItems[0].getData() != null) {
            return;
        }
        subItems[0].dispose();

        // Level as stored by addItems.
        int level = ((Integer) treeItem.getData()).intValue();
        // Path from the root ancestor to this node: expanding "B" (level 1) under "A" gives parent
        // = {"A", "B"}.
        String[] parent = new String[level + 1];
        TreeItem tempItem = treeItem;
        for (int i = level; i >= 0 && tempItem != null; i--) {
            parent[i] = tempItem.getText(0);
            tempItem = tempItem.getParentItem();
        }
        // Loads the next level beneath this item with init true.
        loadToken(true, level + 1, parent, treeItem);
    }

    /**
     * Closes the SQL tree view.
     */
    @Override
    public boolean close() {

        try {
            // The view is closed and the widget disposed before the level-0 result set is
            // released; the close result is returned, and any exception yields true.
            super.close();
            if (tree != null) {
                if (!tree.isDisposed()) {
                    tree.dispose();
                }
            }
            if (agent == null || !resultOpen) {
                return true;
            } else {
                return agent.closeSelect(resultSet);
            }
        } catch (Exception e) {
            return true;
        }
    }

    /*
     * Shows error.
     */
    private void showError(Exception e) {

        // The dialog is parented on the tree's shell, so the tree must exist.
        IntViewErrorMessage msg = new IntViewErrorMessage(tree.getShell());
        msg.open(e);
    }

    /**
     * Moves the selection down.
     */
    @Override
    public void rowDown() {

        moveSelection(false);
    }

    /**
     * Moves the selection up.
     */
    @Override
    public void rowUp() {

        moveSelection(true);
    }

    /*
     * Moves the selection.
     */
    private void moveSelection(boolean backwards) {

        if (tree == null) {
            return;
        }
        TreeItem item = null;
        TreeItem[] items;
        int itemCount;
        // An empty tree leaves the selection unchanged.
        if ((itemCount = tree.getItemCount()) == 0) {
            return;
        }
        if ((items = tree.getSelection()).length > 0) {
            item = items[0];
        }
        TreeItem nextItem = null;
        boolean found = false;
        if (item != null) {
            // A top-level item is found by scanning the roots (in reverse when moving up) and
            // taking the item after it; when the last item is selected and moving down, one batch
            // is paged in and the scan retried once, stopping if no rows arrived. With 64 rows and
            // row 64 selected, the second pass selects row 65.
            if (item.getParentItem() == null) {
                loop:
                for (int loop = 0; loop < 2; loop++) {
                    found = false;
                    for (int i = 0; i < itemCount; i++) {
                        int index = backwards ? itemCount - 1 - i : i;
                        if (found) {
                            nextItem = tree.getItem(index);
                            break loop;
                        } else {
                            if (tree.getItem(index) == item) {
                                found = true;
                            }
                        }
                    }
                    if (nextItem != null) {
                        break;
                    }
                    if (!backwards) {
                        loadToken(false, 0, null, tree);
                        if (tree.getItemCount() == itemCount) {
                            break;
                        }
                        itemCount = tree.getItemCount();
                    }
                }
            } else {
                // A child moves only among its siblings; it never crosses to another parent and
                // never pages in rows.
                int childCount = item.getParentItem().getItemCount();
                for (int k = 0; k < childCount; k++) {
                    int index = backwards ? childCount - 1 - k : k;
                    if (found) {
                        nextItem = item.getParentItem().getItem(index);
                        break;
                    } else {
                        if (item.getParentItem().getItem(index) == item) {
                            found = true;
                        }
                    }
                }
            }
        } else {
            // With no selection, the first root item is chosen.
            nextItem = tree.getItem(0);
        }
        // Without a neighbour the current item stays selected and the event still fires.
        if (nextItem != null) {
            item = nextItem;
        }
        if (item == null) {
            return;
        }
        tree.select(item);
        // A synthetic Selection event lets listeners receive the same SqlSelectionEvent a user
        // click would produce.
        Event event = new Event();
        event.type = SWT.Selection;
        handleEvent(event);
    }

    /**
     * Executes the handle Event method for the view.
     *
     * @param event The Event object
     */
    @Override
    public void handleEvent(Event event) {

        try {
            TreeItem treeItems[] = tree.getSelection();
            // Holds the column count; column 0 is the node text, so the values come from columns 1
            // onward.
            int visibleRows = tree.getColumnCount();
            for (TreeItem tempItem : treeItems) {
                String rowVals[][] = new String[1][visibleRows - 1];
                int row = 0;
                for (int col = 1; col < visibleRows; col++) {
                    if (row < rowVals[0].length) {
                        try {
                            // Values are right-trimmed; an unreadable cell becomes an empty
                            // string.
                            rowVals[0][row] = SqlUtilities.rightTrim(tempItem.getText(col));
                        } catch (Exception e) {
                            rowVals[0][row] = "";
                        }
                        row++;
                    }
                }
                // Walks up to the root, prepending texts so idTree runs root-first; an empty text
                // is skipped unless the item has children.
                TreeItem parentItem = tempItem;
                Vector idTreeVec = new Vector();
                do {
                    String itemTxt = parentItem.getText(0);
                    if (!itemTxt.isEmpty() || parentItem.getItemCount() > 0) {
                        idTreeVec.insertElementAt(itemTxt, 0);
                    }
                } while ((parentItem = parentItem.getParentItem()) != null);

                String[] idTree = (String[]) idTreeVec.toArray(
                        new String[idTreeVec.size()]);
                // Selection fires the selection event; any other type, such as DefaultSelection,
                // fires the default-selection event.
                if (event.type == SWT.Selection) {
                    fireSqlSelectionEvent(new SqlSelectionEvent(treeItems,
                            rowVals, idTree));
                } else {
                    fireSqlDefaultSelectionEvent(new SqlSelectionEvent(treeItems,
                            rowVals, idTree));
                }
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Sets the SQL token.
     *
     * @param token  The SqlToken array
     * @throws IntViewException
     */
    @Override
    @SneakyThrows
    public void setSqlToken(SqlToken[] token) {

        // The inherited tokens are set first, then each is checked: standalone tokens are
        // rejected, and non-fixed tokens whose SQL fails the second flag of chkSqlString raise the
        // tree error.
        super.setSqlToken(token);
        for (SqlToken sqlToken : token) {
            if (sqlToken.getType() == SqlTokenType.SQL_STANDALONE) {
                throw new SqlException(ExceptionType.ERROR,
                        Messages.getString("error.sql.viewtype"), null);
            }
            if (sqlToken.getType() != SqlTokenType.FIXED_BRANCH) {
                boolean[] sqlInfo = SqlUtilities.chkSqlString(sqlToken.getSql());
                if (!sqlInfo[1]) {
                    throw new SqlException(ExceptionType.ERROR,
                            Messages.getString("error.sql.tree1"), null);
                }
            }
        }
    }
}
