package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.DocumentException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.extensions.documents.DocumentsMgrExtension;
import com.pelladex.intview.manager.ExtensionManager;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.customwidgets.IOCustomWidget;

/**
 * Classe che permette di filtrare i documenti associati alla funzione
 */
public class ADocu extends GenericCustomAction
{
    // filtro per i documenti
    private String filter = null;

    /**
     * Costruttore
     */
    public ADocu( VideoField videoField )
    {
        super( videoField );
    }

    @Override
    public void loadParameters( String parameters )
    {
        // The raw parameter string is passed as the filter unchanged. Null is allowed.
        filter = parameters;
    }

    @Override
    public void startAction()
    {
        try
        {
            // recupera l'extension della gestione documentale
            ExtensionManager extMgr = videoField.getFather().getFather().getManager().getManager().getManager().getExtensionMgr();
            DocumentsMgrExtension docmgr = (DocumentsMgrExtension) extMgr.getExtension( DocumentsMgrExtension.class );

            // Document errors are thrown as DocumentException so the IntViewException branch below
            // rethrows them unchanged and does not wrap them.
            if( docmgr == null )
                throw new DocumentException( ExceptionType.ERROR, Messages.getString( "error.video.docsnotfound" ), null );

            // verifica che il modulo sia attivo
            if( !docmgr.isActive() )
                throw new DocumentException( ExceptionType.ERROR, Messages.getString( "error.video.docsnotactive" ), null );

            // seleziona il widget attachato al field
            if( videoField.getCustomWidgetAttached() instanceof IOCustomWidget )
            {
                // prima verifica che il widget sia compilato correttamente
                ((IOCustomWidget) videoField.getCustomWidgetAttached()).getInternalWidget().setFocus();
                // The focus is moved to the widget first, then the filter is skipped if the
                // current value fails validation.
                if( !((IOCustomWidget) videoField.getCustomWidgetAttached()).checkWidgetValue( ((IOCustomWidget) videoField.getCustomWidgetAttached()).getInternalWidget() ) )
                    return;
            }

            // imposta il filtro manuale della gestione documentale per il campo
            docmgr.setManualFilter( filter, videoField );
        }
        catch( IntViewException e )
        {
            // Application exceptions pass through as they are. Only unexpected ones get wrapped as
            // ActionException.
            throw rethrowUnchecked( e );
        }
        catch( Exception e )
        {
            throw rethrowUnchecked( new ActionException( ExceptionType.ERROR, Messages.getString( "error.video.actionerror" ), e ) );
        }
    }

    /**
     * Ritorna il symbolic name del filtro
     */
    public static String getSymbolicName()
    {
        return "Filtro gestione documentale";
    }

    /**
     * Ritorna l'editor per le generiche custom action
     */
    public static synchronized GenericCustomActionEditor getEditor()
    {
        return new ADocuEditor();
    }

    // rilancia un'eccezione checked senza doverla dichiarare
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown )
        throws T
    {
        throw (T) thrown;
    }
}
