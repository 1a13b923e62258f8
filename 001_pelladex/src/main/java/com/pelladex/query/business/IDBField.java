/*
 * Base for a query field that keeps its name, description, SQL type, length and decimals, along
 * with selection, sort and export orders, aggregate flags, graph roles and a list of correlated
 * query paths. getXML writes each of these as one child element. propertyFromXML reads them back
 * by element name, so element order does not matter on restore. Fields compare by selectionOrder,
 * and getPreferredLen derives a display width from type, maxLen and maxDec. Subclasses supply
 * getComplexName.
 */
package com.pelladex.query.business;

import com.pelladex.query.interfaces.IDBSaveRestore;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class IDBField implements IDBSaveRestore, Comparable
{
	private String name = null;
	private String description = null;
	
	private boolean selected = false;
	private int selectionOrder = 0;
	private int sortOrder = 0;
	/**
	 * Starts as the empty string rather than null, and is restored as empty when its XML element
	 * has no text.
	 */
	private String exportOrder = "";

	private String type = null;
	private boolean sum = false;
	private boolean avg = false;
	private boolean min = false;
	private boolean max = false;
	private boolean count = false;
	private boolean brk = false;
	private boolean graphData = false;
	private boolean graphSerie = false;
	private boolean graphLabel = false;
	/**
	 * maxLen and maxDec feed getPreferredLen and are written and restored as plain ints.
	 */
	private int maxLen = 0;
	private int maxDec = 0;
	private boolean dataType = false;
	
	/**
	 * Holds IDBQueryCorrelated entries, and getXML writes each one as a queryCorr element
	 * containing its path.
	 */
	private Vector queryCorrelations = null;
	
	public IDBField()
	{
		resetFields();
	}

	/**
	 * Runs only from the constructor. Name, description and type are not set here, so they start
	 * null.
	 */
	private void resetFields()
	{
		selected = false;
		selectionOrder = 0;
		sortOrder = 0;
		exportOrder = "";

		sum = false;
		avg = false;
		min = false;
		max = false;
		count = false;
		brk = false;
		maxLen = 0;
		maxDec = 0;
		dataType = false;
		graphData = false;
		graphLabel = false;
		graphSerie = false;
		
		queryCorrelations = new Vector();
	}

	public String getFDes()
	{
		return description;
	}

	/**
	 * A null argument is stored as the empty string, so getFDes returns null only before any
	 * setter or restore has run.
	 */
	public void setFDes(String string)
	{
		description = string;
		
		if (description == null)
		{
			description = "";
		}
	}

	public String getFName()
	{
		return name;
	}

	public void setFName(String string)
	{
		name = string;
	}

	public boolean isFIsSelected()
	{
		return selected;
	}

	public void setFIsSelected(boolean b)
	{
		selected = b;
	}

	public int getSelectionOrder()
	{
		return selectionOrder;
	}

	public void setSelectionOrder(int integer)
	{
		selectionOrder = integer;
	}

	/**
	 * Orders fields by ascending selectionOrder: orders 3 and 5 give 3 - 5 = -2, so the first
	 * sorts earlier. A null argument fails the instanceof test and throws ClassCastException
	 * rather than NullPointerException.
	 */
	public int compareTo(IDBField o) throws ClassCastException
	{
		if (!(o instanceof IDBField))
			throw new ClassCastException("Oggetto non corretto per il confronto");

		int theInt = ((Integer) o.getSelectionOrder()).intValue();
		return getSelectionOrder() - theInt;
	}

	public int getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(int i)
	{
		sortOrder = i;
	}

	public String getExportOrder()
	{
		return exportOrder;
	}

	public void setExportOrder(String string)
	{
		this.exportOrder = string;
	}	
	
	public abstract String getComplexName();
	
	public boolean isAvg()
	{
		return avg;
	}

	public void setAvg(boolean b)
	{
		avg = b;
	}

	public boolean isBrk()
	{
		return brk;
	}

	public void setBrk(boolean b)
	{
		brk = b;
	}

	public boolean isCount()
	{
		return count;
	}

	public void setCount(boolean b)
	{
		count = b;
	}

	public boolean isMax()
	{
		return max;
	}

	public void setMax(boolean b)
	{
		max = b;
	}

	public boolean isMin()
	{
		return min;
	}

	public void setMin(boolean b)
	{
		min = b;
	}

	public boolean isSum()
	{
		return sum;
	}

	public void setSum(boolean b)
	{
		sum = b;
	}

	public int getMaxDec()
	{
		return maxDec;
	}

	public void setMaxDec(int i)
	{
		maxDec = i;
	}

	public int getMaxLen()
	{
		return maxLen;
	}

	public void setMaxLen(int i)
	{
		maxLen = i;
	}

	public String getFType()
	{
		return type;
	}

	public void setFType(String string)
	{
		type = string;
	}

	public boolean isDataType()
	{
		return dataType;
	}

	public void setDataType(boolean b)
	{
		dataType = b;
	}

	/**
	 * @return Returns the graphData.
	 */
	public boolean isGraphData()
	{
		return graphData;
	}
	/**
	 * @param _graphData The graphData to set.
	 */
	public void setGraphData(boolean _graphData)
	{
		this.graphData = _graphData;
	}
	/**
	 * @return Returns the graphLabel.
	 */
	public boolean isGraphLabel()
	{
		return graphLabel;
	}
	/**
	 * @param _graphLabel The graphLabel to set.
	 */
	public void setGraphLabel(boolean _graphLabel)
	{
		this.graphLabel = _graphLabel;
	}
	/**
	 * @return Returns the graphSerie.
	 */
	public boolean isGraphSerie()
	{
		return graphSerie;
	}
	/**
	 * @param _graphSerie The graphSerie to set.
	 */
	public void setGraphSerie(boolean _graphSerie)
	{
		this.graphSerie = _graphSerie;
	}	
	
	/**
	 * Name, description and type are written with '&', '<' and '>' escaped as XML entities.
	 * A null name or type is written as the text "null".
	 */
	@Override
	public String getXML()
	{
		StringBuffer sb = null;
		
		sb = new StringBuffer();
		
		sb.append("      <fName>");
		sb.append(IDBQuery.escapeXml(name));
		sb.append("</fName>\r\n");
		sb.append("      <fDes>");
		sb.append(IDBQuery.escapeXml(description));
		sb.append("</fDes>\r\n");
		sb.append("      <fIsSelected>");
		sb.append(Boolean.toString(selected));
		sb.append("</fIsSelected>\r\n");
		sb.append("      <selectionOrder>");
		sb.append(selectionOrder);
		sb.append("</selectionOrder>\r\n");
		sb.append("      <sortOrder>");
		sb.append(sortOrder);
		sb.append("</sortOrder>\r\n");
		sb.append("      <exportOrder>");
		sb.append(IDBQuery.escapeXml(exportOrder));
		sb.append("</exportOrder>\r\n");
		sb.append("      <fType>");
		sb.append(IDBQuery.escapeXml(type));
		sb.append("</fType>\r\n");
		sb.append("      <sum>");
		sb.append(Boolean.toString(sum));
		sb.append("</sum>\r\n");
		sb.append("      <avg>");
		sb.append(Boolean.toString(avg));
		sb.append("</avg>\r\n");
		sb.append("      <min>");
		sb.append(Boolean.toString(min));
		sb.append("</min>\r\n");
		sb.append("      <max>");
		sb.append(Boolean.toString(max));
		sb.append("</max>\r\n");
		sb.append("      <count>");
		sb.append(Boolean.toString(count));
		sb.append("</count>\r\n");
		sb.append("      <brk>");
		sb.append(Boolean.toString(brk));
		sb.append("</brk>\r\n");
		sb.append("      <graphData>");
		sb.append(Boolean.toString(graphData));
		sb.append("</graphData>\r\n");
		sb.append("      <graphSerie>");
		sb.append(Boolean.toString(graphSerie));
		sb.append("</graphSerie>\r\n");
		sb.append("      <graphLabel>");
		sb.append(Boolean.toString(graphLabel));
		sb.append("</graphLabel>\r\n");
		sb.append("      <maxLen>");
		sb.append(maxLen);
		sb.append("</maxLen>\r\n");
		sb.append("      <maxDec>");
		sb.append(maxDec);
		sb.append("</maxDec>\r\n");
		sb.append("      <dataType>");
		sb.append(Boolean.toString(dataType));
		sb.append("</dataType>\r\n");
		
		IDBQueryCorrelated queryCorr = null;
		
		int size = queryCorrelations.size();
		for (int i = 0; i < size; i++)
		{
			queryCorr = (IDBQueryCorrelated) queryCorrelations.elementAt(i);
			sb.append("      <queryCorr>");
			sb.append(queryCorr.getQueryPath());
			sb.append("</queryCorr>\r\n");	
		}
		
		return sb.toString();
	}
	
	/**
	 * Correlations are appended and never cleared, so applying the same node twice duplicates
	 * them. Elements with unknown names are ignored.
	 */
	@Override
	public void propertyFromXML(Node node)
	{
		Node child;
		NodeList children = node.getChildNodes();
		IDBQueryCorrelated queryCorr = null;
		
		for (int j = 0; j < children.getLength(); j++)
		{
			child = children.item(j);
			if (child.getNodeName().equals("fName"))
			{
				// An empty fName, fType, number or boolean element has no first child and throws
				// NullPointerException. Only fDes and exportOrder accept empty elements.
				name = child.getFirstChild().getNodeValue();
			}
			else if (child.getNodeName().equals("fDes"))
			{
				/**
				 * Condizione per le descrizioni NULL
				 */
				if (child.hasChildNodes())
					description = child.getFirstChild().getNodeValue();
				else
					description = "";
			}
			else if (child.getNodeName().equals("fIsSelected"))
			{
				// Boolean.valueOf gives true only for the text true in any letter case; any other
				// text restores false.
				selected = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("selectionOrder"))
			{
				// Non-numeric text here, in sortOrder, maxLen or maxDec throws
				// NumberFormatException and stops the restore part way.
				selectionOrder = Integer.parseInt(child.getFirstChild().getNodeValue());
			}
			else if (child.getNodeName().equals("sortOrder"))
			{
				sortOrder = Integer.parseInt(child.getFirstChild().getNodeValue());
			}
			else if (child.getNodeName().equals("exportOrder"))
			{
				exportOrder = (child.getFirstChild() != null)?(child.getFirstChild().getNodeValue()):("");
			}
			else if (child.getNodeName().equals("fType"))
			{
				type = child.getFirstChild().getNodeValue();
			}
			else if (child.getNodeName().equals("sum"))
			{
				sum = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("avg"))
			{
				avg = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("min"))
			{
				min = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("max"))
			{
				max = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("count"))
			{
				count = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("brk"))
			{
				brk = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("graphData"))
			{
				graphData = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("graphSerie"))
			{
				graphSerie = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("graphLabel"))
			{
				graphLabel = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("maxLen"))
			{
				maxLen = Integer.parseInt(child.getFirstChild().getNodeValue());
			}
			else if (child.getNodeName().equals("maxDec"))
			{
				maxDec = Integer.parseInt(child.getFirstChild().getNodeValue());
			}
			else if (child.getNodeName().equals("dataType"))
			{
				dataType = (Boolean.valueOf(child.getFirstChild().getNodeValue())).booleanValue();
			}
			else if (child.getNodeName().equals("queryCorr"))
			{
				// Each queryCorr element becomes a new IDBQueryCorrelated with only its path set.
				queryCorr = new IDBQueryCorrelated();
				queryCorr.setQueryPath(child.getFirstChild().getNodeValue());
				queryCorrelations.add(queryCorr);
			}
		}
	}
	
	/**
	 * Returns the live Vector, so changes made by the caller show up in getXML.
	 */
	public Vector getQueryCorr()
	{
		return queryCorrelations;
	}
	
	/**
	 * Stores the caller's Vector itself. getXML casts each element to IDBQueryCorrelated, so only
	 * such objects may be added.
	 */
	public void setQueryCorr(Vector v)
	{
		queryCorrelations = v;
	}
	
	/**
	 * CHAR or CHARACTER adds 2 to maxLen. Any other type adds 1, plus 1 more when maxDec is
	 * positive. For example, CHAR with maxLen 10 gives 12, maxLen 7 with maxDec 2 gives 9, and
	 * maxLen 7 with maxDec 0 gives 8. The type must be set or the equals call throws
	 * NullPointerException.
	 */
	public int getPreferredLen()
	{
		int ret = getMaxLen();
		if (getFType().equals("CHAR") || getFType().equals("CHARACTER"))
		{
			ret = ret + 2;
		}
		else
		{
			ret = ret +1;
			if (getMaxDec() > 0)
				ret = ret +1;
		}
		
		return ret;		
	}
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(Object arg0)
	{
		return this.compareTo((IDBField)arg0);
	}
}
