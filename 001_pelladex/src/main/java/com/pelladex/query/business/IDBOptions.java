/*
 * Holds the display options of a query result (a title, two axis titles, a left-join flag and a
 * chart type) and saves and restores them as an XML fragment. getXML writes one child element per
 * option, and propertyFromXML reads the same element names back from a DOM node. getPrintTitle
 * gives the title with the current date inserted in place of a placeholder.
 */
package com.pelladex.query.business;

import com.pelladex.query.interfaces.IDBSaveRestore;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IDBOptions implements IDBSaveRestore {
	
	public String getAsseXTit() {
		return asseXTit;
	}

	public void setAsseXTit(String asseXTit) {
		this.asseXTit = asseXTit;
	}

	public String getAsseYTit() {
		return asseYTit;
	}

	public void setAsseYTit(String asseYTit) {
		this.asseYTit = asseYTit;
	}

	private String title=null;

	private String asseXTit=null;
	
	private String asseYTit=null;
	
	/** Indica se per l'elaborazione è attivo il Join a SINISTRA */
	private boolean leftJoin=true;

	/** Tipo di grafico utilizzato */
	private int  graphType = 0;
	
	/** Grafico a barre */
	public static final int GRAF_BARRE = 1;

	/** Grafico a torta */
	public static final int GRAF_TORTA = 2;

	/** Grafico ad area */
	public static final int GRAF_AREA = 3;
	
	/** Grafico a linea */
	public static final int GRAF_LINEA = 4;

	/** Grafico a punti */
	public static final int GRAF_PUNTO = 5;

	
	/** Costruttore */
	public IDBOptions() {
		title = "" ;
		leftJoin = true ;
		// The field initialiser gives 0, but each new instance starts as a bar chart.
		graphType = GRAF_BARRE ;

		asseXTit =  "";
		asseYTit =  "";

	}

	/**
	 * @return il titolo da riportare in stampa
	 */
	public String getPrintTitle() {

		int i ;
		String s = title ;
		// Only the first "$DATE$" is replaced, and 6 is the placeholder's length. For "Vendite
		// $DATE$ totale", i is 8 and the text from index 14 on (" totale") is kept after the date
		// in dd-MM-yyyy form.
		if( (i=s.indexOf( "$DATE$" ))!=-1 ) {
			SimpleDateFormat df = new SimpleDateFormat( "dd-MM-yyyy" ); 
			String d = df.format( Calendar.getInstance().getTime() );
			s = s.substring( 0, i ) + d + s.substring( i+6 );
		}

		return s ;
	}

	public boolean isLeftJoin() {
		return leftJoin;
	}

	public void setLeftJoin(boolean leftJoin) {
		this.leftJoin = leftJoin;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the graphType
	 */
	public int getGraphType() {
		return graphType;
	}

	/**
	 * @param graphType the graphType to set
	 */
	public void setGraphType(int graphType) {
		this.graphType = graphType;
	}

	@Override
	public String getXML() {

		// Text values are escaped so that propertyFromXML can read them back.
		StringBuffer p = new StringBuffer() ;

		p.append( "  <title>" ) ;
		p.append( IDBQuery.escapeXml( title ) ) ;
		p.append( "</title>\r\n" ) ;

		p.append( "  <asseXTit>" ) ;
		p.append( IDBQuery.escapeXml( asseXTit ) ) ;
		p.append( "</asseXTit>\r\n" ) ;

		p.append( "  <asseYTit>" ) ;
		p.append( IDBQuery.escapeXml( asseYTit ) ) ;
		p.append( "</asseYTit>\r\n" ) ;

		p.append( "  <leftJoin>" ) ;
		// The flag and the chart type go out as plain text, so propertyFromXML reads them back
		// with Boolean.valueOf and Integer.parseInt.
		p.append( Boolean.toString( leftJoin ) ) ;
		p.append( "</leftJoin>\r\n" ) ;

		p.append( "  <graphType>" ) ;
		p.append( graphType ) ;
		p.append( "</graphType>\r\n" ) ;

		return p.toString() ;
	}



	/**
	 * Applies each node in turn, so a later node overwrites values set by an earlier one. A null
	 * or empty list leaves every option unchanged.
	 */
	public void propertyFromXML(NodeList item) {
		if( item == null || item.getLength() == 0 ) 
			return ;
		for( int i=0; i<item.getLength() ; i++ ) {
			propertyFromXML( item.item( i ) ) ;
		}
	}

	@Override
	public void propertyFromXML(Node node) {

		NodeList nl = node.getChildNodes() ;
		Node n ;
		// Children with other names, such as whitespace text nodes, are skipped, and options
		// missing from the XML keep their current values.
		for( int i=0; i<nl.getLength(); i++ ) {
			n = nl.item( i ) ;

			if( n.getNodeName().equals("title") ) {

				// An empty element gives "" rather than null, so a blank title survives a save and
				// reload.
				if( n.hasChildNodes() ) 
					title = n.getFirstChild().getNodeValue() ;
				else
					title = "" ;
			}

			else if( n.getNodeName().equals("asseXTit") ) {

				if( n.hasChildNodes() ) 
					asseXTit = n.getFirstChild().getNodeValue() ;
				else
					asseXTit = "" ;
			} 
			
			else if( n.getNodeName().equals("asseYTit") ) {

				if( n.hasChildNodes() ) 
					asseYTit = n.getFirstChild().getNodeValue() ;
				else
					asseYTit = "" ;
			} 
			else if( n.getNodeName().equals("leftJoin") ) {

				// Boolean.valueOf gives true only for "true" in any letter case; any other text
				// sets the flag to false.
				leftJoin = Boolean.valueOf( n.getFirstChild().getNodeValue() ) ;
			} 

			else if( n.getNodeName().equals("graphType") ) {
				// Text that is not an integer makes parseInt throw NumberFormatException.
				graphType = Integer.parseInt( n.getFirstChild().getNodeValue() ) ;
			} 

		}

	}


}
