/*
 * A computed field defined by formula text instead of a table column. Its complex name is the
 * formula in parentheses, so A.QTY*2 gives (A.QTY*2). The formula is saved as an escaped fFormula
 * element after the parent's XML and restored from that element's first child.
 */
package com.pelladex.query.business;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IDBFormulaField extends IDBField {
	private String fFormula = null;
	public IDBFormulaField() {
		super();
	}

	public String getFFormula() {
		return fFormula;
	}

	public void setFFormula(String formula) {
		fFormula = formula;
	}
	public String getComplexName() {
		return new StringBuilder("(").append(this.getFFormula()).append(")").toString();
	}
	public String getXML() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getXML());
		sb.append("      <fFormula>");
		sb.append(IDBQuery.escapeXml(String.valueOf(this.fFormula)));
		sb.append("</fFormula>\r\n");
		return sb.toString();
	}
	public int compareTo(IDBField f2) {
		return 0;
	}
	public void propertyFromXML(Node node) {
	    super.propertyFromXML(node);
		NodeList list = node.getChildNodes();
		for (int i=0; i<list.getLength(); i++) {
			Node nd = (Node) list.item(i);
			if (nd.getNodeName().equals("fFormula")) {
				this.fFormula = nd.getFirstChild().getNodeValue();
			}
		}
	}
}
