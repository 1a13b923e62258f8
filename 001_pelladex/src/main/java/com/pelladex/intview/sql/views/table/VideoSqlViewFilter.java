/*
 * Modal popup that asks for a SQL comparison operator and a filter value, and returns both to the
 * caller as a two-element array. open builds the shell and its controls, moves the shell to fit on
 * the screen, then runs its own event loop until the shell is disposed. applyFilter, called on
 * Enter, stores the operator symbol and the text, then disposes the shell. Escape closes the shell
 * and leaves the result null. SqlOperatorCode maps each description shown in the combo back to its
 * SQL symbol.
 */
package com.pelladex.intview.sql.views.table;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.VideoException;

import lombok.SneakyThrows;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Shows a SQL filter dialog
 *
 */
public class VideoSqlViewFilter extends Dialog implements SelectionListener {

    // Shell
    Shell shell = null;

    // Results
    private String[] result = null;

    // Controls
    private Text            filterText = null;
    /**
     * Its items are the SqlOperatorCode descriptions, and applyFilter maps the selected text back
     * to an operator.
     */
    private Combo           operatorCombo = null;

    public VideoSqlViewFilter(Shell parent) {
        super(parent);
        this.result     = null;
    }

    /**
     * Open
     *
     * @param pX
     *            x position
     * @param pY
     *            y position
     * @return SQL operator and filter text, or null if the dialog was closed without a selection
     */
    public String[] open(final int pX, final int pY) {
        int x = pX;
        int y = pY;

        final Shell parent = getParent();

        // Create the shel
        this.shell = new Shell(getParent(), VideoBuilder.getToolStyle() | SWT.APPLICATION_MODAL);
        this.createControls();
        // Pack the shell
        this.shell.pack();

        // Bounds checking
        final Rectangle displayBounds = VideoBuilder.getClientArea(shell.getDisplay());
        // Shifts the dialog left so its right edge lands on the display edge. For example, with a
        // display width of 1920 and a 300-wide shell at x=1800, x moves back by 180 to 1620.
        if (x + this.shell.getSize().x > displayBounds.width) {
            x -= x + this.shell.getSize().x - displayBounds.width;
        }
        // Applies the same correction vertically, so the bottom edge stays on screen.
        if (y + this.shell.getSize().y > displayBounds.height) {
            y -= (y + this.shell.getSize().y) - displayBounds.height;
        }
        this.shell.setLocation(x, y);

        // Open the dialog
        this.shell.open();

        // Message Loop for this dialog
        final Display display = parent.getDisplay();
        // This nested loop blocks the caller until the shell is disposed, whether by applyFilter,
        // by Escape in FilterKeyListener, or by closing the window.
        while (!this.shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        // Set the main window active again
        if (!getParent().isDisposed()) {
            getParent().setActive();
        }

        // Return the selection
        return this.result;
    }

    /**
     * Create controls
     */
    private void createControls() {

        final FilterKeyListener listener = new FilterKeyListener(this);


        // Three columns put the label, the operator combo and the text field on one row.
        this.shell.setLayout(new GridLayout(3, false));

        final Label srcLbl = new Label(this.shell, SWT.NONE);
        srcLbl.setText(Messages.getString("text.sql.filter")); //$NON-NLS-1$

        this.operatorCombo = new Combo(this.shell, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
        this.operatorCombo.setItems(getOperatorItems());
        // Index 0 is the first enum constant, so the equality operator is preselected.
        this.operatorCombo.select(0);

        // Text control for the filter
        this.filterText = new Text(this.shell, SWT.BORDER);
        // Focus goes to the text field so the user can type and press Enter at once.
        this.filterText.setFocus();

        final GridData filterLayout = new GridData();
        filterLayout.widthHint = 200;
        this.filterText.setLayoutData(filterLayout);
        this.filterText.addListener(SWT.KeyDown, listener);
        this.operatorCombo.addListener(SWT.KeyDown, listener);
    }

    /**
     * Builds the combo labels in enum declaration order, so an item's index matches its constant's
     * ordinal.
     */
    private static String[] getOperatorItems() {
        String[] opItems = null;
        opItems = new String[SqlOperatorCode.values().length];
        for (int index = 0; index < opItems.length; index++) {
            opItems[index] = SqlOperatorCode.values()[index].getOperatorDescription();
        }
        return opItems;
    }

    @Override
    @SneakyThrows
    protected void finalize() {
        // Disposes the shell if it is still alive when the dialog object is collected.
        if (!this.shell.isDisposed()) {
            this.shell.dispose();
        }
        super.finalize();
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent ev) {
    }

    /* (non-Javadoc)
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(final SelectionEvent pEvent) {
        // A selection on any control registered with this listener submits the dialog, just like
        // Enter.
        applyFilter();
    }

    /**
     * Stores the operator symbol and the filter text in result, then disposes the shell so that
     * open returns them. An empty text field is passed through as an empty string.
     */
    final void applyFilter() {

        try {
            // OK button -> return selection
            this.result = new String[2];
            // The combo text is mapped back to its enum constant by description, so this relies on
            // each description being unique.
            this.result[0] = SqlOperatorCode.getSqlOperatorCodeByDesc(this.operatorCombo.getText()).getSqlOperator();

            if (this.result[0] == null) {
                throw new VideoException(ExceptionType.ERROR, Messages.getString("error.sql.opcode"), null);
            }
            this.result[1] = this.filterText.getText();

            if (this.shell.isDisposed()) {
                return;
            }
            this.shell.dispose();
        } catch (Exception e) {
            // Any exception raised while building the result is shown in an error dialog over this
            // shell. The shell is not disposed, so the user can change the choice and try again.
            showError(e);
        }

    }

    private void showError(Exception pEx) {
        final IntViewErrorMessage errMessage = new IntViewErrorMessage(shell);
        errMessage.open(pEx);
    }


    public enum SqlOperatorCode {

        /**
         * Each description is fetched through Messages once, when the enum class is initialized.
         */
        EQUAL("=", Messages.getString("text.sql.equal")),
        NOT_EQUAL("<>", Messages.getString("text.sql.noteq")),
        GREATHER(">", Messages.getString("text.sql.gt")),
        LESSER("<", Messages.getString("text.sql.lt")),
        GREATHER_EQUAL(">=", Messages.getString("text.sql.ge")),
        LESSER_EQUAL("<=", Messages.getString("text.sql.le")),
        LIKE("like", Messages.getString("text.sql.contain"));


        private String sqlOperator = null;
        private String operatorDescription = null;

        SqlOperatorCode(final String pSqlOperator, final String pOperatorDescription) {
            this.sqlOperator = pSqlOperator;
            this.operatorDescription = pOperatorDescription;
        }

        /**
         * @return the sqlOperator
         */
        public final String getSqlOperator() {
            return sqlOperator;
        }
        /**
         * @return the operatorDescription
         */
        public final String getOperatorDescription() {
            return operatorDescription;
        }

        /**
         * Looks up an operator code by its description.
         *
         * @param pOpeartorCode
         * @return the matching code, or null if none matches
         */
        public static SqlOperatorCode getSqlOperatorCodeByDesc(final String pOpeartorCode) {
            // Scans the constants in declaration order, and the first one whose description equals
            // the argument wins. A null argument matches nothing.
            for(SqlOperatorCode code : SqlOperatorCode.values()) {
                if (code.getOperatorDescription().equals(pOpeartorCode)) {
                    return code;
                }
            }
            return null;
        }
    }

}
