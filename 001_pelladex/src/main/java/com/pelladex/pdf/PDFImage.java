/*
 * Abstract base for an image object placed on a page. It holds a position (col, row), a size, a
 * scope, and two groups of settings named "if" and "sost". propertyFromXML fills these settings
 * from the child elements of an XML node, dispatching on each element's name to the matching
 * setter. The constructor calls init, which takes a new image number from the shared parameters
 * and builds a companion PDFStreamLength through the factory. Subclasses provide generaClasse and
 * the file, colour flag and byte content exposed by the getters. setScope reports changes through
 * lazily created PropertyChangeSupport, and the public add, remove and fire methods all delegate
 * to it.
 */
package com.pelladex.pdf;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class PDFImage extends PDFClass {

    /**
     * As a Java literal this is \$VALUE\$, which a regular expression reads as the literal text
     * $VALUE$.
     */
    public static final String SOST_STRING = "\\$VALUE\\$";
    
    private int height = 0;
	private int width = 0;

	/**
	 * Separate PDF object built in init, and always non-null after construction. PDFManager writes
	 * it right after its image.
	 */
	private PDFStreamLength streamLength = null;
	/**
	 * Taken from getParms().getNewImageNum(), so each image built from the same parameters draws
	 * its own number from that counter.
	 */
	private int imgNbr=0;

	private float col=0;
	private float row=0;

	/**
	 * Row and column range of the "if" group, set from the ifRow, ifFromCol and ifToCol XML
	 * elements. They stay 0 when the XML omits them.
	 */
	private int ifRow = 0;
	private int ifFromCol = 0;
	private int ifToCol = 0;

	/**
	 * Page, row and column range of the "sost" group. Of this group, sostValue is the only field
	 * that XML does not fill.
	 */
	private int sostPage = 0;
	private int sostRow = 0;
	private int sostFromCol = 0;
	private int sostToCol = 0;

	private String ifOperator = null;
	private String sostValue = null;
	private String ifValue = null;

	private String scope = new String();

	//   Support used for notifying listeners of attribute changes on this component
	protected transient PropertyChangeSupport propertyChange;
	protected String file = null;
	protected boolean fieldColor = false;


	protected byte[] imageContent = null;

	/**
	 * init can call getParms() because the superclass constructor has already run at this point.
	 */
	public PDFImage(PDFFactory pdfFactory) {
		super(pdfFactory);
        init();
	}

	public synchronized void addPropertyChangeListener( PropertyChangeListener listener ){
		getPropertyChange().addPropertyChangeListener( listener );
	}

	public synchronized void addPropertyChangeListener( String propertyName, PropertyChangeListener listener ){
		getPropertyChange().addPropertyChangeListener( propertyName, listener );
	}

	public void firePropertyChange( PropertyChangeEvent evt ){
		getPropertyChange().firePropertyChange( evt );
	}

	public void firePropertyChange( String propertyName, int oldValue, int newValue ){
		getPropertyChange().firePropertyChange( propertyName, oldValue, newValue );
	}

	public void firePropertyChange( String propertyName, Object oldValue, Object newValue ){
		getPropertyChange().firePropertyChange( propertyName, oldValue, newValue );
	}

	public void firePropertyChange( String propertyName, boolean oldValue, boolean newValue ){
		getPropertyChange().firePropertyChange( propertyName, oldValue, newValue );
	}

	@Override
	protected abstract void generaClasse();

	public float getCol() {
		return col;
	}

	public int getHeight() {
		return height;
	}

	public int getImgNbr() {
		return imgNbr;
	}

	/**
	 * Creates the support object on first use. Every listener and fire method goes through this
	 * getter.
	 */
	protected PropertyChangeSupport getPropertyChange(){
		if( propertyChange == null ){
			propertyChange = new java.beans.PropertyChangeSupport( this );
		}
		return propertyChange;
	}

	public float getRow() {
		return row;
	}

	public String getScope() {
		return scope;
	}

	public PDFStreamLength getStreamLength() {
		return streamLength;
	}

	public int getWidth() {
		return width;
	}

	public synchronized boolean hasListeners( String propertyName ){
		return getPropertyChange().hasListeners( propertyName );
	}

	public synchronized void removePropertyChangeListener( PropertyChangeListener listener ){
		getPropertyChange().removePropertyChangeListener( listener );
	}

	public synchronized void removePropertyChangeListener( String propertyName, java.beans.PropertyChangeListener listener ){
		getPropertyChange().removePropertyChangeListener( propertyName, listener );
	}

	public void setCol( float newCol ) {
		col = newCol;
	}

	/**
	 * Obtains the factory from this object rather than from a field, then builds the stream-length
	 * object.
	 */
	private synchronized void init() {
		imgNbr = getParms().getNewImageNum();
		streamLength = (PDFStreamLength)PDFFactory.getFactory(this).buildPDFClass(PDFStreamLength.class);
	}

	public void setHeight( int newHeight ) {
		height = newHeight;
	}

	public void setRow( float newRow ) {
		row = newRow;
	}

	/**
	 * Fires a "scope" event with the old and new values. PropertyChangeSupport skips the event
	 * when both values are equal and non-null.
	 */
	public void setScope( String newScope ) {

		String oldValue = scope;
		scope = newScope;
		firePropertyChange( "scope", oldValue, newScope );

	}

	public void setWidth( int newWidth ) {
		width = newWidth;
	}

	/**
	 * Reads each child element's first child as its text. Children with other names, whitespace
	 * text nodes included, are ignored. An element without content makes getFirstChild() return
	 * null, and non-numeric text in a numeric field throws NumberFormatException. Both stop the
	 * loop part way through, leaving the earlier settings applied.
	 */
	public void propertyFromXML( Node PDFClassNode ) {

		NodeList classProperty = PDFClassNode.getChildNodes();
		org.w3c.dom.Node propertyNode = null;

		for(int propertyCnt = 0; propertyCnt < classProperty.getLength(); propertyCnt++ ) {

			propertyNode = classProperty.item( propertyCnt );

			if( propertyNode.getNodeName().equals( "col" ) ) 
				setCol( new Float( propertyNode.getFirstChild().getNodeValue() ).floatValue() );
			else if( propertyNode.getNodeName().equals( "row" ) ) 
				setRow( new Float( propertyNode.getFirstChild().getNodeValue() ).floatValue() );
			else if( propertyNode.getNodeName().equals( "height" ) ) 
				setHeight( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );
			else if( propertyNode.getNodeName().equals( "width" ) ) 
				setWidth( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );
			else if( propertyNode.getNodeName().equals( "scope" ) ) 
				setScope( propertyNode.getFirstChild().getNodeValue() );
			else if( propertyNode.getNodeName().equals( "ifRow" ) ) 
				setIfRow( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );
			else if( propertyNode.getNodeName().equals( "ifFromCol" ) ) 
				setIfFromCol( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );
			else if( propertyNode.getNodeName().equals( "ifToCol" ) ) 
				setIfToCol( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );
			else if( propertyNode.getNodeName().equals( "ifOperator" ) ) 
				setIfOperator( propertyNode.getFirstChild().getNodeValue() );
			else if( propertyNode.getNodeName().equals( "ifValue" ) ) 
				setIfValue( propertyNode.getFirstChild().getNodeValue() );
			else if( propertyNode.getNodeName().equals( "sostPage" ) ) 
				setSostPage( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );
			else if( propertyNode.getNodeName().equals( "sostRow" ) ) 
				setSostRow( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );
			else if( propertyNode.getNodeName().equals( "sostFromCol" ) ) 
				setSostFromCol( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );
			else if( propertyNode.getNodeName().equals( "sostToCol" ) ) 
				setSostToCol( new Integer( propertyNode.getFirstChild().getNodeValue() ).intValue() );

		}

	}

	public int getIfFromCol() {
		return ifFromCol;
	}

	public void setIfFromCol(int ifFromCol) {
		this.ifFromCol = ifFromCol;
	}

	public String getIfOperator() {
		return ifOperator;
	}

	public void setIfOperator(String ifOperator) {
		this.ifOperator = ifOperator;
	}

	public int getIfRow() {
		return ifRow;
	}

	public void setIfRow(int ifRow) {
		this.ifRow = ifRow;
	}

	public int getIfToCol() {
		return ifToCol;
	}

	public void setIfToCol(int ifToCol) {
		this.ifToCol = ifToCol;
	}

	public String getIfValue() {
		return ifValue;
	}

	public void setIfValue(String ifValue) {
		this.ifValue = ifValue;
	}

	public int getSostRow() {
		return sostRow;
	}

	public void setSostRow(int sostRow) {
		this.sostRow = sostRow;
	}

	public int getSostFromCol() {
		return sostFromCol;
	}

	public void setSostFromCol(int sostFromCol) {
		this.sostFromCol = sostFromCol;
	}

	public int getSostToCol() {
		return sostToCol;
	}

	public void setSostToCol(int sostToCol) {
		this.sostToCol = sostToCol;
	}

	public String getSostValue() {
		return sostValue;
	}

	/**
	 * Write-once: the value is taken only while the field is still null. For example,
	 * setSostValue("A") followed by setSostValue("B") leaves "A".
	 */
	public void setSostValue(String sostValue) {
		if( this.sostValue == null )
			this.sostValue = sostValue;
	}

	public int getSostPage() {
		return sostPage;
	}

	public void setSostPage(int sostPage) {
		this.sostPage = sostPage;
	}
	
	public String getFile() {
		return file;
	}
	
    public byte[] getImageContent() {
		return imageContent;
	}
	
	public boolean isFieldColor() {
		return fieldColor;
	}
	
}
