/*
 * Decodes a control message made of a one-character type code followed by a 512-character value,
 * 513 bytes in all. The constructor builds the RecordFormat. loadData parses one byte array, maps
 * the code through ControlBufferType and keeps the value text for getMessag.
 */
package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ControlBufferType;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;

import lombok.SneakyThrows;

public class AS400GenericControlBuffer {
	
	private RecordFormat recordFormat = null;
	
	private Record record = null;
		
	private String messag = null;
	
	private ControlBufferType bufferType = null;
	
	/**
	 * Ctor
	 */
	public AS400GenericControlBuffer() {
		initFormat();
	}
	
	private void initFormat(){
		
		recordFormat = new RecordFormat();
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(1), "IV$$GBTYPE"));
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(512), "IV$$GBVALUE"));

	}
	
	private void rebuildFormat(){
		
		recordFormat = new RecordFormat();
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(1), "IV$$GBTYPE"));
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(512), "IV$$GBVALUE"));
	}

	@SneakyThrows
	public void loadData(final byte[] data) {
		
		// Both results are cleared first, so a failed parse does not expose the previous message.
		messag = null;
		bufferType = null;
		
		try {
			
			// Unlike AS400GenericBuffer, the array is passed as is, with no padding or cut to the
			// format length.
			record = recordFormat.getNewRecord(data);
			
			bufferType = ControlBufferType.getControlBufferTypeByString(record.getField("IV$$GBTYPE").toString());
			// The value is kept untrimmed, unlike the names in AS400GenericBuffer.
			messag = record.getField("IV$$GBVALUE").toString();
			
		} catch (Exception e) {
			// Any failure, including the type lookup, becomes a DataException thrown undeclared
			// through SneakyThrows.
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.parsing"), e);
		}
	}

	public String getMessag() {
		return messag;
	}
	
	public ControlBufferType getBType(){
		return bufferType;
	}
}
