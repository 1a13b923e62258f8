/*
 * Holds one output column's metadata and turns cell values into text of that column's shape.
 * Numbers under a date-flagged column are first converted by DateManager.getDateObject. Strings
 * are cut to len, dates other than Time print as dd-MM-yyyy, and other numbers go through a
 * NumberFormat built on first use. getLen gives the display width, while getSQLLen and getSQLType
 * report the raw SQL shape.
 */
package com.pelladex.query.business;

import com.pelladex.query.utils.DateManager;

import java.sql.Time;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class IDBFieldFormatter
{
	private String type = null;
	private String name = null;
	private Vector queryCorr = null;
	
	public static final int NO_ORDER = 0;
	public static final int ORDER_ASCEND = -1;
	public static final int ORDER_DESCEND = 1;
	
	private int len = 0;
	private int dec = 0;
	
	private String numExport = null;
	
	private int fieldOrder = 0;
	
	private NumberFormat numberFormat = null;
	private DateFormat dateFormat = null;
	
	private String des = null;
	
	private boolean isDate = false;
	private boolean graphLabel = false;
	private boolean graphData = false;
	private boolean graphSerie = false;
	
	public String getNumExport()
	{
		return numExport;
	}
	
	public void setNumExport(String string)
	{
		numExport = string;
	}
	
	public String getName()
	{
		return name;
	}
	public void setName(String string)
	{
		name = string;
	}
	public String getDes()
	{
		return des;
	}
	public void setDes(String string)
	{
		des = string;
	}


	public boolean isDate()
	{
		return isDate;
	}

	public void setIsDate(boolean b)
	{
		isDate = b;
	}

	public IDBFieldFormatter()
	{
		super();
		fieldOrder = 0;
	}
	public int getDec()
	{
		return dec;
	}
	public void setDec(int dec)
	{
		this.dec = dec;
	}
	/**
	 * A date-flagged column is 10 wide, DATE and TIME add 2 to len, and CHAR and CHARACTER use
	 * len. Other types add 1 when dec is positive, then (len - dec) / 3 - 1 in integer division,
	 * then 1 more. For example, len 9 with dec 2 gives 9 + 3 = 12, and len 2 with dec 0 gives 2.
	 * The type must be non-null unless isDate is set.
	 */
	public int getLen()
	{
		if (isDate)
			return 10;
	
		if (type.equals("DATE"))
		{
			return (len + 2);
		}			
		else if (type.equals("TIME"))
		{
			return (len + 2);
		}
		else if (type.equals("CHAR") || type.equals("CHARACTER"))
		{
			return len;
		}
		else
		{
			int ret = 0;
			if (dec > 0)
				ret = ret +1;
			ret = ret + (((len - dec) / 3) - 1);
			ret++;			
			return len + ret;
		}
		
	}
	
	public int getSQLLen()
	{
		return len;
	}
	
	/**
	 * A date-flagged column reports DATE whatever type holds.
	 */
	public String getSQLType()
	{
		if (isDate)
			return "DATE";		
		return type;
	}	
	public void setLen(int len)
	{
		this.len = len;
	}
	public String getType()
	{
		return type;
	}
	public void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * Ritorna il dato in formato alfanumerico.
	 */
	public String getFormattedData(Object IN_data)
	{
		// A string longer than len is cut to len characters. Values of any other class fall
		// through to toString, so null data throws NullPointerException.
		Object data = IN_data;
		
		if (isDate)
		{
			data = getManipulatedData(data);
		}
		
		if (data instanceof String)
		{
			String t = (String) data;
			
			if (t.length() > this.len)
			{
				t = t.substring(0, this.len);
			}
			
			return t;
		}
		else if ((data instanceof Date) && !(data instanceof Time))
		{
			if (dateFormat == null)
			{
				dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			}
			return dateFormat.format(data);
		}
		else if (data instanceof Number)
		{
			return getNumberFormat().format(data);
		}
		
		return data.toString();
	}
	
	/**
	 * The format is built once and cached, so later changes to len or dec do not reach it; set
	 * both before the first number is formatted. Fraction digits are fixed at dec, and at most len
	 * - dec integer digits show, keeping the lowest ones. For example, len 7 with dec 2 prints
	 * 1234.5 with two decimals, using separators from the default locale.
	 */
	private NumberFormat getNumberFormat()
	{
		if (numberFormat == null)
		{
			numberFormat = NumberFormat.getInstance();
			if (dec > 0)
			{
				numberFormat.setParseIntegerOnly(false);
			}
			else
			{
				numberFormat.setParseIntegerOnly(true);
			}
			
			numberFormat.setMaximumFractionDigits(dec);
			numberFormat.setMinimumFractionDigits(dec);

			
			numberFormat.setMaximumIntegerDigits(len-dec);	
		}
		
		return numberFormat;
	}

	private DateFormat getDateFormat()
	{
		if (dateFormat == null)
		{
			dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		}
		
		return dateFormat;
	}	
	
	/**
	 * Ritorna l'oggetto non formattato.
	 */
	public Object getManipulatedData(Object originalData)
	{
		// Only a Number under a date-flagged column is converted; any other value is returned as
		// is.
		if (originalData instanceof Number && isDate)
		{
			Object newDate = DateManager.getDateObject(originalData);
			
			return newDate;
		}
		else
		{
			return originalData;
		}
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
	public void setIsGraphData(boolean _graphData)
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
	public void setIsGraphLabel(boolean _graphLabel)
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
	public void setIsGraphSerie(boolean _graphSerie)
	{
		this.graphSerie = _graphSerie;
	}

	/**
	 * @return Returns the queryCorr.
	 */
	public Vector getQueryCorr()
	{
		return queryCorr;
	}
	
	/**
	 * @param _queryCorr The queryCorr to set.
	 */
	public void setQueryCorr(Vector _queryCorr)
	{
		this.queryCorr = _queryCorr;
	}
	
	public int getFieldOrder()
	{
		return fieldOrder;
	}
	
	public void setFieldOrder(int fieldOrder)
	{
		this.fieldOrder = fieldOrder;
	}
}
