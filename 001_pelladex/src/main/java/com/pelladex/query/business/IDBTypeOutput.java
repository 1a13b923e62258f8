package com.pelladex.query.business;

import com.pelladex.query.interfaces.IDBSaveRestore;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Output settings of a query (destination type, name and overwrite flag), saved and restored as
 * XML elements.
 */
public class IDBTypeOutput implements IDBSaveRestore{
	/**
	 * @return the outName
	 */
	public String getOutName() {
		return outName;
	}

	/**
	 * @param outName the outName to set
	 */
	public void setOutName(String outName) {
		this.outName = outName;
	}

	/**
	 * @return the outOverride
	 */
	public boolean isOutOverride() {
		return outOverride;
	}

	/**
	 * @param outOverride the outOverride to set
	 */
	public void setOutOverride(boolean outOverride) {
		this.outOverride = outOverride;
	}

	/**
	 * @return the outType
	 */
	public int getOutType() {
		return outType;
	}

	/**
	 * @param outType the outType to set
	 */
	public void setOutType(int outType) {
		this.outType = outType;
	}

	private int outType = 0;
	private String outName = null;
	/**
	 * Overwriting is on by default, both here and when the outOverride element is empty.
	 */
	private boolean outOverride = true;
	
	// tipi di output
	public final static int VIDEO = 1; 
	public final static int XSL = 2;
	public final static int PDF = 3;
	public final static int GRAPH = 4;
	public final static int DB = 5;
	
	public IDBTypeOutput(){
		outType = VIDEO;
		outName = "";
		outOverride = true;
	}
	
	@Override
	public String getXML() {
		// outName is escaped so that a name containing < or & still yields well-formed XML.
		StringBuffer bos = new StringBuffer();
		// scrivo
		bos.append("  <outName>");
		bos.append(IDBQuery.escapeXml(outName));
		bos.append("</outName>\r\n");
		
		bos.append("  <outType>");
		bos.append(outType);
		bos.append("</outType>\r\n");
		
		bos.append("  <outOverride>");
		bos.append(outOverride);
		bos.append("</outOverride>\r\n");
		
		return bos.toString();
	}

	/**
	 * Applies each node in turn. When several nodes carry the same element, later values overwrite
	 * earlier ones.
	 */
	public void propertyFromXML(NodeList nl) {
		if(nl == null || nl.getLength() == 0)
			return;
		for(int i = 0;i < nl.getLength();i++){
			Node node = nl.item(i);
			propertyFromXML(node);
		}
	}

	@Override
	public void propertyFromXML(Node node) {
		Node nd;
		// Only outName, outType and outOverride children are read. Elements that are absent leave
		// the current values unchanged.
		NodeList nl = node.getChildNodes();
		// ciclo
		for(int i = 0;i < nl.getLength();i++){
			// prendo nodo corrente
			nd = nl.item(i);
			// controllo se serv
			if(nd.getNodeName().equals("outName")){
				if(nd.hasChildNodes())
					outName = nd.getFirstChild().getNodeValue();
				else
					outName = "";
			} else
			if(nd.getNodeName().equals("outType")){
				if(nd.hasChildNodes())
					outType = Integer.parseInt(nd.getFirstChild().getNodeValue());
				else
					outType = VIDEO;	// default;
			} else
			if(nd.getNodeName().equals("outOverride")){
				if(nd.hasChildNodes())
					outOverride = Boolean.valueOf(nd.getFirstChild().getNodeValue()).booleanValue();
				else
					outOverride = true;	// default;
			}
		}
	}

}
