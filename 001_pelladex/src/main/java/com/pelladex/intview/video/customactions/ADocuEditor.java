/*
 * Edits the document-filter parameter string in an SWT panel with four labelled inputs: attribute
 * name, sequence, relation operator and optional prefix. The constructor caches the operator
 * descriptions shown in the relation combo. load builds the widgets and fills them from a
 * colon-separated string, check requires a name, save rebuilds the string, and close disposes the
 * panel. Relations are stored by operator code but shown by description, so load and save convert
 * through DocumentsSqlOperatorType in opposite directions.
 */
package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.DocumentsSqlOperatorType;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class ADocuEditor extends GenericCustomActionEditor
{
    private Text nameText = null;

    private Spinner sequenceSpinner = null;

    private Combo relationCombo = null;

    private Text prefixText = null;

    private Canvas panel = null;

    private String[] operatorDescriptions = null;

    public ADocuEditor()
    {
        loadOperatorDescriptions();
    }

    // carica l'array delle descrizioni degli operatori sql
    private void loadOperatorDescriptions()
    {
        int index = 0;
        // Descriptions keep the enum's declaration order, so combo index 0, the default selection,
        // is the first declared operator.
        operatorDescriptions = new String[DocumentsSqlOperatorType.values().length];
        for( DocumentsSqlOperatorType oper : DocumentsSqlOperatorType.values() )
            operatorDescriptions[index++] = oper.getDescription();
    }

    @Override
    public boolean check()
    {
        // Only the attribute name is required, and an empty one moves focus there and rejects the
        // form. The relation always has an item selected, and the prefix may stay empty.
        if( nameText.getText().isEmpty() )
        {
            nameText.setFocus();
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

        Label temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.actions.attrname" ) );

        nameText = new Text( panel, SWT.BORDER );
        GridData textData = new GridData( GridData.FILL_HORIZONTAL );
        textData.widthHint = 100;
        nameText.setLayoutData( textData );

        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.actions.attrseq" ) );

        sequenceSpinner = new Spinner( panel, SWT.BORDER );
        // The sequence is bounded to 0..255; it stays at its initial value when no sequence, or an
        // unparsable one, is loaded.
        sequenceSpinner.setMinimum( 0 );
        sequenceSpinner.setMaximum( 255 );

        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.actions.attrrelation" ) );

        relationCombo = new Combo( panel, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY );
        relationCombo.setItems( operatorDescriptions );
        relationCombo.select( 0 );

        temp = new Label( panel, SWT.NONE );
        temp.setText( Messages.getString( "text.actions.attrprefix" ) );

        prefixText = new Text( panel, SWT.BORDER );
        GridData prefixData = new GridData( GridData.FILL_HORIZONTAL );
        prefixData.widthHint = 100;
        prefixText.setLayoutData( prefixData );

        if( parameters != null )
        {
            // stringa di input
            // Docu:<sequenza>:<nome attributo>:<relazione>:<prefisso>
            String[] splitted = parameters.split( ":" );

            // Index 0 holds the literal "Docu" and is skipped; a non-numeric sequence is ignored
            // so that the remaining fields still load.
            try
            {
                if( splitted.length > 1 )
                    sequenceSpinner.setSelection( Integer.parseInt( splitted[1] ) );
            }
            catch( Exception e )
            {
                // non fa niente in caso di exception sull'integer
            }

            if( splitted.length > 2 )
                nameText.setText( splitted[2] );
            // The stored code is mapped back to its description so that the read-only combo can
            // select the matching item.
            if( splitted.length > 3 )
                relationCombo.setText( DocumentsSqlOperatorType.getConditionByCode( splitted[3] ).getDescription() );
            if( splitted.length > 4 )
                prefixText.setText( splitted[4] );
        }
    }

    @Override
    public String save()
    {
        // formato salvataggio
        // Docu:<sequenza>:<nome attributo>:<relazione>[:<prefisso>]
        String functionString = "Docu:" + Integer.toString( sequenceSpinner.getSelection() ) + ":" + nameText.getText() + ":"
                + DocumentsSqlOperatorType.getConditionByDescr( relationCombo.getText() ).getCode();

        // An empty prefix is omitted, which leaves four fields and an empty prefix on a later
        // load: sequence 2, name NAME and operator code C save as "Docu:2:NAME:C".
        if( !prefixText.getText().isEmpty() )
            functionString += ":" + prefixText.getText();

        return functionString;
    }

    @Override
    public void close()
    {
        try
        {
            // Skips disposal when load never ran or the panel is already disposed; the child
            // widgets go with the panel.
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
