package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.views.CustDateChoser;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * Custom Action che restituisce la data selezionata in dialogo orientato al Text passato
 */
public class ADate extends GenericCustomAction
{
    // formato data scelta
    private String format = null;

    // carattere separatore data opzionale
    private String separator = null;

    /**
     * Costruttore
     */
    public ADate( VideoField videoField )
    {
        super( videoField );
    }

    @Override
    public void loadParameters( String parameters )
        throws ActionException
    {
        // A null string leaves format and separator null. Otherwise "fmt" sets only the format,
        // "fmt;sep" sets both, and a third field is rejected.
        if( parameters != null )
        {
            // split per separare i parametri di configurazione
            String[] splitted = parameters.split( ";" );
            // With a trailing empty field, "fmt;" splits to one element because split drops
            // trailing empty strings, so the separator stays null.
            if( splitted.length > 2 )
                throw new ActionException( ExceptionType.ERROR, String.format( Messages.getString( "error.video.parmsmalformed" ), getSymbolicName() ), null );

            // formato data
            format = splitted[0];

            // separatore
            if( splitted.length > 1 )
                separator = splitted[ 1 ];
        }
    }

    @Override
    public void startAction()
    {
        try
        {
            // widget del campo da compilare
            Control widgetControl = videoField.getCustomWidgetAttached().getInternalWidget();

            // apre dialog per la data
            CustDateChoser dialog = new CustDateChoser( widgetControl.getShell() );

            // calcola la locazone della finestra dalla locazione del widget (sommato progressivamente)
            Composite test = widgetControl.getParent();
            // Start from the control's position in its parent and add each ancestor's offset, so
            // the dialog is placed near the field.
            int x = widgetControl.getLocation().x;
            int y = widgetControl.getLocation().y;

            // The loop walks up to the top Composite, whose getParent() returns null. The shell's
            // own location is included too.
            for( ; test != null; test = test.getParent() )
            {
                x += test.getLocation().x;
                y += test.getLocation().y;
            }

            // apre finestra per la data
            String date = dialog.open( x, y, format, separator );

            // inserisce la data solo se il testo è stato scelto
            if( date != null && widgetControl instanceof Text )
                ((Text) widgetControl).setText( date );
        }
        catch( Exception e )
        {
            // The wrapper is thrown through rethrowUnchecked because startAction declares no
            // checked exceptions.
            throw rethrowUnchecked( new ActionException( ExceptionType.ERROR, Messages.getString( "error.video.actionerror" ), e ) );
        }
    }

    /**
     * Ritorna il symbolic name del'azione
     */
    public static String getSymbolicName()
    {
        return Messages.getString( "text.video.daterequest" );
    }

    /**
     * Ritorna l'editor per le generiche custom action
     */
    public static synchronized GenericCustomActionEditor getEditor()
    {
        return new ADateEditor();
    }

    // rilancia un'eccezione checked senza doverla dichiarare
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown )
        throws T
    {
        // Erasure turns the cast into a no-op, so any Throwable escapes without being declared.
        // The RuntimeException return type only lets callers write "throw".
        throw (T) thrown;
    }
}
