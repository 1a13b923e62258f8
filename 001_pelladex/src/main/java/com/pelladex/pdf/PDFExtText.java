/*
 * Holds one extra text item: its text, position, font code, height, scope, colour, transparency,
 * rotation and a set of if-fields, each with a getter and setter and no logic beyond storing
 * values. PDFExtObjCollection builds one per TXT row or TXT element. It either calls the setters
 * with fixed-column values or hands the element to propertyFromXML, which maps child element names
 * onto the same setters.
 */
package com.pelladex.pdf;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Oggetto eccezionale da proporre al normale template in modo tale che sia
 * manipolabile come una costante ma che sia modificabile dal mondo esterno
 */
public class PDFExtText {


    /* Altezza del font */
    private int fieldHeight=0; 
    /**
     * Row and column are floats so XML positions can carry decimals, for example <row>12.5</row>;
     * fixed-column rows only ever supply whole numbers.
     */
    private float fieldRow=0;
    private float fieldCol=0;
    /**
     * The if-fields are only stored and returned here; nothing in this class evaluates them, and
     * their defaults are 0 for the numbers and null for operator and value.
     */
    private int ifRow=0;
    private int ifFromCol=0;
    private int ifToCol=0;
    private String ifOperator = null;
    private String ifValue = null;
    private int degree =0;
    private String fieldText=new String();
    /**
     * Font and scope start as empty strings and setDefaults never touches them, so an item built
     * without a font or scope reports "" rather than null.
     */
    private String fieldFont=new String("");
    private String fieldScope=new String();
    private String fColor=null;
    private String alpha=null;
    
    



/**
 * Genero con parametri di default
 */
public PDFExtText() {
    this("ExtText");
}
/**
 * Genero con parametri di default, il tipo non viene usato
 * @param type
 */
public PDFExtText(String type) {
    // The type argument is ignored; every instance starts from the same defaults whatever string
    // is passed.
    super();
    setDefaults();
}

public float getCol() {
    return fieldCol;
}

public String getFont() {
    return fieldFont;
}

public int getHeight() {
    return fieldHeight;
}



public float getRow() {
    return fieldRow;
}

public String getScope() {
    return fieldScope;
}



public String getText() {
    return fieldText;
}

/**
 * @param col
 */

public void setCol(float col) {
    fieldCol = col;
}


/**
 * setta le variabili di default
 */
private void setDefaults() {
    setHeight(0);
    setRow(0);
    setCol(0);
    setIfRow(0);
    setIfFromCol(0);
    setIfToCol(0);
    setIfOperator(null);
    setIfValue(null);
    setDegree(0);
    setText("");
    setFColor(null);
    setAlpha(null);
}

/**
 * @param font
 */

public void setFont(String font) {
    fieldFont = font;
}


    /**
     * @param height
     */ 
    public void setHeight(int height) {
        fieldHeight = height;
    }

    /**
     * @param row
     */
    
    public void setRow(float row) {
        fieldRow = row;
    }

    /**
     * @param scope
     */
    public void setScope(String scope) {
        fieldScope = scope;
    }
    /**
     * @param text
     */
    public void setText(String text) {
        fieldText = text;
    }

    /**
     * setta la variabile da XML
     * @param node
     */
    public void propertyFromXML(Node node) throws Exception
    {
        // Only direct children are examined, matched by exact element name; whitespace text nodes
        // and unknown elements fall through every branch, and a repeated element overwrites the
        // earlier value. Each matched element needs a text child, since getFirstChild() on an
        // empty element yields null and the call then fails. Numbers parse strictly:
        // <height>12</height> sets 12, while <height>12.5</height> throws NumberFormatException
        // out of this method, leaving fields set before it in place. The rotation element fills
        // the degree field.
        NodeList nl = node.getChildNodes();
        
        for(int i=0;i<nl.getLength();i++){
            Node nd = nl.item(i);
            if (nd.getNodeName().equals("text")) setText(nd.getFirstChild().getNodeValue());
            else if (nd.getNodeName().equals("col")) setCol(new Float(nd.getFirstChild().getNodeValue()).floatValue());
            else if (nd.getNodeName().equals("row")) setRow(new Float(nd.getFirstChild().getNodeValue()).floatValue());
            else if (nd.getNodeName().equals("height")) setHeight(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            else if (nd.getNodeName().equals("font")) setFont(nd.getFirstChild().getNodeValue());
            else if (nd.getNodeName().equals("fontColor")) setFColor(nd.getFirstChild().getNodeValue());
            else if (nd.getNodeName().equals("alpha")) setAlpha(nd.getFirstChild().getNodeValue());
            else if (nd.getNodeName().equals("scope")) setScope(nd.getFirstChild().getNodeValue());
            else if (nd.getNodeName().equals("ifRow")) setIfRow(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            else if (nd.getNodeName().equals("ifFromCol")) setIfFromCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            else if (nd.getNodeName().equals("ifToCol")) setIfToCol(new Integer(nd.getFirstChild().getNodeValue()).intValue());
            else if (nd.getNodeName().equals("ifOperator")) setIfOperator(nd.getFirstChild().getNodeValue());
            else if (nd.getNodeName().equals("ifValue")) setIfValue(nd.getFirstChild().getNodeValue());
            else if (nd.getNodeName().equals("rotation")) this.setDegree(new Integer(nd.getFirstChild().getNodeValue()).intValue());
        }
    }
    
	public int getIfFromCol() {
		return ifFromCol;
	}

	public String getIfOperator() {
		return ifOperator;
	}

	public int getIfRow() {
		return ifRow;
	}

	public int getIfToCol() {
		return ifToCol;
	}

	public String getIfValue() {
		return ifValue;
	}

	/**
	 * @param ifFromCol
	 */
	public void setIfFromCol(int ifFromCol) {
		this.ifFromCol = ifFromCol;
	}

	/**
	 * @param ifOperator
	 */
	public void setIfOperator(String ifOperator) {
		this.ifOperator = ifOperator;
	}

	/**
	 * @param ifRow
	 */
	public void setIfRow(int ifRow) {
		this.ifRow = ifRow;
	}

	/**
	 * @param ifToCol
	 */
	public void setIfToCol(int ifToCol) {
		this.ifToCol = ifToCol;
	}

	/**
	 * @param ifValue
	 */
	public void setIfValue(String ifValue) {
		this.ifValue = ifValue;
	}

    /**
     * @param degree
     */
    public void setDegree(int degree) {
        this.degree = degree;
    }

    public int getDegree() {
        
        return degree;
    }

	/**
	 * @return Colore del testo
	 */
	public String getFColor() {
		return fColor;
	}

	/**
	 * @param fColor Colore del testo
	 */
	public void setFColor(String fColor) {
		this.fColor = fColor;
	}

	/**
	 * @return Livello di trasparenza
	 */
	public String getAlpha() {
		return alpha;
	}

	/**
	 * @param alpha Livello di trasparenza
	 */
	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}

}
