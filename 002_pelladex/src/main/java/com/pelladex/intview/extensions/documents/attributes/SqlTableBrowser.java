/*
 * Shows a modal dialog that lists the tables reported by the SQL agent as a checkable tree, with
 * each table's fields as child rows. The user checks one table and one field, and double-clicks
 * fields to mark them as additional fields; pressing OK writes these choices into the given
 * DocsAttribute. The open method builds the UI through loadUI, which calls loadTables, and blocks
 * in an event loop until the shell is disposed. Field rows are loaded lazily by loadFields when a
 * table is expanded, except for the preselected table, which is loaded at once. Every listener
 * reads and writes the shared tree1 and docAttr fields.
 */
package com.pelladex.intview.extensions.documents.attributes;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.sql.SqlAgent;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;

public class SqlTableBrowser extends Dialog {
    
    /**
     * Supplies the table and field listings; each ResultSet obtained from it is passed back to
     * closeSelect once read.
     */
    private SqlAgent agent = null;
    /**
     * Serves both as the source of the preselection and as the target written on OK; when null,
     * nothing is preselected.
     */
    private DocsAttribute docAttr = null;
    private Shell shell = null;
    private Tree tree1 = null;
    /**
     * Stays false unless OK is pressed, so Cancel or closing the window makes open return false.
     */
    private boolean returnCode = false;
    
    public SqlTableBrowser(Shell shlParent, SqlAgent agent) {
        super(shlParent);
        this.agent = agent;
    }
    
    /**
     * @param docAttr 初始化时反显所选表格和字段的属性
     */
    public boolean open(DocsAttribute docAttr) throws Exception {
        // Must be stored before loadUI, because loadTables and loadFields read it to decide what
        // to preselect.
        this.docAttr = docAttr; 
        
        // 设置标题名称
        setText(Messages.getString("text.extensions.documents.tablejoinmgr"));

        Shell parent = getParent();
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
        shell.setText(getText());
        shell.setImage(parent.getImage());
        loadUI();
        shell.pack();
        shell.open();
        
        Display display = parent.getDisplay();
        // Nested event loop: open does not return until OK, Cancel or the window's close button
        // disposes the shell, so returnCode is read only after the user's choice.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
        // 返回结果
        return returnCode;
    }
    
    /** 载入UI界面 */
    private void loadUI() {
        try {
            // Two columns: the tree spans both, so the OK and Cancel buttons sit side by side in
            // the row below it.
            GridLayout layout = new GridLayout(2, false);
            shell.setLayout(layout);
            
            // 创建表格名称列表
            this.tree1 = new Tree(shell, SWT.BORDER | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL);
            tree1.setHeaderVisible(true);
            TreeColumn col = new TreeColumn(tree1, SWT.LEFT);
            col.setText(Messages.getString("text.extensions.documents.tablename"));
            col.setWidth(300);
            col = new TreeColumn(tree1, SWT.CENTER);
            col.setText(Messages.getString("text.extensions.documents.additionalfld"));
            col.setWidth(100);

            GridData gd = new GridData();
            gd.heightHint = 450;
            gd.grabExcessHorizontalSpace = true;
            gd.horizontalSpan = 2;
            tree1.setLayoutData(gd);
            
            // 载入表格目录
            loadTables();
            
            // 增加双击和勾选事件
            tree1.addSelectionListener(new SelectionListener() {

                // A double-click or Enter on a field row flips column 1: text equal to "no"
                // becomes "yes", and any other text becomes "no". Table rows are ignored.
                public void widgetDefaultSelected(SelectionEvent event) {
                    TreeItem item = (TreeItem) event.item;
                    if (item.getParentItem() != null) {
                        if (item.getText(1).equals(Messages
                                .getString("default.no")))
                            item.setText(1, Messages.getString("default.yes"));
                        else
                            item.setText(1, Messages.getString("default.no"));
                    }
                }

                public void widgetSelected(SelectionEvent event) {
                    // Only checkbox clicks set detail to CHECK; plain row selection returns here.
                    if (event.detail != SWT.CHECK)
                        return;

                    TreeItem item = (TreeItem) event.item;
                    TreeItem father = item.getParentItem();

                    // 子节点的选择, 输入域字段限制选择唯一即可
                    if (father != null) {
                        for (TreeItem sibling : father.getItems()) {
                            if (sibling == item) // 不选择自己
                                continue;

                            if (sibling.getChecked())
                                sibling.setChecked(false);
                        }
                        return;
                    }

                    // 作为父节点的表名, 那么全部都不选择即可
                    for (TreeItem sibling : tree1.getItems()) {
                        if (sibling == item) // 不选择自己
                            continue;

                        if (sibling.getChecked())
                            sibling.setChecked(false);
                    }
                }
            });

            // 增加节点的展开事件
            tree1.addListener(SWT.Expand, new Listener() {
                public void handleEvent(Event event) {
                    TreeItem item = (TreeItem) event.item;
                    int c = item.getItemCount();
                    // Only a table with exactly one child that has no data is treated as not yet
                    // loaded; that child is disposed and the real field rows are loaded in its
                    // place.
                    if (c == 0 || c > 1
                            || (c == 1 && item.getItem(0).getData() != null))
                        return;
                    item.getItem(0).dispose();
                    loadFields(item);
                }
            });
            
            // 确定按钮
            Button bOk = new Button(shell, SWT.PUSH);
            bOk.setText(Messages.getString("default.confirm"));
            gd = new GridData();
            gd.widthHint = 100;
            bOk.setLayoutData(gd);
            bOk.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    // 保存所有的选择项目
                    for (TreeItem t : tree1.getItems()) {
                        if (!t.getChecked())
                            continue;

                        // 设置表格名称
                        docAttr.setAttributeSqlTable(t.getText(0));
                        
                        Vector<String> v = new Vector<String>();
                        // 设置字段列表
                        for (TreeItem subItem : t.getItems()) {
                            // Every checked field is written in tree order, so if several are
                            // checked, the last one wins.
                            if(subItem.getChecked()) // 显示字段
                                docAttr.setAttributeSqlFiled(subItem.getText(0));
                            
                            if(subItem.getText(1).equals(Messages.getString("default.yes"))) // 其它增加字段
                                v.add(subItem.getText(0));
                        }
                        
                        // With none marked the extra fields are cleared, those of another table
                        // included.
                        if(v.size() > 0) {
                            // Copies the marked names in tree order, e.g. fields a(yes), b(no),
                            // c(yes) give {"a","c"}.
                            String str[] = new String[v.size()];
                            for(int i=0; i< str.length; i++)
                                str[i] = v.elementAt(i);
                            docAttr.setAttributeSqlAddFields(str);
                        } else
                            docAttr.setAttributeSqlAddFields(null);
                        break;
                    }
                    // Set before dispose, so the event loop in open sees true once the shell is
                    // gone.
                    returnCode = true;
                    if (!shell.isDisposed())
                        shell.dispose();
                }
            });
            
            // 取消按钮
            Button bCancel = new Button(shell, SWT.PUSH);
            bCancel.setText(Messages.getString("default.cancel"));
            gd = new GridData();
            gd.widthHint = 100;
            bCancel.setLayoutData(gd);
            bCancel.addListener(SWT.Selection, new Listener() {
                public void handleEvent(Event event) {
                    if (!shell.isDisposed())
                        shell.dispose();
                }
            });
        } catch (Exception e) {
            this.showErrMsgBox(e);
        }
    }
    
    /** 读取表格名称列表 */
    private void loadTables() throws Exception {
        // Column 3 of each row is used as the table name.
        ResultSet rs = agent.getTables("intviewdb");
        
        // 加载表格到列表中
        while (rs.next()) {
            TreeItem ti = new TreeItem(tree1, SWT.NONE);
            String n = rs.getString(3);
            ti.setText(new String[] { n, "" });            
            // A table that is not the preselected one gets one empty child, which gives it an
            // expand arrow for lazy loading; the preselected table is checked and its fields are
            // loaded here.
            if (docAttr == null || docAttr.getAttributeSqlTable() == null 
                    || !docAttr.getAttributeSqlTable().equals(n)) {
                // 增加子节点
                new TreeItem(ti, SWT.NONE);
                continue;
            }
            ti.setChecked(true);
            loadFields(ti);
        }
        // 关闭访问集
        agent.closeSelect(rs);
    }
    
    /** 加载表格字段列表 */
    private void loadFields(TreeItem item) {
        try {
            String tab = item.getText(0);
            ResultSet rs = agent.getTableFields("intviewdb", tab);

            // 当前已经选择了的字段
            String fld = null;
            String[] oth = null;
            // Saved selections apply only when docAttr names this same table.
            if (docAttr != null && docAttr.getAttributeSqlTable() != null
                    && docAttr.getAttributeSqlTable().equals(tab)) {
                fld = docAttr.getAttributeSqlField();
                oth = docAttr.getAttributeSqlAddFields();
                // binarySearch needs ascending order: {"b","a"} becomes {"a","b"}, and searching
                // "b" then returns 1, which is >= 0, so that row is marked yes.
                if(oth != null)
                    Arrays.sort(oth);
            }

            while (rs.next()) {
                TreeItem ti = new TreeItem(item, SWT.NONE);
                // 这里获取的是字段名称
                String v = rs.getString(4);
                String sn = Messages.getString("default.no");
                
                // 比较已选择的字段
                if (fld != null && v.equals(fld))
                    ti.setChecked(true);
                
                // 查找附加字段
                if(oth != null && Arrays.binarySearch(oth, v) >= 0)
                    sn = Messages.getString("default.yes");
                
                ti.setText(new String[] { rs.getString(4), sn });
            }
            // 关闭查询集
            agent.closeSelect(rs);
        } catch (Exception e) {
            // The error is shown instead of thrown, so the expand listener and loadTables carry
            // on, keeping any rows already added.
            showErrMsgBox(e);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Disposes the shell if it is still open when the dialog object is finalized.
        if (!shell.isDisposed())
            shell.dispose();

        super.finalize();
    }
    
    /** 显示错误信息 */
    private void showErrMsgBox(Exception exerr) {
        // Parented to the dialog shell, so the error box appears over the dialog.
        IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
        ivm.open(exerr);
    }
}
