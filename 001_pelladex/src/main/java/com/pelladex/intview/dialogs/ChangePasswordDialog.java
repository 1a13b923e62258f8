/*
 * Modal SWT dialog for changing a user's password through IntView. open stores the IntView, user
 * name and old password, builds the shell with a read-only user field and three masked password
 * fields, then runs its own event loop until the shell is disposed and returns result. OK calls
 * submit, which validates the fields, warns and refocuses on the first failure, otherwise calls
 * changePassword and closes. Cancel closes without setting result.
 */
package com.pelladex.intview.dialogs;

import com.pelladex.intview.commons.IntViewErrorMessage;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.manager.IntView;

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

public class ChangePasswordDialog extends Dialog
{
    Shell shell = null;
    private Text userField = null;
    Text oldPasswordField = null;
    Text newPasswordField = null;
    Text confirmPasswordField = null;
    
    IntView intView = null;
    
    String userName = null;
    private String oldPassword = null;
    /**
     * Reset to null on each open and set only when changePassword returns without throwing.
     */
    String result = null;
    
    public ChangePasswordDialog( Shell parent )
    {
        super( parent );
    }
    
    public String open( IntView intViewRef, String user, String oldPwd )
    {
        intView = intViewRef;
        userName = user;
        oldPassword = oldPwd;
        result = null;
        
        setText( Messages.getString( "text.changepwd.title" ) );
        Shell parent = getParent();
        // APPLICATION_MODAL blocks input to the application's other shells while this one is open.
        shell = new Shell( parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL );
        shell.setText( getText() );
        shell.setImage( parent.getImage() );
        createControls();
        shell.pack();
        shell.open();

        Display display = parent.getDisplay();
        // Nested event loop: open does not return until a successful submit, Cancel or the close
        // box disposes the shell.
        while( !shell.isDisposed() )
        {
            if( !display.readAndDispatch() ) display.sleep();
        }
       
        // Null when the dialog was cancelled or closed; otherwise whatever changePassword
        // returned.
        return( result );
    }
    
    private void createControls()
    {
        // Define layout for the shell
        GridLayout l = new GridLayout( 2, false );
        shell.setLayout( l );

        Label userLabel = new Label( shell, SWT.NONE );
        userLabel.setText( Messages.getString( "text.changepwd.user" ) );
        userField = new Text( shell, SWT.BORDER | SWT.READ_ONLY );
        userField.setLayoutData( new GridData( GridData.FILL, SWT.NONE, true, false ) );
        // All four fields cap input at 10 characters.
        userField.setTextLimit( 10 );
        
        Label oldPasswordLabel = new Label( shell, SWT.NONE );
        oldPasswordLabel.setText( Messages.getString( "text.changepwd.oldpassword" ) );
        oldPasswordField = new Text( shell, SWT.BORDER | SWT.PASSWORD );
        oldPasswordField.setLayoutData( new GridData( GridData.FILL, SWT.NONE, true, false ) );
        oldPasswordField.setTextLimit( 10 );
        
        Label newPasswordLabel = new Label( shell, SWT.NONE );
        newPasswordLabel.setText( Messages.getString( "text.changepwd.newpassword" ) );
        newPasswordField = new Text( shell, SWT.BORDER | SWT.PASSWORD );
        newPasswordField.setLayoutData( new GridData( GridData.FILL, SWT.NONE, true, false ) );
        newPasswordField.setTextLimit( 10 );
        
        Label confirmLabel = new Label( shell, SWT.NONE );
        confirmLabel.setText( Messages.getString( "text.changepwd.newpassword2" ) );
        confirmPasswordField = new Text( shell, SWT.BORDER | SWT.PASSWORD );
        confirmPasswordField.setLayoutData( new GridData( GridData.FILL, SWT.NONE, true, false ) );
        confirmPasswordField.setTextLimit( 10 );
        
        // Pre-fills the fields, but the old password field stays editable and submit reads its
        // current text, not the stored oldPassword.
        userField.setText( userName );
        oldPasswordField.setText( oldPassword );
        
        Button okButton = new Button( shell, SWT.NONE );
        okButton.setText( Messages.getString( "default.ok" ) );
        GridData gd = new GridData();
        gd.widthHint = 100;
        okButton.setLayoutData( gd );
        okButton.addSelectionListener( new SelectionListener()
        {
            public void widgetDefaultSelected( SelectionEvent e ) 
            {
            }
            
            public void widgetSelected( SelectionEvent e ) 
            {
                submit();
            }
        } );

        Button cancelButton = new Button( shell, SWT.NONE );
        cancelButton.setText( Messages.getString( "default.cancel" ) );
        gd = new GridData();
        gd.widthHint = 100;
        cancelButton.setLayoutData( gd );
        cancelButton.addSelectionListener( new SelectionListener()
        {
            public void widgetDefaultSelected( SelectionEvent e ) 
            {
            }
            public void widgetSelected( SelectionEvent e ) 
            {
                disposeShell();
            }
        });
        shell.pack();
    }

    /**
     * Guarded so a second call after the shell is already disposed, as from finalize, does
     * nothing.
     */
    final void disposeShell()
    {
        if( ! shell.isDisposed() ) shell.dispose();
    }
    
    protected void finalize() throws Throwable
    {
        disposeShell();
        super.finalize();
    }
    
    private void submit()
    {
        try
        {
            String old = oldPasswordField.getText();
            String newPwd = newPasswordField.getText();
            String confirm = confirmPasswordField.getText();
            
            // Checks run in order and stop at the first failure; for example new "abc" with an
            // empty confirmation passes this check and fails the match check next.
            if( newPwd.isEmpty() )
            {
                MessageBox msg = new MessageBox( shell, SWT.ICON_WARNING | SWT.OK );
                msg.setMessage( Messages.getString( "error.changepwd.missingpwd" ) );
                msg.setText( Messages.getString( "text.changepwd.warning" ) );
                msg.open();
                newPasswordField.setFocus();
                return;
            }
            
            if( !newPwd.equals( confirm ) )
            {
                MessageBox msg = new MessageBox( shell, SWT.ICON_WARNING | SWT.OK );
                msg.setMessage( Messages.getString( "error.changepwd.unmatchpwd" ) );
                msg.setText( Messages.getString( "text.changepwd.warning" ) );
                msg.open();
                confirmPasswordField.setFocus();
                return;
            }
            
            // Compared with whatever is now in the old password field, which may differ from the
            // value passed to open.
            if( newPwd.equals( old ) )
            {
                MessageBox msg = new MessageBox( shell, SWT.ICON_WARNING | SWT.OK );
                msg.setMessage( Messages.getString( "error.changepwd.matcholdpwd" ) );
                msg.setText( Messages.getString( "text.changepwd.warning" ) );
                msg.open();
                newPasswordField.setFocus();
                return;
            }
         
            // Cambiamos la clave y recogemos el resultado
            result = intView.changePassword( userName, old, newPwd );
            
            // Reached only when changePassword did not throw, so the shell closes only after a
            // successful call.
            disposeShell();    
        }
        catch( Exception exc )
        {
           // An exception leaves result unchanged and the dialog open, so the user can correct the
           // fields and submit again.
           showError( exc );
        }
    }
    
    private void showError( Exception exc )
    {
        IntViewErrorMessage error = new IntViewErrorMessage( shell );
        error.open( exc );
    }
}
