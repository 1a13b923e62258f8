/*
 * Holds join conditions between query fields as three parallel vectors (left field, test, right
 * field) and exposes them as a three-column Swing table model. Row values are field objects looked
 * up by complex name in the shared files map, and getJoin turns the rows that reference a given
 * file marker into an SQL-style condition. The model listens to the owning query: a property
 * change drops rows whose formula field name has left the map, and updateFilesRef prunes rows when
 * the map is replaced. getXML and propertyFromXML save and restore the rows through setValueAt, so
 * restored names resolve against the current map.
 */
package com.pelladex.query.business;

import com.pelladex.query.interfaces.IDBSaveRestore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IDBJoin extends AbstractTableModel implements IDBSaveRestore, PropertyChangeListener {
	private static final long serialVersionUID = 1L;
	/**
	 * Row i is primaryFields[i], tests[i] and secondaryFields[i], and extendRows pads with empty
	 * strings so that a new row exists in all three.
	 */
	private Vector primaryFields = null;
	private Vector secondaryFields = null;
	private Vector tests = null;
	/**
	 * Maps a complex name to its field object; the caller's map is stored as given, not copied.
	 */
	private Map files = null;
	private IDBQuery query = null;
	/**
	 * Row targeted by propertyFromXML(Node); the NodeList overload sets it before each call.
	 */
	private int currentIndex = 0;

	public IDBJoin(IDBQuery query, Map map) {
		super();
		this.primaryFields = new Vector();
		this.secondaryFields = new Vector();
		this.tests = new Vector();
		this.files = map;
		this.query = query;
		// Registers for the query's property changes; finalize removes the registration.
		query.addPropertyChangeListener(this); 
	}
	/**
	 * Replaces the map, then drops each row that uses a formula field, or a file field whose
	 * complex name is not a key of the new map.
	 */
	public void updateFilesRef(Map files) {
		this.files = files;
		int i = 0;
		for (i=0; i<this.primaryFields.size(); i++) {
			if (this.primaryFields.elementAt(i) instanceof IDBFormulaField || 
					this.secondaryFields.elementAt(i) instanceof IDBFormulaField) {
			    this.primaryFields.remove(i);
			    this.secondaryFields.remove(i);
			    this.tests.remove(i);
				// Removing a row shifts the next row into i, so i is stepped back to check that
				// row too.
				i--;
				continue;
			}
			if (this.primaryFields.elementAt(i) instanceof IDBFileField
					&& !files.containsKey(((IDBFileField) this.primaryFields.elementAt(i)).getComplexName())) {
			    this.primaryFields.remove(i);
			    this.secondaryFields.remove(i);
			    this.tests.remove(i);
				i--;
			} else if (this.secondaryFields.elementAt(i) instanceof IDBFileField
					&& !files.containsKey(((IDBFileField) this.secondaryFields.elementAt(i)).getComplexName())) {
			    this.primaryFields.remove(i);
			    this.secondaryFields.remove(i);
			    this.tests.remove(i);
				i--;
			}
		}
	}
	/**
	 * Maps the test code EQ, after trimming spaces, to =; null and any other code give an empty
	 * string.
	 */
	public String getOpConversion(String in) {
		if (in == null) {
			return "";
		}
		if (in.trim().equals("EQ")) {
			return "=";
		}
		return "";
	}
	/**
	 * Builds the condition for joining the file with marker fmark: each row whose right field's
	 * complex name contains fmark followed by a dot adds left=right, and conditions are joined
	 * with and. Rows A.CODE/B.CODE and A.YEAR/B.YEAR with fmark B give A.CODE=B.CODE and
	 * A.YEAR=B.YEAR; with no matching rows the result is an empty string. The test column is not
	 * read, and = is always written.
	 */
	public String getJoin(char fmark) {
		StringBuffer sb = new StringBuffer();
		int k = 0;
		boolean firstwrite = true;
		for (k=0; k<this.primaryFields.size(); k++) {
			// Skips rows with no left field or with a padding right cell.
			if (this.primaryFields.elementAt(k) != null && !this.primaryFields.elementAt(k).toString().equals("")
					&& this.secondaryFields.elementAt(k) instanceof IDBField) {
			    String rightName = ((IDBField) this.secondaryFields.elementAt(k)).getComplexName();
				if (rightName.indexOf(new StringBuilder(String.valueOf(fmark)).append(".").toString()) != -1) {
					String leftName = ((IDBField) this.primaryFields.elementAt(k)).getComplexName();
					if (!firstwrite) {
						sb.append(" and ");
					} else {
						firstwrite = false;
					}
					sb.append(leftName);
					sb.append("=");
					sb.append(rightName);
				}
			}
		}
		return sb.toString();
	}
	public int getRowCount() {
		// One extra blank row lets the user start a new condition.
		return this.primaryFields.size()+1;
	}
	public int getColumnCount() {
		return 3;
	}
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
			case 0:
				// The extra row and padding cells show as empty strings.
				if (rowIndex <= this.primaryFields.size()-1) {
					if (this.primaryFields.elementAt(rowIndex) instanceof IDBField) {
						return ((IDBField) this.primaryFields.elementAt(rowIndex)).getComplexName();
					}
					return "";
				} else {
					return "";
				}
			case 1:
				if (rowIndex <= this.tests.size()-1) {
					return this.tests.elementAt(rowIndex).toString();
				}
				return "";
			case 2:
				if (rowIndex <= this.secondaryFields.size()-1) {
					if (this.secondaryFields.elementAt(rowIndex) instanceof IDBField) {
					    return ((IDBField) this.secondaryFields.elementAt(rowIndex)).getComplexName();
					}
					return "";
				} else {
					return "";
				}
		}
		return "";
	}
	public String getColumnName(int column) {
		switch (column) {
			case 0:
				return "Campo file princ.";
			case 1:
				return "Test";
			case 2:
				return "Campo file secondario";
		}
		return "";
	}
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return true;
	}
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		switch (columnIndex) {
			case 0:
				if (rowIndex <= this.primaryFields.size()-1) {
					// Clearing the left field of an existing row deletes the whole row.
					if (aValue == null || aValue.toString().equals("")) {
						this.removeRow(rowIndex);
						this.fireTableDataChanged();
					}
					else {
						// A name that is not in the map stores null, which the table shows as
						// empty.
						Object obj = this.files.get(aValue.toString());
						this.primaryFields.setElementAt(obj, rowIndex);
					}
				} else {
					// Editing the extra row appends the left field and pads the other two vectors:
					// with three full rows, editing row 3 adds to primaryFields and puts an empty
					// string in secondaryFields and tests.
					Object obj = this.files.get(aValue.toString());
					this.primaryFields.add(obj);
					this.extendRows(rowIndex);
					this.fireTableDataChanged();
				}
				break;
			case 1:
				if (rowIndex <= this.tests.size()-1) {
					this.tests.setElementAt(aValue.toString(), rowIndex);
				} else {
				    // A test beyond the end is appended rather than placed at rowIndex.
				    this.tests.add(aValue.toString());
				}
				break;
			case 2:
				if (rowIndex <= this.secondaryFields.size() - 1) {
					// An unknown name leaves the right field unchanged.
					if (files.containsKey(aValue.toString())) {
						Object obj = this.files.get(aValue.toString());
						this.secondaryFields.setElementAt(obj, rowIndex);
					}
				} else {
					if (files.containsKey(aValue.toString())) {
						Object obj = this.files.get(aValue.toString());
					    this.secondaryFields.add(obj);
					}
				}
				break;
		}
	}
	/**
	 * Drops rows whose formula field, on either side, has a name that is no longer a key of the
	 * map.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// scorro i primary fields e controllo se sono ancora
		// usati
		if (this.primaryFields != null) {
		    for (int i=0; i<this.primaryFields.size(); i++) {
		        if (this.primaryFields.elementAt(i) instanceof IDBFormulaField) {
		            IDBFormulaField f = (IDBFormulaField) this.primaryFields.elementAt(i);
		            if (!this.files.containsKey(f.getFName())) {
		                this.removeRow(i);
					}
				}
			}
		}
		// scorro i secondaryFields fields e controllo se sono
		// ancora usati
		if (this.secondaryFields != null) {
			for (int i=0; i<this.secondaryFields.size(); i++) {
				if (this.secondaryFields.elementAt(i) instanceof IDBFormulaField) {
					IDBFormulaField f = (IDBFormulaField) this.secondaryFields.elementAt(i);
					if (!this.files.containsKey(f.getFName())) {
						this.removeRow(i);
					}
				}
			}
		} 	
	}
	/**
	 * Removes the index from each vector separately; a vector too short for the index is left as
	 * is and its exception is ignored.
	 */
	private void removeRow(int index) {
		try {
			this.primaryFields.removeElementAt(index);
		} catch (Exception e) {}
		try {
			this.secondaryFields.removeElementAt(index);
		} catch (Exception e) {}
		try {
			this.tests.removeElementAt(index);
		} catch (Exception e) {}
	}
	/**
	 * Pads each vector shorter than index+1 with one empty string.
	 */
	private void extendRows(int index) {
		if (index > this.primaryFields.size()-1) {
			this.primaryFields.addElement("");
		}
		if (index > this.secondaryFields.size()-1) {
			this.secondaryFields.addElement("");
		}
		if (index > this.tests.size()-1) {
			this.tests.addElement("");
		}
	}
	protected void finalize() throws Throwable {
		this.query.removePropertyChangeListener(this);
		super.finalize();
	}
	/**
	 * Writes one IDBJoin element for each row with a left field. The index attribute is the row
	 * number, so skipped rows leave gaps, and sel2 is left out when the right cell is padding.
	 */
	public String getXML() {
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<this.primaryFields.size(); i++) {
			if (this.primaryFields.elementAt(i) != null && !this.primaryFields.elementAt(i).toString().equals("")) {
				sb.append("<IDBJoin index=\"");
				sb.append(i);
				sb.append("\">\r\n");
				sb.append("      <sel1>");
				sb.append(IDBQuery.escapeXml(((IDBField) this.primaryFields.elementAt(i)).getComplexName()));
				sb.append("</sel1>\r\n");
				sb.append("      <codop>");
				sb.append(this.tests.elementAt(i).toString());
				sb.append("</codop>\r\n");
				if (this.secondaryFields.elementAt(i) instanceof IDBField) {
					sb.append("      <sel2>");
					sb.append(IDBQuery.escapeXml(((IDBField) this.secondaryFields.elementAt(i)).getComplexName()));
					sb.append("</sel2>\r\n");
				}
				sb.append("</IDBJoin>\r\n");
			}
		}
		return sb.toString();
	}
	/**
	 * Restores rows in node-list order; the index attribute is not read.
	 */
	public void propertyFromXML(NodeList nl) {
		if (nl != null && nl.getLength() != 0) {
			for (int i=0; i<nl.getLength(); i++) {
				Node n = (Node) nl.item(i);
				this.currentIndex = i;
			    propertyFromXML(n);	
			}
		}
	}
	/**
	 * sel1 must come before codop and sel2, as getXML writes them, because setting the left field
	 * of a new row is what creates that row.
	 */
	public void propertyFromXML(Node node) {
	    NodeList list = node.getChildNodes();
	    for (int i=0; i<list.getLength(); i++) {
	        Node nd = (Node) list.item(i);
	        if (nd.getNodeName().equals("sel1")) {
	            this.setValueAt(nd.getFirstChild().getNodeValue(), this.currentIndex, 0);
	        } else if (nd.getNodeName().equals("codop")) {
	            this.setValueAt(nd.getTextContent(), this.currentIndex, 1);
	        } else if (nd.getNodeName().equals("sel2")) {
	            this.setValueAt(nd.getFirstChild().getNodeValue(), this.currentIndex, 2);
			}
		}
	}
}
