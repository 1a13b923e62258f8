package com.pelladex.intview.commons;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.pelladex.intview.enums.ChartBufferType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;

/**
 * 
 * class AS400GenericChartBuffer: buffer that manages data for chart 
 * 
 * presence of attribute bufferType determines the declaration, in 
 * case of success reading, of the right subtype bufferType for more 
 * relevant information
 *
 **/
public class AS400GenericChartBuffer {

	protected RecordFormat aSRecord = null;
	protected Record data = null;
	private ChartBufferType bufferType = null;
	
	/**
	 * buffer initializing, it creates the record format
	 * of data to read, setting the first useful field
	 */
	public AS400GenericChartBuffer(){
		// initBuffer is overridable, so a subclass's version runs here before the subclass's own
		// field initializers have been applied.
		reinitBuffer();
	}
	
	private void reinitBuffer(){
		initBuffer();
	}
	
	protected void initBuffer(){
		
		// The operation flag must stay the first field: subtypes append theirs after it, so byte
		// offsets depend on this order.
		aSRecord = new RecordFormat();
		/* attr name : IV$$CHARTOPERATION */
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1), "IV$$CHARTOPERATION"));
		
	}
	
	/**
	 * 
	 * @param data
	 * @throws DataException
	 * 
	 * encode byte array into buffer fields
	 * 
	 */
	public void loadData(byte[] data) throws DataException{
				
		// Cleared first so a failed parse leaves no type from an earlier record.
		bufferType = null;
		
		try{
			
			this.data = aSRecord.getNewRecord(data);
			// Any parse or lookup failure is wrapped into a DataException, so callers see a single
			// exception type.
			bufferType = ChartBufferType.getChartBufferTypeByString(this.data.getField("IV$$CHARTOPERATION").toString());
			
		}catch(Exception e){
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.chart.data0"), e); //$NON-NLS-1$
			
		}
		
		return;
		
	}
	
	/**
	 * 
	 * @return ChartBufferType
	 * 
	 * return buffer type, its presence determines the declaration of the
	 * corresponding subtype that handles reading
	 */
	public ChartBufferType getBType(){
		
		return bufferType;
		
	}
	
}
