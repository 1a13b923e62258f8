/*
 * Builds the tab where the user chooses how a query's results are emitted, and writes each choice
 * straight into the query's IDBTypeOutput. Five radio buttons set the output type code. Each file
 * type has a read-only path field that is filled through a save dialog opened by the Apri button,
 * a short text field names the local database, and a checkbox sets the overwrite flag. Widgets are
 * placed with absolute bounds on a null layout. After each type change, updateOutputFields enables
 * only the input that matches the type and moves the Apri button beside it, so the handlers and
 * this method share typeOutput as their state.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQuery;
import com.pelladex.query.business.IDBTypeOutput;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TypeOutputSWTUI extends Composite {
    /**
     * Path fields for types 2, 3 and 4; they are read-only and are filled from the output name or
     * from the save dialog.
     */
    Text excelPathText = null;
    Text pdfPathText = null;
    Text pngPathText = null;
    /**
     * Local database name for type 5, at most 10 characters; each key release copies it to the
     * output name.
     */
    Text localDbText = null;
    Button overwriteButton = null;
    Button videoButton = null;
    Button excelButton = null;
    Button pdfButton = null;
    Button chartButton = null;
    Button localDbButton = null;
    private Button openButton = null;
    /**
     * Parent shell for the save dialog.
     */
    Shell shell = null;

    QuerySWTUI querySwtui = null;
    /**
     * The query's output settings, read while building the widgets and written by every handler.
     */
    IDBTypeOutput typeOutput = null;
    /**
     * Reads the current type, name and overwrite flag from the query's output, builds the widgets,
     * then hooks the handlers. updateOutputFields must run after openButton exists, because it
     * sets that button's visibility and bounds.
     */
    public TypeOutputSWTUI(IDBQuery query, QuerySWTUI querySwtui){
        super( querySwtui.getTabbedPane(), SWT.NONE );
        this.querySwtui = querySwtui;
        this.typeOutput = query.getQueryOutput();

        shell = this.getShell();
        // With no layout, each control appears only through its setBounds call. The radio rows sit
        // 30 pixels apart, from y 120 to y 240, and each input field shares the y of its radio
        // button.
        this.setLayout( null );

        excelPathText = new Text(this, SWT.NONE);
        excelPathText.setEditable( false );
        pdfPathText = new Text(this, SWT.NONE);
        pdfPathText.setEditable( false );
        pngPathText = new Text(this, SWT.NONE);
        pngPathText.setEditable( false );

        localDbText = new Text(this, SWT.NONE);
        // Caps the typed database name at 10 characters.
        localDbText.setTextLimit(10);

        overwriteButton = new Button(this, SWT.CHECK);
        overwriteButton.setText( "Sovrascrivere l'archivio generato" );
        overwriteButton.setSelection( typeOutput.isOutOverride() );
        overwriteButton.setBounds(50, 60, 500, 20);




        Label typeLabelOut = new Label(this, SWT.NONE);
        typeLabelOut.setText( "Tipo di emissione" );
        typeLabelOut.setBounds(50, 90, 150, 20);

        Label selectedLabel = new Label(this, SWT.NONE);
        selectedLabel.setText( "Archivio" );
        selectedLabel.setBounds(210, 90, 150, 20);




        // The radio buttons share this parent, so SWT keeps at most one of them selected; a type
        // code outside 1 to 5 leaves none selected.
        videoButton = new Button(this, SWT.RADIO);
        videoButton.setText( "Video" );

        excelButton = new Button(this, SWT.RADIO);
        excelButton.setText( "File di excel" );

        pdfButton = new Button(this, SWT.RADIO);
        pdfButton.setText( "File di acrobat" );

        chartButton = new Button(this, SWT.RADIO);
        chartButton.setText( "Grafico" );

        localDbButton = new Button(this, SWT.RADIO);
        localDbButton.setText( "Data base locale" );

        // output types: 1 video, 2 excel, 3 acrobat, 4 chart, 5 local data base
        switch( typeOutput.getOutType() ){
            case 1:
                videoButton.setSelection( true );
                break;
            case 2:
                excelButton.setSelection( true );
                break;
            case 3:
                pdfButton.setSelection( true );;
                break;
            case 4:
                chartButton.setSelection( true );;
                break;
            case 5:
                localDbButton.setSelection( true );;
                break;
        }


        openButton = new Button(this, SWT.PUSH );
        openButton.setText("Apri");
        openButton.setToolTipText("Ricerca l'archivio da salvare");
        // The handler reads the type at click time, so the dialog matches the current selection.
        openButton.addSelectionListener(new ButtonHandler(this));

        videoButton.setBounds(50, 120, 150, 20);
        excelButton.setBounds(50, 150, 150, 20);
        pdfButton.setBounds(50, 180, 150, 20);
        chartButton.setBounds(50, 210, 150, 20);
        localDbButton.setBounds(50, 240, 150, 20);

        excelPathText.setBounds(210, 150, 300, 20);
        pdfPathText.setBounds(210, 180, 300, 20);
        pngPathText.setBounds(210, 210, 300, 20);
        localDbText.setBounds(210, 240, 100, 20);


        updateOutputFields();

        // The panel is passed as both owner and container, so the radio reset in ActionHandler
        // walks this panel's children.
        ActionHandler actionHandler = new ActionHandler(this, this);

        videoButton.addListener(SWT.Selection, actionHandler );
        excelButton.addListener(SWT.Selection, actionHandler );
        pdfButton.addListener(SWT.Selection, actionHandler );
        chartButton.addListener(SWT.Selection, actionHandler );
        localDbButton.addListener(SWT.Selection, actionHandler );

        KeyHandler keyHandler = new KeyHandler( this );
        localDbText.addKeyListener( keyHandler );

        overwriteButton.addListener(SWT.Selection, new ChangeHandler(this));
    }

    /**
     * Repeats the constructor's widget setup; it reads typeOutput, so that field must be set
     * before a call.
     */
    private void initialize(){
        this.setLayout( null );

        excelPathText = new Text(this, SWT.NONE);
        excelPathText.setEditable( false );
        pdfPathText = new Text(this, SWT.NONE);
        pdfPathText.setEditable( false );
        pngPathText = new Text(this, SWT.NONE);
        pngPathText.setEditable( false );

        localDbText = new Text(this, SWT.NONE);
        localDbText.setTextLimit(10);

        overwriteButton = new Button(this, SWT.CHECK);
        overwriteButton.setText( "Sovrascrivere l'archivio generato" );
        overwriteButton.setSelection( typeOutput.isOutOverride() );
        overwriteButton.setBounds(50, 60, 500, 20);




        Label typeLabelOut = new Label(this, SWT.NONE);
        typeLabelOut.setText( "Tipo di emissione" );
        typeLabelOut.setBounds(50, 90, 150, 20);

        Label selectedLabel = new Label(this, SWT.NONE);
        selectedLabel.setText( "Archivio" );
        selectedLabel.setBounds(210, 90, 150, 20);




        videoButton = new Button(this, SWT.RADIO);
        videoButton.setText( "Video" );

        excelButton = new Button(this, SWT.RADIO);
        excelButton.setText( "File di excel" );

        pdfButton = new Button(this, SWT.RADIO);
        pdfButton.setText( "File di acrobat" );

        chartButton = new Button(this, SWT.RADIO);
        chartButton.setText( "Grafico" );

        localDbButton = new Button(this, SWT.RADIO);
        localDbButton.setText( "Data base locale" );

        switch( typeOutput.getOutType() ){
            case 1:
                videoButton.setSelection( true );
                break;
            case 2:
                excelButton.setSelection( true );
                break;
            case 3:
                pdfButton.setSelection( true );;
                break;
            case 4:
                chartButton.setSelection( true );;
                break;
            case 5:
                localDbButton.setSelection( true );;
                break;
        }


        openButton = new Button(this, SWT.PUSH );
        openButton.setText("Apri");
        openButton.setToolTipText("Ricerca l'archivio da salvare");
        openButton.addSelectionListener(new ButtonHandler(this));

        videoButton.setBounds(50, 120, 150, 20);
        excelButton.setBounds(50, 150, 150, 20);
        pdfButton.setBounds(50, 180, 150, 20);
        chartButton.setBounds(50, 210, 150, 20);
        localDbButton.setBounds(50, 240, 150, 20);

        excelPathText.setBounds(210, 150, 300, 20);
        pdfPathText.setBounds(210, 180, 300, 20);
        pngPathText.setBounds(210, 210, 300, 20);
        localDbText.setBounds(210, 240, 100, 20);


        updateOutputFields();

        ActionHandler actionHandler = new ActionHandler(this, this);

        videoButton.addListener(SWT.Selection, actionHandler );
        excelButton.addListener(SWT.Selection, actionHandler );
        pdfButton.addListener(SWT.Selection, actionHandler );
        chartButton.addListener(SWT.Selection, actionHandler );
        localDbButton.addListener(SWT.Selection, actionHandler );

        KeyHandler keyHandler = new KeyHandler( this );
        localDbText.addKeyListener( keyHandler );

        overwriteButton.addListener(SWT.Selection, new ChangeHandler(this));
    }


    /**
     * Incapsula la gestione degli eventi
     */
    static class ActionHandler implements Listener{
        private TypeOutputSWTUI owner;
        /**
         * Parent whose radio buttons are cleared before the clicked one is selected again.
         */
        private Composite container = null;

        public ActionHandler( TypeOutputSWTUI owner, Composite container ){
            this.owner = owner;
            this.container = container;
        }


        /**
         * Maps the clicked radio button to its type code 1 to 5. It clears the output name so that
         * a path chosen for the old type is not carried over, then refreshes the fields, which now
         * show the empty name.
         */
        public void handleEvent( Event event ){
            if( event.widget == owner.videoButton ){
                owner.typeOutput.setOutType( 1 );
            }

            if( event.widget == owner.excelButton ){
                owner.typeOutput.setOutType( 2 );
            }

            if( event.widget == owner.pdfButton ){
                owner.typeOutput.setOutType( 3 );
            }

            if( event.widget == owner.chartButton ){
                owner.typeOutput.setOutType( 4 );
            }

            if( event.widget == owner.localDbButton ){
                owner.typeOutput.setOutType( 5 );
            }

            owner.typeOutput.setOutName( "" );
            owner.updateOutputFields();



            // Clears every radio button among the container's children, then selects the event's
            // widget again, so only the button that raised the event ends up selected. The cast
            // holds because this handler is registered only on the five radio buttons.
            Control[] controls = container.getChildren();
            for( int i=0; i< controls.length; i++){
                Control control2 = controls[i];
                if( control2 instanceof Button ){
                    Button button = (Button) control2;
                    if( ( button.getStyle() & SWT.RADIO) != 0 ){
                        button.setSelection( false );
                    }
                }
            }

            Button button = (Button)event.widget;
            button.setSelection( true );


        }// End handleEvent
    } // End ActionHandler



    /**
     * Incapsula la gestione degli eventi
     */
    static class ChangeHandler implements Listener{
        private TypeOutputSWTUI owner;

        ChangeHandler( TypeOutputSWTUI owner ){
            this.owner = owner;
        }


        /**
         * Copies the checkbox state into the overwrite flag on each selection event.
         */
        public void handleEvent( Event event ){
            if( event.widget == owner.overwriteButton ){
                owner.typeOutput.setOutOverride( ( (Button) event.widget ).getSelection() );
            }
        }// End handleEvent
    } // End ChangeHandler



    /**
     * Incapsula la gestione degli eventi
     */
    static class KeyHandler implements KeyListener{
        private TypeOutputSWTUI owner;

        KeyHandler( TypeOutputSWTUI owner ){
            this.owner = owner;
        }

        public void keyPressed( KeyEvent keyEvent ){
        }


        /**
         * Runs on each key release, so the output name follows the field's full text keystroke by
         * keystroke; keyPressed does nothing.
         */
        public void keyReleased( KeyEvent keyEvent ){
            if( keyEvent.widget == owner.localDbText ){
                owner.typeOutput.setOutName( owner.localDbText.getText() );
            }
        }// End keyReleased
    } // End KeyHandler



    /**
     * Incapsula la gestione di acquisizione
     */
    static class ButtonHandler implements SelectionListener {
        private TypeOutputSWTUI owner;

        ButtonHandler( TypeOutputSWTUI owner ){
            this.owner = owner;
        }

        @Override
        public void widgetSelected(SelectionEvent selectionEvent) {
            try {
                String[] filterExtensions;
                String fileName = "";
                String fileDescription = "";

                switch (owner.typeOutput.getOutType()) {
                    case 2:
                        fileName = "xls";
                        fileDescription = "Cartella di excel";
                        break;
                    case 3:
                        fileName = "pdf";
                        fileDescription = "File acrobat";
                        break;
                    case 4:
                        fileName = "png";
                        fileDescription = "Grafico in formato png";
                        break;
                }

                filterExtensions = new String[]{"*." + fileName};


                FileDialog fd = new FileDialog( owner.shell, SWT.SAVE );
                fd.setText("Scelta del file  " + fileDescription );
                try {
                    // The home directory is only a starting folder; if it cannot be read, the
                    // error is ignored and the filter path is left unset.
                    fd.setFilterPath( System.getProperty("user.home") );
                } catch (Exception e) {
                }
                fd.setFileName("*." + fileName);
                fd.setFilterExtensions( filterExtensions );
                // open returns null when the user cancels, and then nothing changes.
                String selected = fd.open();

                if( selected == null ) return;

                // Example: with type 3, "report" becomes "report.pdf", while "Report.PDF" is kept
                // as it is because the check ignores case.
                if ( !selected.toLowerCase().endsWith(fileName) ){
                    selected += "." + fileName;
                }

                // The chosen path becomes the output name and is shown in the path field of the
                // current type.
                owner.typeOutput.setOutName( selected );

                switch( owner.typeOutput.getOutType() ){
                    case 2:
                        owner.excelPathText.setText( selected );
                        break;
                    case 3:
                        owner.pdfPathText.setText( selected );
                        break;
                    case 4:
                        owner.pngPathText.setText( selected );
                        break;
                }
            }
            catch (Exception e) {
                // Any failure is shown in an error box carrying the exception's message.
                MessageBox messageBox = new MessageBox(owner.querySwtui.getShell(),  SWT.ICON_ERROR | SWT.OK );
                messageBox.setMessage( e.getMessage() );
                messageBox.open();
            }
        }

        public void widgetDefaultSelected(SelectionEvent se) {
        }
    }


    /**
     * Aggiornamento dei campi che individuano l'in/out
     */
    final void updateOutputFields(){
        switch( typeOutput.getOutType() ){
            case 2:
                excelPathText.setEnabled( true );
                pdfPathText.setEnabled( false );
                pngPathText.setEnabled( false );
                localDbText.setEnabled( false );
                excelPathText.setText( typeOutput.getOutName() );
                openButton.setVisible( true );
                openButton.setBounds(520, 150, 30, 20);
                break;

            case 3:
                excelPathText.setEnabled( false );
                pdfPathText.setEnabled( true );
                pngPathText.setEnabled( false );
                localDbText.setEnabled( false );
                pdfPathText.setText( typeOutput.getOutName() );
                openButton.setVisible( true );
                openButton.setBounds(520, 180, 30, 20);
                break;

            case 4:
                excelPathText.setEnabled( false );
                pdfPathText.setEnabled( false );
                pngPathText.setEnabled( true );
                localDbText.setEnabled( false );
                pngPathText.setText( typeOutput.getOutName() );
                openButton.setVisible( true );
                openButton.setBounds(520, 210, 30, 20);
                break;

            case 5:
                excelPathText.setEnabled( false );
                pdfPathText.setEnabled( false );
                pngPathText.setEnabled( false );
                localDbText.setEnabled( true );
                localDbText.setText( typeOutput.getOutName() );
                openButton.setVisible( false);
                break;

            default:
                excelPathText.setEnabled( false );
                pdfPathText.setEnabled( false );
                pngPathText.setEnabled( false );
                localDbText.setEnabled( false );
                openButton.setVisible( false );
        }
    }


    @Override
    protected void finalize() {
        try {
            if (!isDisposed()) {
                this.dispose();
            }
            super.finalize();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // rethrows a checked throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked, erased cast rethrows the original throwable as it is; the return type
        // only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
