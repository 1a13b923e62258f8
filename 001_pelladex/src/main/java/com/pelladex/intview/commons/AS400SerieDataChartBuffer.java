/*
 * Decodes one data series record. After the operation field come a packed series number and a
 * fixed count of packed values, which each loadData reads into a new double array.
 */
package com.pelladex.intview.commons;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;

/**
 * 
 * class AS400SerieDataChartBuffer (specialization of AS400GenericChartBuffer) 
 *
 **/
public class AS400SerieDataChartBuffer extends AS400GenericChartBuffer {

	private int serieNumber = 0;
	private double[] serieData = null;
	private int elementCount = 0;
	
	/**
	 * By this point the parent constructor has already run initBuffer and created the record with
	 * only the operation field. elementCount must be set before initDataBuffer runs. Adding these
	 * fields from an initBuffer override would run while elementCount is still 0, so no value
	 * fields would be added.
	 */
	public AS400SerieDataChartBuffer(int count){
		elementCount = count;
		initDataBuffer();
	}
	
	protected void initDataBuffer(){
		
		/* attr name : IV$$CHARTNUMOFSERIE */
		aSRecord.addFieldDescription(new PackedDecimalFieldDescription(new AS400PackedDecimal(5, 0), "IV$$CHARTNUMOFSERIE"));
		
		// With a count of 3 this adds IV$$CHARTDATA0 to IV$$CHARTDATA2, each a packed decimal of
		// 16 digits with 5 decimals. A count of 0 adds none.
		for(int i = 0; i < elementCount; i++){
			
			/* attr name : IV$$CHARTDATA<index> */
			aSRecord.addFieldDescription(new PackedDecimalFieldDescription(new AS400PackedDecimal(16, 5), "IV$$CHARTDATA"+i));
			
		}
		
	}

	public void loadData(byte[] data) throws DataException{
		
		super.loadData(data);
		
		// A new array is made on each call, sized by the count given to the constructor.
		serieData = new double[elementCount];
		
		try{
			
			serieNumber = ((Number) this.data.getField("IV$$CHARTNUMOFSERIE")).intValue(); //chart number starts from 1
			// The record counts series from 1, so a stored value of 1 is kept as 0.
			serieNumber--; //(internally) chart number starts from 0
			
			for(int i = 0; i < serieData.length; i++){
				
				serieData[i] = ((Number) this.data.getField("IV$$CHARTDATA"+i)).doubleValue();
				
			}
			
		}catch(Exception e){
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.chart.data2"), e); //$NON-NLS-1$
			
		}
		
		return;
		
	}
	
	public int getSerieNumber(){
		
		return serieNumber;
		
	}
	
	public double[] getSerieData(){
		
		return serieData;
		
	}
	
}
