/*
 * Holds the settings of one rectangle on a PDF page: start and end coordinates, edge height and
 * color, inner color, a border flag, font, font size and color, a scope string and a group of
 * if-prefixed values. Both constructors apply the same defaults. propertyFromXML then overwrites
 * the fields named by child elements of an XML node. The rest of the class is plain getters and
 * setters.
 */
package com.pelladex.pdf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PDFSqr {
	private int height = 0;
	/**
	 * row and col hold the start corner and sRow and sCol the end corner, as propertyFromXML maps
	 * them.
	 */
	private float row = 0;
	private float col = 0;
	/**
	 * Colors are kept as strings of three space-separated numbers; resetDefaults sets both edge
	 * and inner colors to "0.00 0.00 0.00".
	 */
	private String bColor = new String();
	private boolean extCoord = false;
	private String iColor = new String();		// colore riempimento interno
	private float sCol = 0;
	/**
	 * resetDefaults leaves scope alone, so it stays an empty string until set.
	 */
	private String scope = new String();
	/**
	 * Starts as an empty string, but resetDefaults replaces it with null, so getFont returns null
	 * until a font is set.
	 */
	private String font = new String();
	private int fontHeight = 0;
	private float sRow = 0;
	/**
	 * The if-prefixed fields are only stored and returned here, filled from XML elements of the
	 * same names.
	 */
	private int ifRow = 0;
	private int ifFromCol = 0;
	private int ifToCol = 0;
	private String ifOperator = null;
	private String ifValue = null;
	private String fColor = null;

	public PDFSqr() {
		this( "Sqr" );
	}

	/**
	 * Ends in resetDefaults, so every new instance starts with the same values.
	 */
	public PDFSqr( String classTag ) {
		resetDefaults();
	}

	public String getBColor() {
		return bColor;
	}

	public String getFont() {
		return font;
	}

	public float getCol() {
		return col;
	}

	public boolean getExtCoord() {
		return extCoord;
	}

	public int getHeight() {
		return height;
	}

	public int getFontHeight() {
		return fontHeight;
	}

	public String getIColor() {
		return iColor;
	}

	public float getRow() {
		return row;
	}

	public float getSCol() {
		return sCol;
	}

	public String getScope() {
		return scope;
	}

	public float getSRow() {
		return sRow;
	}

	public void setBColor( String bColor ) {
		this.bColor = bColor;
	}

	public void setFont( String font ) {
		this.font = font;
	}

	public void setCol( float col ) {
		this.col = col;
	}

	/**
	 * Sets every field except scope; font, fColor, ifOperator and ifValue become null, so readers
	 * must allow null for them.
	 */
	private void resetDefaults() {
		setHeight( 0 );
		setFontHeight( 0 );
		setRow( 0 );
		setCol( 0 );
		setSRow( 0 );
		setSCol( 0 );
		setExtCoord( false );
		setBColor( "0.00 0.00 0.00" );
		setFont( null );
		setIColor( "0.00 0.00 0.00" );
		setIfRow( 0 );
		setIfFromCol( 0 );
		setIfToCol( 0 );
		setIfOperator( null );
		setIfValue( null );
		setFColor( null );
	}

	public int getIfFromCol() {
		return ifFromCol;
	}

	public void setIfFromCol( int iffromcol ) {
		this.ifFromCol = iffromcol;
	}

	public String getIfOperator() {
		return ifOperator;
	}

	public void setIfOperator( String ifoperator ) {
		this.ifOperator = ifoperator;
	}

	public int getIfRow() {
		return ifRow;
	}

	public void setIfRow( int ifrow ) {
		this.ifRow = ifrow;
	}

	public int getIfToCol() {
		return ifToCol;
	}

	public void setIfToCol( int iftocol ) {
		this.ifToCol = iftocol;
	}

	public String getIfValue() {
		return ifValue;
	}

	public void setIfValue( String ifvalue ) {
		this.ifValue = ifvalue;
	}

	public void setExtCoord( boolean extCoord ) {
		this.extCoord = extCoord;
	}

	public void setHeight( int height ) {
		this.height = height;
	}

	public void setFontHeight( int fontHeight ) {
		this.fontHeight = fontHeight;
	}

	public void setIColor( String iColor ) {
		this.iColor = iColor;
	}

	public void setRow( float sqrRow ) {
		row = sqrRow;
	}

	public void setSCol( float sCol ) {
		this.sCol = sCol;
	}

	public void setScope( String scope ) {
		this.scope = scope;
	}

	public void setSRow( float sRow ) {
		this.sRow = sRow;
	}

	public String getFColor() {
		return fColor;
	}

	public void setFColor( String color ) {
		fColor = color;
	}

	/**
	 * Matches each child's node name against the known element names and skips any other child,
	 * such as whitespace text nodes. The value is the text of the child's first child, so an empty
	 * element throws NullPointerException. Numeric elements throw NumberFormatException on text
	 * that Float or Integer cannot parse. A repeated name overwrites the earlier value, and fields
	 * whose elements are absent keep their defaults.
	 */
	public void propertyFromXML( Node allXMLProperties ) {
		Node singleProperty = null;
		NodeList listOfProperties = allXMLProperties.getChildNodes();
		for( int i = 0; i < listOfProperties.getLength(); i++ ) {
			singleProperty = listOfProperties.item( i );
			// startCol feeds col and endCol feeds sCol, e.g.
			// <startCol>10</startCol><endCol>120.5</endCol> gives col 10.0 and sCol 120.5. border
			// is parsed with Boolean, so only "true" in any letter case sets extCoord; any other
			// text gives false.
			if( singleProperty.getNodeName().equals( "startCol" ) )
				setCol( (new Float( singleProperty.getFirstChild().getNodeValue() )).floatValue() );
			else
			if( singleProperty.getNodeName().equals( "startRow" ) )
				setRow( (new Float( singleProperty.getFirstChild().getNodeValue() )).floatValue() );
			else
			if( singleProperty.getNodeName().equals( "endCol" ) )
				setSCol( (new Float( singleProperty.getFirstChild().getNodeValue() )).floatValue() );
			else
			if( singleProperty.getNodeName().equals( "endRow" ) )
				setSRow( (new Float( singleProperty.getFirstChild().getNodeValue() )).floatValue() );
			else
			if( singleProperty.getNodeName().equals( "edgeHeight" ) )
				setHeight( (new Integer( singleProperty.getFirstChild().getNodeValue() )).intValue() );
			else
			if( singleProperty.getNodeName().equals( "edgeColor" ) )
				setBColor( singleProperty.getFirstChild().getNodeValue() );
			else
			if( singleProperty.getNodeName().equals( "innerColor" ) )
				setIColor( singleProperty.getFirstChild().getNodeValue() );
			else
			if( singleProperty.getNodeName().equals( "border" ) )
				setExtCoord( (new Boolean( singleProperty.getFirstChild().getNodeValue() )).booleanValue() );
			else
			if( singleProperty.getNodeName().equals( "font" ) )
				setFont( singleProperty.getFirstChild().getNodeValue() );
			else
			if( singleProperty.getNodeName().equals( "fontHeight" ) )
				setFontHeight( (new Integer( singleProperty.getFirstChild().getNodeValue() )).intValue() );
			else
			if( singleProperty.getNodeName().equals( "fontColor" ) )
				setFColor( singleProperty.getFirstChild().getNodeValue() );
			else
			if( singleProperty.getNodeName().equals( "scope" ) )
				setScope( singleProperty.getFirstChild().getNodeValue() );
			else
			if( singleProperty.getNodeName().equals( "ifRow" ) )
				setIfRow( (new Integer( singleProperty.getFirstChild().getNodeValue() )).intValue() );
			else
			if( singleProperty.getNodeName().equals( "ifFromCol" ) )
				setIfFromCol( (new Integer( singleProperty.getFirstChild().getNodeValue() )).intValue() );
			else
			if( singleProperty.getNodeName().equals( "ifToCol" ) )
				setIfToCol( (new Integer( singleProperty.getFirstChild().getNodeValue() )).intValue() );
			else
			if( singleProperty.getNodeName().equals( "ifOperator" ) )
				setIfOperator( singleProperty.getFirstChild().getNodeValue() );
			else
			if( singleProperty.getNodeName().equals( "ifValue" ) )
				setIfValue( singleProperty.getFirstChild().getNodeValue() );
		}
	}
}
