/*
 * Swing table model that maps parameter numbers 1 to 255 to symbolic names, loaded from and saved
 * to an XML file in the query's base folder. The constructor loads the file, and edits to column 0
 * go through setValueAt, which also builds the "from" and "to" variants of each name. getNames
 * lists the rows that have a name, and getProperty resolves any of a row's three names to a
 * "qif"-prefixed key in a Properties set.
 */
package com.pelladex.query.business;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Tabella contenente i numeri dei parametri (da 1 a N) associati ad un nome simbolico
 */
public class IDBParNumMap extends AbstractTableModel {

	/** ID seriale per la classe */
	private static final long serialVersionUID = 1L;

	/**
	 * Each row is {name, name + FROM, name + TO}. The array grows only as rows are set, so it can
	 * be shorter than 255 rows and can contain null rows.
	 */
	private String[][] names = null;
	
	private IDBQuery query = null;
	
	/** Nome del file dove sono salvati i parametri della query */
	public static final String PARAM_FILE_NAME = "mapping.xmp";
	
	/** Node XML del nome del mapping */
	public static final String XML_MAPPING = "Mapping";
	
	/** Suffisso del nome simbolico per indicare il parametro di INIZIO della variabile */
	public static final String FROM = " - Da";

	/** Suffisso del nome simbolico per indicare il parametro di FINE della variabile */
	public static final String TO = " - A";
	
	public IDBParNumMap(IDBQuery query) {

		this.query = query;
		loadMapping() ;
	}

	@Override
	public int getRowCount() {

		// The row count is fixed at 255 whatever the array length, and rows past the end of the
		// array show "".
		return 255 ;
	}

	@Override
	public int getColumnCount() {
		return 2;
	}

	@Override
	public Object getValueAt(int row, int col) {	
		
		if( col==0 && names.length>row && names[row]!=null && names[row][0]!=null )
			return names[row][0] ; 
		else if( col==1 )
			return new Integer(row+1) ;
		else
		return "" ;

	}

	@Override
	public String getColumnName( int col ) {
		
		switch( col ) {
		case 0: return "Nome simbolico parametro";
		case 1: return "Numero parametro";
		default:
			break;
		}

		return "";
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Solo la colonna del nome simbolico è modificabile
		if( columnIndex==0 )
			return true;
		else
			return false ;
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object v, int row, int col) {
		
		switch( col ) {
		case 0:
			// For an array of length 2, setting row 4 grows it to length 5 and leaves rows 2 and 3
			// null.
			if( names.length < row+1 )			
				names = Arrays.copyOf(names, row+1);
			if( names[row] == null )
				names[row] = new String[3] ;
			
			names[row][0] = v.toString() ; 
			names[row][1] = names[row][0] + FROM ;
			names[row][2] = names[row][0] + TO ;
			break;
		default:
			break;
		}
	}

	/**
	 * Salva il modello su file XML
	 * @throws IOException in caso di errore di scrittura
	 */
	public void saveToXML() throws IOException {
		
		// The stream is ISO-8859-1, which matches the encoding written in the XML declaration.
		OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File( query.getQueryBasePath() + File.separator + PARAM_FILE_NAME)), "8859_1") ;
		out.write("<?xml version=\"1.0\" ");
		out.write("encoding=\"ISO-8859-1\"?>\r\n");
		out.write( "<IDBMappings>\r\n" ) ;

		if( names != null )
			for( int i=0; i<names.length; i++ ) {
				if( names[i]!=null && names[i][0]!=null && !names[i][0].isEmpty() ) {
					// Both the index attribute and num hold the zero-based row, not the displayed
					// parameter number. loadMapping reads only num.
					out.write( "<" + XML_MAPPING + " index=\"" + i + "\">\r\n" ) ;

					out.write( "      <num>" );
					out.write( new Integer( i ).toString() );
					out.write( "</num>\r\n" );

					out.write( "      <name>" );
					out.write( IDBQuery.escapeXml( names[i][0] ) );
					out.write( "</name>\r\n" );

					out.append(  "</" + XML_MAPPING + ">\r\n" ) ;
				}
			}
		out.write("</IDBMappings>\r\n");
		out.flush();
		out.close();
	}

	/**
	 * Carica il modello da file XML
	 */
	private void loadMapping() {

		File f ;
		Document doc ;

		try {
			// Resetta tutti i parametri
			names = new String[0][3];
		
			if( !(f=new File( query.getQueryBasePath() + File.separator + PARAM_FILE_NAME )).exists() ) 
				return ;

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance() ;
			// The parser does not load external general or parameter entities.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false ) ;
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false ) ;
			DocumentBuilder docB = factory.newDocumentBuilder() ;
			doc = docB.parse( f ) ;

			NodeList nodes = doc.getElementsByTagName( XML_MAPPING ) ;
			int i=0 ;
			Node n1 ;
			NodeList nodesItem ;
			// A name is stored at the last num read, so num must come before name in each Mapping
			// element, and i carries over from one Mapping element to the next.
			for( int j=0; j<nodes.getLength(); j++ ) {
				nodesItem = nodes.item( j ).getChildNodes()  ;
				for( int k=0; k<nodesItem.getLength() ; k++ ) {
					if( (n1=nodesItem.item( k )).getNodeName().equals("num") )	
						i = Integer.parseInt( n1.getFirstChild().getNodeValue() ) ;
					else if( n1.getNodeName().equals("name") )
						setValueAt( n1.getFirstChild().getNodeValue(), i, 0 ) ;
				}
			}
		
		} catch (Throwable e) {
			// Every failure, including checked ones such as IOException, reaches the constructor's
			// caller unchanged without being declared.
			throw sneakyThrow( e ) ;
		}
		
		return ;
	}

	/**
	 * Returns the stored row arrays themselves, in row order, without null rows or rows with an
	 * empty name, so the row positions are lost.
	 */
	public String[][] getNames() {
		Vector<String[]> v = new Vector<String[]>() ; 
		
		for( String[] s : names ) 
			if( s!=null && !s[0].isEmpty() )
				v.add( s ) ;
		
		String[][] s = new String[v.size()][] ;
		for( int i=0; i<s.length; i++ )
			s[i] = v.elementAt( i );
		
		return s;
	}

	public String getProperty(Properties parValori, String filterValue) {

		if( filterValue==null || filterValue.isEmpty() ) return null ;

		int x=-1, y=-1 ;
		
		// Matches the base name and both variants of every row. When several rows match, the last
		// one wins.
		for( int i=0; i<names.length; i++ )
			if( names[i]!=null )
				for( int j=0; j<names[i].length; j++ )
					if( names[i][j].equals( filterValue ) ) {
						x=i ;
						y=j ;
					}
		
		if( x==-1 ) return null ;
			
		String s ;
		// For the row {"Data", "Data - Da", "Data - A"} and the filter "Data - A", y is 2, so
		// "qifData" is tried first and then "qifData - A". When the base name matches, only the
		// base key is tried.
		if( (s=parValori.getProperty( "qif" + names[x][0] ))==null && y!=0 )
			s = parValori.getProperty( "qif" + names[x][y] ) ;
		
		return s ;
	}

	/** Rilancia l'eccezione senza doverla dichiarare */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Because of erasure the cast is not checked at run time, so the Throwable is rethrown as
		// it is. The return type lets callers write throw in front of the call.
		throw (T) thrown;
	}

}
