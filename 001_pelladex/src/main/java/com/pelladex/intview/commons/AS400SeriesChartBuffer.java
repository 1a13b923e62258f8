/*
 * Decodes a record of series labels. After the operation field come as many 50-character text
 * fields as the count given to the constructor. Each loadData reads and trims them into a new
 * array.
 */
package com.pelladex.intview.commons;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;

/**
 * 
 * class AS400SeriesChartBuffer (specialization of AS400GenericChartBuffer) 
 *
 **/
public class AS400SeriesChartBuffer extends AS400GenericChartBuffer {

	private String[] seriesLabels = null;
	private int seriesCount = 0;
	
	/**
	 * The count must be set before initSeriesBuffer adds the fields, because the parent
	 * constructor has already built the record with only the operation field.
	 */
	public AS400SeriesChartBuffer(int seriesCount){
		this.seriesCount = seriesCount;
		initSeriesBuffer();
	}
	
	protected void initSeriesBuffer(){
		
		// With a count of 2 this appends IV$$CHARTSERIE0 and IV$$CHARTSERIE1. A count of 0 adds
		// none, and loadData then yields an empty array.
		for(int i = 0; i < seriesCount; i++){
			
			/* attr name : IV$$CHARTSERIE<index> */
			aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(50), "IV$$CHARTSERIE"+i));
			
		}
		
	}
	
	public void loadData(byte[] data) throws DataException{
		
		super.loadData(data);
		
		seriesLabels = new String[seriesCount];
		
		try{
			
			for(int i = 0; i < seriesLabels.length; i++){
				
				seriesLabels[i] = this.data.getField("IV$$CHARTSERIE"+i).toString().trim();
				
			}
			
		}catch(Exception e){
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.chart.data3"), e); //$NON-NLS-1$
			
		}
		
		return;
		
	}
	
	public String[] getSeriesLabel(){
		
		return seriesLabels;
		
	}
	
}
