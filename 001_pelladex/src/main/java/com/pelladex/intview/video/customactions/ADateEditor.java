/*
 * Edits the date action's parameter string in an SWT panel. load builds a two-column grid with a
 * read-only format combo and a one-character separator field, and fills them from a
 * "format;separator" string. save joins the two values back into that form, which
 * ADate.loadParameters splits again. close disposes the panel, so save is only meaningful between
 * load and close.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.video.views.CustDateChoser;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ADateEditor extends GenericCustomActionEditor
{
    private Text separatorText = null;

    private Combo formatCombo = null;

    private Canvas panel = null;

    public ADateEditor()
    {
    }

    /**
     * Always accepts, because the format combo is read-only and starts on its first item, and the
     * separator may be empty.
     */
    @Override
    public boolean check()
    {
        return true;
    }

    @Override
    public void load( Composite parent,
                      String parameters )
    {
        panel = new Canvas( parent, SWT.NONE );
        panel.setLayout( new GridLayout( 2, false ) );

        // formato della data
        Label temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.videodateformat" ) );

        formatCombo = new Combo( panel, SWT.DROP_DOWN | SWT.READ_ONLY );
        formatCombo.setItems( CustDateChoser.SUPPORTED_FORMAT );
        formatCombo.select( 0 );

        // carattere separatore opzionale
        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.videosepchar" ) );

        separatorText = new Text( panel, SWT.BORDER );
        separatorText.setTextLimit( 1 );

        if( parameters != null )
        {
            String[] splitted = parameters.split( ";" );
            if( splitted.length >= 0 )
                formatCombo.setText( splitted[ 0 ] );
            if( splitted.length > 1 )
                separatorText.setText( splitted[ 1 ] );
        }
    }

    @Override
    public String save()
    {
        String functionString = formatCombo.getText();
        // An empty separator is left out entirely, so ADate keeps its separator null: format F
        // alone saves as "F", while F with "-" saves as "F;-".
        if( !separatorText.getText().isEmpty() )
            functionString += ";" + separatorText.getText();
        return functionString;
    }

    @Override
    public void close()
    {
        try
        {
            // Returns quietly when load never ran or the panel is already gone; disposing the
            // panel also disposes the combo and the text inside it.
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
