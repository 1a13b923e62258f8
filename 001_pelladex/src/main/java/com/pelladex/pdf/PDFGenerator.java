/*
 * Converts a text file with row-numbered lines into a PDF, and can also send it to a printer. The
 * constructor picks layout multipliers and a font size from the CPI argument and builds a factory
 * from them. It then calls gestFile, which reads the input line by line and collects rows into a
 * page buffer whose slots are overlaid by mergeRow. When the row number goes backwards, gestFile
 * flushes the buffer to the PDFManager through addAllRows. At the end it asks the manager to write
 * the PDF. main parses the command-line arguments and turns a failed conversion into exit status
 * 1.
 */
package com.pelladex.pdf;

import com.pelladex.pdf.printer.PrinterParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class PDFGenerator {

    /**
     * Set only when gestFile throws; main reads it to choose the exit status.
     */
    private boolean failed;

    /**
     * Starts from the defaults (column multiplier 5.38462, row multiplier 8, font "9") and
     * overrides them for CPI "15", "14" or "9". Any other value, or null, keeps the defaults.
     * Example: cpi "14" with 80 columns gives 4.8, font "8" and row multiplier 12, because 80 <
     * 133.
     */
    public PDFGenerator( String inputFile, String outputFileName, int rows, int cols, String extResources, String cpi, PrinterParameters parameters ) {
        PDFParms parms = new PDFParms();
        parms.setColmult(5.38462);
        parms.setRowmult(8);
        parms.setFontdim("9");
        if( cpi != null && cpi.equals("15") ) {
            parms.setColmult(4.2);
            parms.setFontdim("7");
            if( cols < 133 ) 
                parms.setRowmult(12);
        }
        if( cpi != null && cpi.equals("14") ) {
            parms.setColmult(4.8);
            parms.setFontdim("8");
            if( cols < 133 ) 
                parms.setRowmult(12);
        } else if( cpi != null && cpi.equals("9") ) {
            parms.setColmult(6.0118);
            parms.setFontdim("10");
            if( cols < 133 ) 
                parms.setRowmult(11);
        }

        // The printer parameters share the same PDFParms instance as the factory, so both see
        // identical multipliers.
        if( parameters != null )
            parameters.setPDFParms(parms);

        PDFFactory pf = PDFFactory.getFactory(parms);

        try {
            // Any failure, including a malformed input line, is printed here. The constructor
            // then returns normally and main exits with status 1.
            gestFile(pf, inputFile, outputFileName, rows, cols, extResources, parameters );
        } catch( Exception ex ) {
            ex.printStackTrace();
            failed = true;
        }
        
    }


    /**
     * Each input line has a 3-character absolute row field, then a 1-character increment, then the
     * text from index 4 on. Example: "005 A" sets row 5, and a following "   2B" gives row 5+2 = 7
     * with text "B". A blank row field keeps the previous row number, so increments accumulate.
     */
    public void gestFile(PDFFactory pf, String inputFile, String outputFileName, int rowsPerPage, int colsPerPage, String extResources, PrinterParameters parameters) throws IOException {

        
        PDFManager pdfManager = new PDFManager(pf, rowsPerPage, colsPerPage, extResources );

        int lineNum = 0;
        // 999 makes the first line always look like a row that went backwards. That first pass
        // calls addAllRows with a null buffer, which returns at once, and then allocates the first
        // buffer.
        int lastRowNum = 999;
        String rows[] = null;
        // A -1 in either printer dimension is replaced by the page size passed to this method.
        if( parameters != null ) {
            if( parameters.getPageRows() == -1 )
                parameters.setPageRows( rowsPerPage );
            if( parameters.getPageCols() == -1 )
                parameters.setPageCols( colsPerPage );
        }

        String line;
        RandomAccessFile randomFile = new RandomAccessFile( inputFile, "r" );
        
        File outputFile = new File(outputFileName);
        if (!outputFile.exists()) {
            outputFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream( outputFileName );
        	
        String rowSta, colSta;
        while( (line = randomFile.readLine()) != null ) {
            rowSta = line.substring( 0, 3 );
            if( !rowSta.equals( "   " ) )
                lineNum = Integer.parseInt( rowSta );
            // Pads a 3-character line so that the substring calls at columns 3–4 and from 4 do not
            // run past its end.
            if( line.length() < 4 )
                line += "  ";
            colSta = line.substring( 3, 4 );
            if( !colSta.equals( " " ) )
                lineNum += Integer.parseInt( colSta );
            // A lower row number than the previous line marks a new page. The full buffer is
            // flushed before a fresh array of rowsPerPage slots replaces it, and row n is stored
            // at index n-1.
            if( lineNum < lastRowNum ) {
                addAllRows( rows, pdfManager );
                rows = new String[rowsPerPage];
            }
            lastRowNum = lineNum;
            mergeRow( rows, line.substring( 4, line.length() ), lineNum );
        }
        // Flushes the last page, which no backwards row number has triggered. generatePDF then
        // writes the file and closes fos.
        addAllRows( rows, pdfManager );
        pdfManager.generatePDF(outputFileName, fos, parameters );

        randomFile.close();

    }

    /**
     * Overlays row onto any text already stored for the same row number. The result is as long as
     * the longer of the two strings. The existing non-space characters are copied first, then
     * those of the new row, so the new row wins where both have text. Example: "AB  " merged with
     * "  CD" gives "ABCD", and "AB" merged with "X" gives "XB".
     */
    private static void mergeRow( String rows[], String row, int rowNum ) {
        if( rows[rowNum - 1] == null ) {
            rows[rowNum - 1] = row;
        } else {
            int rowLength = row.length();
            if( rows[rowNum - 1].length() > rowLength )
                rowLength =rows[rowNum - 1].length();
            char c[] = new char[rowLength];
            Arrays.fill( c, ' ' );            
            char d[] = rows[rowNum - 1].toCharArray();
            for( int p = 0; p < d.length; p++ )
                if( d[p] != ' ' )
                    c[p] = d[p];

            d = row.toCharArray();
            for( int p = 0; p < d.length; p++ )
                if( d[p] != ' ' )
                    c[p] = d[p];
            rows[rowNum - 1] = new String( c );
        }
    }

    /**
     * Sends each non-null slot with its 1-based row number and passes the whole buffer along. The
     * page collection uses falling row numbers to start new pages.
     */
    private static void addAllRows( String[] rows, PDFManager pdfManager ) {
        if( rows == null )
            return;
        for( int i = 0; i < rows.length; i++ ) {
            if( rows[i] != null ) {
                pdfManager.addRow( rows[i], i + 1, rows );
            }
        }
    }

    /**
     * Positional arguments: input file, output file, rows, columns, print flag, print-as-image
     * flag (read only when printing), optional external-resources file ("null" means none), and
     * optional CPI. A missing or non-numeric argument lands in the catch block, which prints the
     * usage text and exits with 1.
     */
    public static void main( String[] args ) {
        String inputFile;
        String outputFile;
        String extResources     = null;
        String cpi = null;
        try {
            inputFile       = args[0];
            outputFile      = args[1];
            int rowsPerPage = Integer.parseInt( args[2] );
            int colsPerPage = Integer.parseInt( args[3] );
            boolean print   = Boolean.parseBoolean( args[4] );

            if( args.length > 6 )
                if( !(args[6]).equals( "null" ) )
                    extResources = args[6];
            
            if( args.length > 7 )
                cpi = args[7];
            
            PrinterParameters printerParameters = null;
            if( print ) {
                printerParameters = new PrinterParameters();
                printerParameters.setPageCols( colsPerPage );
                printerParameters.setPageRows( rowsPerPage );
                printerParameters.setPrinterName( null );
                printerParameters.setPrintJobName( "VELAPRINT" );
                printerParameters.setPrintAsImage( Boolean.parseBoolean( args[5] ));
            }
            PDFGenerator convertiFile = new PDFGenerator( inputFile, outputFile, rowsPerPage, colsPerPage, extResources, cpi, printerParameters );
            if( convertiFile.failed )
                System.exit( 1 );
        }catch( Exception e ) {
            System.out.println( "I parametri passati non sono corretti! \nI parametri richiesti sono:" );
            System.out.println( "1 - File di input" );
            System.out.println( "2 - File di output" );
            System.out.println( "3 - Numero di righe per pagina" );
            System.out.println( "4 - Numero di colonne per pagina" );
            System.out.println( "5 - Stampare il file true-false" );
            System.out.println( "6 - Se stampa stampare come immagine true-false" );
            System.out.println( "7 - File contenente le risorse esterne (opzionale) [null - nessuno]" );
            System.out.println( "8 - CPI (10 Normale  15 Compresso 9/14 particolari) (Opzionale)" );
            System.exit( 1 );
        }
        System.exit( 0 );
    }

}
