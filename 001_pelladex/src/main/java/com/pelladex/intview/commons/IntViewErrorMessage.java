/*
 * Shows an exception to the user, choosing the form from its type. open stores the exception,
 * prints its stack trace and takes the type from an IntViewException, or treats any other
 * exception as ERROR. Types other than ERROR go to a native MessageBox. ERROR builds an
 * application-modal shell with the message, an OK button and a details button, then runs its own
 * event loop, so open returns only after that shell is disposed. The shell and exception fields
 * are set in open and then read by createControls and showStackTrace.
 */
package com.pelladex.intview.commons;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

public class IntViewErrorMessage extends Dialog
{
    /**
     * Assigned only on the ERROR path; after an INFO or WARNING message box it stays null.
     */
    Shell shell = null;
    Exception exception = null;
    private ExceptionType exceptionType = null;
    
    
    public IntViewErrorMessage(Shell parent)
    {
        // 1. Call super for the Dialog
        super(parent);
    }
    
    /**
     * Open the dialog
     * 
     * @return the result
     */
    public boolean open(Exception e)
    {

        // 2. Variables
        this.exception = e;
        e.printStackTrace();
        // Same rule as getExceptionType: only an IntViewException carries its own type.
        if (this.exception instanceof IntViewException)
            this.exceptionType = ((IntViewException)this.exception).getType();
        else
            this.exceptionType = ExceptionType.ERROR;

        // Any type other than ERROR takes this branch; types other than INFO and WARNING get no
        // icon and an empty title there.
        if (this.exceptionType != ExceptionType.ERROR)
        {
            this.showMessageBox();
            return true;
        }
        
        // The title is stored on the Dialog and copied to the shell title just below.
        setText(Messages.getString("default.error"));
        
        // 3. Create the dialog
        Shell parent = getParent();
        // APPLICATION_MODAL blocks input to the application's other windows while the error is
        // shown.
        shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);

        shell.setText(getText());
        shell.setImage(parent.getImage());
        
        // 4. Create the controls
        this.createControls();
        shell.pack();
        
        // 5. Open the dialog
        shell.open();
        
        // 6. Pass the event loop
        Display display = parent.getDisplay();
        // Keeps open from returning until the OK button or the window trim disposes the shell.
        while (!shell.isDisposed())
        {
            if (!display.readAndDispatch())
                display.sleep();
        }
        
        return true;
        
    }
    private void showMessageBox()
    {
        // SWT.NONE and the empty title remain for any type that the switch does not match.
        int msgBoxHowMany = SWT.NONE;
        String msgBoxTitle = "";
        switch (this.exceptionType)
        {
        case INFO:
            msgBoxHowMany = SWT.ICON_INFORMATION;
            msgBoxTitle = Messages.getString("default.info");
            break;
        case WARNING:
            msgBoxHowMany = SWT.ICON_WARNING;
            msgBoxTitle = Messages.getString("default.warning");
            break;
        default:
            break;
        }
        MessageBox box = new MessageBox(getParent(), msgBoxHowMany);
        box.setText(msgBoxTitle);
        // A null message falls back to the exception's toString.
        String msg = getMessageText(this.exception);
        box.setMessage(msg);
        box.open();
    }
    
    private static ExceptionType getExceptionType(Exception e)
    {
        if (e instanceof IntViewException)
            return ((IntViewException)e).getType();
        else
            return ExceptionType.ERROR;
    }
    
    /**
     * Create the dialog controls
     */
    private void createControls()
    {
        // 1. Create the layout
        GridLayout gridLayout = new GridLayout(2, false);
        // Two columns: the label and the later stack-trace box span both, and the two buttons sit
        // side by side.
        shell.setLayout(gridLayout);
        
        // 2. Create the label with the message from the Exception
        String message = getMessageText(exception);
        Label label = new Label(shell, SWT.NONE);
        label.setText(message);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        label.setLayoutData(gd);
        
        // 3. Create the button and add its Listener
        // 3.a To close the dialog
        Button ok = new Button(shell, SWT.NONE);
        ok.setText(Messages.getString("default.ok"));
        GridData buttonData = new GridData();
        // Fixes each button at 100 pixels wide, whatever its translated text.
        buttonData.widthHint = 100;
        ok.setLayoutData(buttonData);
        ok.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                ;
            }
            
            public void widgetSelected(SelectionEvent e)
            {
                // Guards against disposing twice if the shell is already gone.
                if (!shell.isDisposed())
                    shell.dispose();
            }
        });
        // 3.b To show the StackTrace
        Button details = new Button(shell, SWT.NONE);
        details.setText(Messages.getString("text.exceptions.details"));
        buttonData = new GridData();
        buttonData.widthHint = 100;
        details.setLayoutData(buttonData);
        details.addSelectionListener(new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                ;
            }
            
            public void widgetSelected(SelectionEvent e)
            {
                // e.widget is the details button itself, so showStackTrace can disable it and a
                // second click cannot add another text box.
                showStackTrace(e.widget);
            }
        });
        
        // 4. Resize to fit its content
        shell.pack();
    }
    
    /**
     * It returns the message of the exception or the exception to string.
     * 
     * @param e - the exception
     * @return the message or the exception to string.
     */
    private static String getMessageText(Exception e)
    {
        // For example, new RuntimeException() has a null message, so the text becomes
        // "java.lang.RuntimeException".
        if (e.getMessage() != null)
            return e.getMessage();
        else
            return e.toString();
    }
    
    /**
     * Display the StackTrace in a Text box. The dialog will be resized
     */
    private void showStackTrace(Widget widget)
    {
        // 1. Disable the button to show the StackTrace
        if (widget instanceof Button)
            ((Button)widget).setEnabled(false);
        
        // 2. Get the exception to printStackTrace
        Exception stackEx = null;
        // An IntViewException may wrap another exception; when it returns null, the wrapper's own
        // trace is shown.
        if (exception instanceof IntViewException)
            stackEx = ((IntViewException)exception).getOriginalException();
        if (stackEx == null)
            stackEx = exception;
        
        // 3. Create a Text box
        Text t = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        t.setEditable(false);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        // Caps the box at 100 pixels high; the vertical scroll bar reaches the rest of the trace.
        gd.heightHint = 100;
        t.setLayoutData(gd);
        
        // 4. Add the message and the StackTrace
        if (stackEx.getMessage() != null)
            t.setText(stackEx.getMessage() + "\n");
        // setText replaces the message line written just above, so the box starts with toString,
        // which holds the class name and any message.
        t.setText(stackEx.toString() + "\n");
        StackTraceElement[] lines = stackEx.getStackTrace();
        for (StackTraceElement ste : lines)
            t.append("\n" + ste.toString());
        // Puts the caret at offset 0 so the top of the trace is visible, not the end left by
        // append.
        t.setSelection(0);
        
        // 5. Resize the dialog
        shell.pack(true);
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Disposes the dialog's shell if it is still open when the object is collected.
        if (!shell.isDisposed())
            shell.dispose();
        super.finalize();
    }
}
