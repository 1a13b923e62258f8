package com.pelladex.intview.video.customactions;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.ActionException;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.video.VideoField;
import com.pelladex.intview.video.VideoFile;
import com.pelladex.intview.video.views.CustImageViewer;

import java.io.File;
import java.util.Arrays;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Custom Action che visualizza le immagini associate al valore del campo
 */
public class AImg extends GenericCustomAction
{
    // path delle immagini
    private String folder = null;

    // estensione file immagini
    private String extension = null;

    // radice nome del file
    private String fileName = null;

    // start troncamento
    private int substringStart = 0;

    // fine troncamento
    private int substringEnd = 0;

    // array delle estensioni utilizzabili
    public static final String[] SUPPORTED_IMAGES = new String[]
    {
            Messages.getString( "text.video.automatic" ),
            "jpg",
            "bmp",
            "ico",
            "jpeg",
            "gif",
            "png",
            "tiff",
            "tif",
            "pdf",
            "doc"
    };

    // caratteri reserved n un nome file                "\\", "/", ":", "*", "?", "\"", "<", ">", "|"
    // in binarySearch è fondamentale che i caratteri siano ordinati in modo crescente rispetto al codice ascii
    private static char[] forbiddenChars = new char[]
    {
            (char) 0x5C,
            (char) 0x2F,
            (char) 0x3A,
            (char) 0x2A,
            (char) 0x3F,
            (char) 0x22,
            (char) 0x3C,
            (char) 0x3E,
            (char) 0x7C
    };

    /**
     * The array must be sorted for binarySearch in stripForbiddenChars. Sorting here keeps the
     * declaration order free.
     */
    static
    {
        Arrays.sort( forbiddenChars );
    }

    /**
     * Costruttore
     */
    public AImg( VideoField videoField )
    {
        super( videoField );
    }

    @Override
    public void loadParameters( String parameters )
        throws ActionException
    {
        if( parameters != null )
        {
            // split per separare i parametri di configurazione
            String[] splitted = parameters.split( ";" );
            // Exactly five fields are required: folder, file name, extension, start and end.
            if( splitted.length != 5 )
                throw new ActionException( ExceptionType.ERROR, String.format( Messages.getString( "error.video.parmsmalformed" ), getSymbolicName() ), null );

            // path immagini
            folder = splitted[ 0 ];

            // nome file immagine
            fileName = splitted[ 1 ];

            // estenzione file
            extension = splitted[ 2 ];

            try
            {
                // start substring
                substringStart = new Integer( splitted[ 3 ] );

                // fine substring
                substringEnd = new Integer( splitted[ 4 ] );
            }
            catch( Exception e )
            {
                throw new ActionException( ExceptionType.ERROR, String.format( Messages.getString( "error.video.parmsmalformed" ), getSymbolicName() ), e );
            }
        }
    }

    @Override
    public void startAction()
    {
        try
        {
            Control widgetControl = videoField.getCustomWidgetAttached().getInternalWidget();

            // costruisce il path di base e completo
            String pathName = folder + File.separator + fileName;
            VideoFile videoFile = getVideoField().getFather().getFather();
            // $LIBFILE$ is replaced before $FIELD$, so a field value containing "$LIBFILE$" is not
            // expanded.
            pathName = pathName.replace( "$LIBFILE$", videoFile.getFileLibName() );

            // verifica se nel path è indicato $FIELD$
            if( pathName.contains( "$FIELD$" ) )
            {
                // recupera il valore del campo
                String fieldValue = "";
                if( widgetControl instanceof Text )
                    fieldValue = ((Text) widgetControl).getText();
                else if( widgetControl instanceof Label )
                    fieldValue = ((Label) widgetControl).getText();

                // Trimming runs only when at least one offset is set, so 0;0 uses the whole value.
                if( substringStart != 0 || substringEnd != 0 )
                    fieldValue = sliceValue( fieldValue );

                // rimpiazza i caratteri interdetti
                fieldValue = stripForbiddenChars( fieldValue );

                // rimpiazza il nome campo nel path
                pathName = pathName.replace( "$FIELD$", fieldValue );
            }

            if( pathName.contains( "$ENV_IMAGES_PATH$" ) )
            {
                // recupera il path delle immagini dell'extension attualmente installata
                String extensionPath = videoFile.getManager().getManager().getManager().getExtensionMgr().getEnvImagesPath();

                // When there is no images path, the placeholder stays in the path.
                if( extensionPath != null )
                {
                    // sostituisce il segnaposto con il path delle immagini
                    pathName = pathName.replace( "$ENV_IMAGES_PATH$", extensionPath );
                }
            }

            // recupera la lista dei file immagine
            File[] realFiles = findFiles( pathName, extension );

            // apre il dialog per visualizzare le immagini
            CustImageViewer dialog = new CustImageViewer( widgetControl.getShell() );
            dialog.open( realFiles );
        }
        catch( IntViewException e )
        {
            throw rethrowUnchecked( e );
        }
        catch( Exception e )
        {
            throw rethrowUnchecked( new ActionException( ExceptionType.ERROR, Messages.getString( "error.video.imgview" ), e ) );
        }
    }

    /**
     * Pulisce un nome da caratteri non ammessi dal FILE SYSTEM
     */
    private static String stripForbiddenChars( String fieldValue )
    {
        // risultato
        StringBuffer cleanName = new StringBuffer();

        // cicla sulla stringa in input per valutare il carattere
        char[] testChars = fieldValue.toCharArray();
        // Characters found in the sorted forbiddenChars array are dropped, and all others are kept
        // in order.
        for( char c : testChars )
            if( Arrays.binarySearch( forbiddenChars, c ) < 0 )
                cleanName.append( c );

        return cleanName.toString();
    }

    /**
     * Toglie pezzi di stringa dalla sinistra e dalla destra
     */
    private String sliceValue( String sourceString )
    {
        if( sourceString == null )
            return null;

        // lunghezza
        int stringLength = sourceString.length();
        if( stringLength == 0 )
            return sourceString;

        int beginning = 0;
        int ending = stringLength;

        // setta i valori di configurazione
        if( substringStart != 0 )
            beginning = substringStart;
        // substringStart removes characters from the left and substringEnd from the right. For
        // example, "ABCDEFG" with start 2 and end 1 becomes "CDEF".
        if( substringEnd != 0 )
            ending = stringLength - substringEnd;

        // verifica di sforamento: in questo caso una stringa vuota (non null)
        if( beginning >= ending )
            return "";

        // ritaglia la stringa
        return sourceString.substring( beginning, ending );
    }

    /**
     * Ritorna l'array dei file reali che corrispondono al path con l'extension
     */
    private File[] findFiles( String pathFile,
                              String extension )
        throws ActionException
    {
        // controllo se l'extension è fissa o da ricercare
        File[] possibleFiles = null;
        // Index 0 is the "automatic" entry. Any other value is used as a fixed extension, and that
        // file is returned without checking that it exists.
        if( !extension.equals( SUPPORTED_IMAGES[ 0 ] ) )   // fisso
        {
            // costruisce il nome completo del file
            possibleFiles = new File[] { new File( pathFile + "." + extension ) };
        }
        else                                    // estraggo la directory padre e il nome del file
        {
            // costruisce il file dalla path completa
            File folderFile = new File( pathFile );

            // se la folder su cui usare il filtro esiste davvero allora si é indicato il path delle sole immagini di quel campo
            // altrimenti si è indicato un path di un elemento con i filtri previsti
            if( folderFile.exists() && folderFile.isDirectory() )
            {
                // usa il filtro per i files
                possibleFiles = folderFile.listFiles( new ImageFileFilter( this ) );
            }
            else
            {
                // trova l'ultimo separatore per separare il nome del file dalla cartella superiore
                int separatorIndex = pathFile.lastIndexOf( File.separatorChar );
                // Otherwise the last path segment is used as the base name and matched against
                // each supported extension in the parent directory.
                String dir = pathFile.substring( 0, separatorIndex );
                String fileName = pathFile.substring( separatorIndex + 1 );

                // setta il filtro ed estrae una lista di file dalla directory padre
                File parentDir = new File( dir );
                // listFiles returns null when the parent directory does not exist.
                possibleFiles = parentDir.listFiles( new ImageNameFilter( this, fileName ) );
            }

            // verifica su quanto lungo é l'array dei path
            if( possibleFiles == null || possibleFiles.length == 0 )
                throw new ActionException( ExceptionType.WARNING, String.format( Messages.getString( "default.error.filenotfound" ), pathFile ), null );
        }

        return possibleFiles;
    }

    /**
     * Ritorna il symbolic name del'azione
     */
    public static String getSymbolicName()
    {
        return Messages.getString( "text.video.imgshow" );
    }

    /**
     * Ritorna l'editor per le generiche custom action
     */
    public static synchronized GenericCustomActionEditor getEditor()
    {
        return new AImgEditor();
    }

    // rilancia un'eccezione checked senza doverla dichiarare
    @SuppressWarnings( "unchecked" )
    private static <T extends Throwable> RuntimeException rethrowUnchecked( Throwable thrown )
        throws T
    {
        throw (T) thrown;
    }
}
