/*
 * Decodes a chart header record: the generic operation field, then the chart type, three titles
 * and the series and element counts. initBuffer extends the record format that the parent
 * constructor builds. loadData first lets the parent parse the bytes and the buffer type, then
 * reads the header fields from that same record. Until the first load, the getters return null or
 * zero.
 */
package com.pelladex.intview.commons;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.pelladex.intview.enums.ChartType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;

/**
 * 
 * class AS400HeaderChartBuffer (specialization of AS400GenericChartBuffer) 
 *
 **/
public class AS400HeaderChartBuffer extends AS400GenericChartBuffer {

	private ChartType chartType = null;
	private String title = null;
	private String xTitle = null;
	private String yTitle = null;
	private int numOfSeries = 0;
	private int numOfElements = 0;
	
	/**
	 * The parent constructor calls this, so these fields follow the one-character operation field
	 * in this order. First the type (1 char), then the title, x title and y title (50 chars each),
	 * then two packed decimals of 5 digits with no decimals. The bytes passed to loadData must
	 * match this layout.
	 */
	protected void initBuffer(){
		
		super.initBuffer();
		/* attr name : IV$$CHARTTYPE */
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1), "IV$$CHARTTYPE"));
		/* attr name : IV$$CHARTTITLE */
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(50), "IV$$CHARTTITLE"));
		/* attr name : IV$$CHARTXTITLE */
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(50), "IV$$CHARTXTITLE"));
		/* attr name : IV$$CHARTYTITLE */
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(50), "IV$$CHARTYTITLE"));
		/* attr name : IV$$CHARTNUMOFSERIES */
		aSRecord.addFieldDescription(new PackedDecimalFieldDescription(new AS400PackedDecimal(5, 0), "IV$$CHARTNUMOFSERIES"));
		/* attr name : IV$$CHARTELEMENTSPERSERIE */
		aSRecord.addFieldDescription(new PackedDecimalFieldDescription(new AS400PackedDecimal(5, 0), "IV$$CHARTELEMENTSPERSERIE"));
		
	}

	public void loadData(byte[] data) throws DataException{
		
		// The parent call builds the record and the buffer type, and it throws its own
		// DataException first, so this block only runs on a record that parsed.
		super.loadData(data);
		
		try{
			
			chartType = ChartType.getChartTypeByString(this.data.getField("IV$$CHARTTYPE").toString());
			// Text fields are padded to 50 characters, hence the trim: "Sales" followed by 45
			// blanks becomes "Sales".
			title = this.data.getField("IV$$CHARTTITLE").toString().trim();
			xTitle = this.data.getField("IV$$CHARTXTITLE").toString().trim();
			yTitle = this.data.getField("IV$$CHARTYTITLE").toString().trim();
			// Packed decimal fields come back as Number objects, so intValue turns a stored 12
			// into the int 12.
			numOfSeries = ((Number) this.data.getField("IV$$CHARTNUMOFSERIES")).intValue();
			numOfElements = ((Number) this.data.getField("IV$$CHARTELEMENTSPERSERIE")).intValue();
			
		}catch(Exception e){
			// Any failure while reading the header fields is wrapped under its own message key,
			// which differs from the parent's key.
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.chart.data1"), e); //$NON-NLS-1$
			
		}
		
		return;
		
	}
	
	public ChartType getType(){
		
		return chartType;
		
	}
	
	public String getTitle(){
		
		return title;
		
	}
	
	public String getXTitle(){
		
		return xTitle;
		
	}
	
	public String getYTitle(){
		
		return yTitle;
		
	}
	
	public int getNumOfSeries(){
		
		return numOfSeries;
		
	}
	
	public int getNumOfElements(){
		
		return numOfElements;
		
	}
	
}
