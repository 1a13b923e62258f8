/*
 * Decodes a record of x-axis labels, laid out like the series-label record. After the operation
 * field come valueCount 50-character text fields named from IV$$CHARTX0 upward. Each loadData
 * reads and trims them into a new array.
 */
package com.pelladex.intview.commons;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;

/**
 * 
 * class AS400XValuesChartBuffer (specialization of AS400GenericChartBuffer) 
 *
 **/
public class AS400XValuesChartBuffer extends AS400GenericChartBuffer {

	private String[] xLabels = null;
	private int valueCount = 0;
	
	/**
	 * valueCount is assigned before initXBuffer because the parent constructor has already created
	 * the record. The loop needs the count to append one field per label.
	 */
	public AS400XValuesChartBuffer(int valueCount){
		this.valueCount = valueCount;
		initXBuffer();
	}
	
	protected void initXBuffer(){
		
		for(int i = 0; i < valueCount; i++){
			
			/* attr name : IV$$CHARTX<index> */
			aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(50), "IV$$CHARTX"+i));
			
		}
		
	}
	
	public void loadData(byte[] data) throws DataException{
		
		super.loadData(data);
		
		xLabels = new String[valueCount];
		
		try{
			
			for(int i = 0; i < xLabels.length; i++){
				
				// The label at index i comes from field IV$$CHARTX plus i, so the fifth label is
				// IV$$CHARTX4. A missing field or a conversion error is wrapped under this
				// buffer's own message key.
				xLabels[i] = this.data.getField("IV$$CHARTX"+i).toString().trim();
				
			}
			
		}catch(Exception e){
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.chart.data4"), e); //$NON-NLS-1$
			
		}
		
		return;
		
	}
	
	public String[] getXLabel(){
		
		return xLabels;
		
	}
	
}
