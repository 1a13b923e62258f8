/*
 * A table column that also carries its length, its decimal count and the marker of the file it
 * came from. Setting the length or decimals also sets the parent's maximum length or decimals. The
 * complex name joins marker and name, so marker 'A' and name CODE give A.CODE. The XML output
 * appends fLen, fDec and fileMarker after the parent's elements, and a restore reads the marker
 * back from its first character.
 */
package com.pelladex.query.business;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IDBFileField extends IDBField {
	private int fLen = 0;
	private int fDec = 0;
	private char fileMarker = ' ';
	public IDBFileField() {
		super();
		this.resetFields();
	}
	private void resetFields() {
	    this.fileMarker = ' ';
	}
	public int getFDec() {
		return fDec;
	}
	public void setFDec(int fDec) {
		this.fDec = fDec;
		super.setMaxDec(fDec);
	}
	public int getFLen() {
		return fLen;
	}
	public void setFLen(int fLen) {
		this.fLen = fLen;
		super.setMaxLen(fLen);
	}
	public char getFileMarker() {
		return fileMarker;
	}
	public void setFileMarker(char fileMarker) {
		this.fileMarker = fileMarker;
	}
	public String getComplexName() {
		return new StringBuilder(String.valueOf(this.getFileMarker())).append(".").append(this.getFName()).toString();
	}
	public String getXML() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.getXML());
		sb.append("      <fLen>");
		sb.append(this.fLen);
		sb.append("</fLen>\r\n");
		sb.append("      <fDec>");
		sb.append(this.fDec);
		sb.append("</fDec>\r\n");
		sb.append("      <fileMarker>");
		sb.append(this.fileMarker);
		sb.append("</fileMarker>\r\n");
		return sb.toString();
	}
	public void propertyFromXML(Node node) {
	    super.propertyFromXML(node);
		NodeList list = node.getChildNodes();
		for (int i=0; i<list.getLength(); i++) {
			Node nd = (Node) list.item(i);
			if (nd.getNodeName().equals("fLen")) {
			} else if (nd.getNodeName().equals("fDec")) {
			} else if (nd.getNodeName().equals("fileMarker")) {
			    this.fileMarker = nd.getFirstChild().getNodeValue().charAt(0);
			}
		}
	}
}
