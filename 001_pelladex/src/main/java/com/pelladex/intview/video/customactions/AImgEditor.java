/*
 * Edits the image action's five-part parameter string in an SWT panel: folder path, file-name
 * root, extension, and the two cut counts applied to the field value. load builds the labelled
 * inputs, fills them from a ';'-separated string and adds four explanatory rows. check insists on
 * a path and a name, showing an error box when one is missing. save always writes all five parts,
 * matching the exact count AImg.loadParameters demands, and close disposes the panel.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class AImgEditor extends GenericCustomActionEditor
{
    private Text pathText = null;

    private Text nameText = null;

    private Spinner startSpinner = null;

    private Spinner endSpinner = null;

    private Combo extensionCombo = null;

    private Canvas panel = null;

    public AImgEditor()
    {
    }

    @Override
    public boolean check()
    {
        // The path is checked before the name, so only the first missing value is reported. Each
        // failure focuses the field and shows a modal error box on the panel's shell.
        if( pathText.getText().isEmpty() )
        {
            pathText.setFocus();

            MessageBox warning = new MessageBox( panel.getShell(), SWT.ICON_ERROR | SWT.OK );
            warning.setMessage( Messages.getString( "message.video.imgpath" ) );
            warning.setText( Messages.getString( "default.warning" ) );
            warning.open();

            return false;
        }

        if( nameText.getText().isEmpty() )
        {
            nameText.setFocus();

            MessageBox warning = new MessageBox( panel.getShell(), SWT.ICON_ERROR | SWT.OK );
            warning.setMessage( Messages.getString( "message.video.imgname" ) );
            warning.setText( Messages.getString( "default.warning" ) );
            warning.open();

            return false;
        }

        return true;
    }

    @Override
    public void load( Composite parent,
                      String parameters )
    {
        panel = new Canvas( parent, SWT.NONE );
        panel.setLayout( new GridLayout( 2, false ) );

        // path
        Label temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgpath" ) );

        pathText = new Text( panel, SWT.BORDER );
        GridData textData = new GridData();
        textData.widthHint = 300;
        pathText.setLayoutData( textData );

        // root
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgname" ) );

        nameText = new Text( panel, SWT.BORDER );
        GridData nameData = new GridData();
        nameData.widthHint = 200;
        nameText.setLayoutData( nameData );
        // the parameters are joined by ';': the path and the name cannot hold one
        pathText.addListener( SWT.Verify, e -> e.doit = e.text.indexOf( ';' ) < 0 );
        nameText.addListener( SWT.Verify, e -> e.doit = e.text.indexOf( ';' ) < 0 );

        // start substring
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgsubstring1" ) );

        startSpinner = new Spinner( panel, SWT.BORDER );
        // Start counts characters cut from the left of the field value and end counts those cut
        // from the right; 0 on both leaves the value whole in AImg.
        startSpinner.setSelection( 0 );

        // end substring
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgsubstring2" ) );

        endSpinner = new Spinner( panel, SWT.BORDER );
        endSpinner.setSelection( 0 );

        // extension
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgext" ) );

        // Item 0 is the localized automatic entry; with it, AImg tries every other listed
        // extension instead of one fixed file name.
        extensionCombo = new Combo( panel, SWT.DROP_DOWN | SWT.READ_ONLY );
        extensionCombo.setItems( AImg.SUPPORTED_IMAGES );
        extensionCombo.select( 0 );

        // The parts are read by position, in the same order save writes them.
        if( parameters != null )
        {
            String[] splitted = parameters.split( ";" );
            if( splitted.length >= 0 )
                pathText.setText( splitted[ 0 ] );
            if( splitted.length > 0 )
                nameText.setText( splitted[ 1 ] );
            if( splitted.length >= 2 )
                extensionCombo.setText( splitted[ 2 ] );
            if( splitted.length >= 3 )
                startSpinner.setSelection( Integer.parseInt( splitted[ 3 ] ) );
            if( splitted.length >= 4 )
                endSpinner.setSelection( Integer.parseInt( splitted[ 4 ] ) );
        }

        // info
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgmsg0" ) );
        // Spanning both grid columns gives each hint a full row instead of pairing it with the
        // next cell.
        GridData infoData = new GridData();
        infoData.horizontalSpan = 2;
        temp.setLayoutData( infoData );

        // info
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgmsg1" ) );
        infoData = new GridData();
        infoData.horizontalSpan = 2;
        temp.setLayoutData( infoData );

        // info
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgmsg2" ) );
        infoData = new GridData();
        infoData.horizontalSpan = 2;
        temp.setLayoutData( infoData );

        // info
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.video.imgmsg3" ) );
        infoData = new GridData();
        infoData.horizontalSpan = 2;
        temp.setLayoutData( infoData );
    }

    @Override
    public String save()
    {
        // Every part is written even when a count is 0, so the split gives exactly five pieces.
        // For example, "imgs;$FIELD$;png;2;1" turns the field value AB1234X into 1234, because
        // AImg keeps indexes 2 up to 7-1=6.
        String functionString = pathText.getText() + ";" + nameText.getText() + ";" + extensionCombo.getText() + ";" + startSpinner.getSelection() + ";"
                + endSpinner.getSelection();

        return functionString;
    }

    @Override
    public void close()
    {
        try
        {
            // Returns when load never ran or the panel is already disposed; disposing the panel
            // takes all its inputs and labels with it.
            if( panel == null || panel.isDisposed() )
                return;
            panel.dispose();
        }
        catch( Exception e )
        {
            // errore di dispose non gestito
        }
    }
}
