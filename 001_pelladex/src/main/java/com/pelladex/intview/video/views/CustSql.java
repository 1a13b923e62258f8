/*
 * Shows an AbstractSqlView's content in a modal, resizable shell placed at given screen
 * coordinates, and returns the first cell of the row the user default-selects. open creates the
 * shell, lets the view register this object as its selection listener and build its composite,
 * then blocks in a nested event loop. A default-selected row, an executed update or a bare F1
 * disposes the shell, which ends the loop; when the view builds no composite, the shell is
 * disposed before it is ever opened.
 */
package com.pelladex.intview.video.views;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.events.SqlSelectionEvent;
import com.pelladex.intview.events.SqlUpdateEvent;
import com.pelladex.intview.listeners.SqlSelectionListener;
import com.pelladex.intview.sql.views.AbstractSqlView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class CustSql extends Dialog implements SqlSelectionListener, Listener
{
    Shell shell = null;
    /**
     * Result of open; set only by rowDefaultSelected.
     */
    private String selectedValue = null;
    private AbstractSqlView sqlView = null;
    private boolean hasComposite = false;
    /**
     * When true, updateExecuted closes without showing the update message; the one-argument
     * constructor passes true.
     */
    private boolean quiet = false;
    /**
     * Window title; left unset unless the four-argument constructor is used.
     */
    private String title = null;

    public CustSql(Shell parent)
    {
        this(parent, true);
    }

    public CustSql(Shell parent, boolean quiet)
    {
        super(parent);
        this.quiet = quiet;
        selectedValue = null;
    }

    /**
     * Form of the chart actions: the title is shown on the window. The dashboard mode is the
     * view manager's (DftViewManager), so it is not kept here.
     */
    public CustSql(Shell parent, boolean quiet, boolean dashboardMode, String title)
    {
        this(parent, quiet);
        this.title = title;
    }

    public String open(AbstractSqlView sqlView, int x, int y)
    {
        this.sqlView = sqlView;

        shell = new Shell(getParent(), SWT.APPLICATION_MODAL | SWT.TITLE | VideoBuilder.getToolStyle() | SWT.RESIZE);
        if (title != null)
        {
            shell.setText(title);
        }

        // The key filter is display-wide, so it is removed whenever the shell is disposed,
        // whatever closed it.
        shell.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                shell.getDisplay().removeFilter(SWT.KeyDown, CustSql.this);
            }
        });
        initSqlView();

        if (hasComposite)
        {
            // A display filter sees F1 whichever child has focus; handleEvent then checks that
            // this shell is the active one.
            shell.getDisplay().addFilter(SWT.KeyDown, this);
        }
        else
        {
            // No content to show: the shell is disposed without opening, and selectedValue is
            // returned as it stands.
            closeDialog();

            return selectedValue;
        }

        shell.pack();

        Rectangle shellArea = shell.getBounds();
        Rectangle clientArea = VideoBuilder.getClientArea(shell.getDisplay());

        // Shrinks the packed size so the shell ends at the client area's right and bottom edges.
        // Example: width 500 at x 900 on a 1280-wide area becomes 380.
        if (shellArea.width + x > clientArea.width)
        {
            shellArea.width = clientArea.width - x;
        }

        if (shellArea.height + y > clientArea.height)
        {
            shellArea.height = clientArea.height - y;
        }

        // The requested position is kept as given; only the size is clipped.
        shellArea.x = x;
        shellArea.y = y;
        shell.setBounds(shellArea);

        shell.open();

        Shell parent = getParent();
        Display display = parent.getDisplay();

        // Blocks until closeDialog runs or the user disposes the shell.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
            {
                display.sleep();
            }
        }
        return selectedValue;
    }

    /**
     * Registers the listener before startSql so events from the new view reach this dialog;
     * hasComposite records whether a composite came back, which then fills the shell. An exception
     * is shown in an error dialog parented to the shell and leaves hasComposite unchanged.
     */
    private void initSqlView()
    {
        shell.setLayout(new GridLayout(1, false));

        try
        {
            sqlView.addSqlSelectionListener(this);
            Composite aggrivView = sqlView.startSql(shell);

            if (aggrivView != null)
            {
                hasComposite = true;

                GridData gd_dialogTable = new GridData(GridData.FILL_BOTH);
                aggrivView.setLayoutData(gd_dialogTable);
            }
            else
            {
                hasComposite = false;
            }
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        if (!shell.isDisposed())
        {
            shell.dispose();
        }
        super.finalize();
    }

    /**
     * Disposing the shell is what ends the wait loop in open; a call on an already disposed shell
     * returns at once.
     */
    private void closeDialog()
    {
        try
        {
            if (shell.isDisposed())
            {
                return;
            }
            shell.dispose();
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    private void showError(Exception e)
    {
        IntViewErrorMessage ivm = new IntViewErrorMessage(shell);
        ivm.open(e);
    }

    @Override
    public void rowDefaultSelected(SqlSelectionEvent event)
    {
        // Only the first column of the first row is kept; a null or empty array leaves
        // selectedValue unchanged, but the dialog still closes.
        String[][] v = event.getValues();

        if (v != null && v.length > 0 && v[0].length > 0)
        {
            selectedValue = v[0][0];
        }
        closeDialog();
    }

    @Override
    public void rowSelected(SqlSelectionEvent event)
    {}

    @Override
    public void updateExecuted(SqlUpdateEvent event)
    {
        // aggiornamento lanciato nella finestra
        if (!quiet)
        {
            // The view's message is shown in a blocking box before closing; selectedValue is left
            // as it was.
            MessageBox msb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);

            msb.setMessage(event.getMessage());
            msb.setText(Messages.getString("text.video.updatesql"));

            msb.open();
        }

        closeDialog();
    }

    @Override
    public void handleEvent(Event event)
    {
        try
        {
            // F1 pressed in another window is ignored; when no shell is active the call fails, and
            // the empty catch drops the event.
            if (!event.display.getActiveShell().equals(shell))
            {
                return;
            }

            // Only F1 with no modifier keys closes the dialog, leaving selectedValue as it was.
            if (event.keyCode == SWT.F1 && event.stateMask == 0)
            {
                closeDialog();
            }
        }
        catch (Exception e)
        {}
    }
}
