/*
 * Decodes a fixed 45-byte header, encoded with AS400 toolbox types, from the start of a byte array
 * and keeps any remaining bytes as raw record data. The constructor builds a five-field
 * RecordFormat. loadData parses one array against it and fills the fields read by the getters. The
 * header is 1 + 10 + 21 + 3 + 10 = 45 bytes, because the 4-digit packed RRN takes 3 bytes. Each
 * loadData call replaces the previous results, so one instance can decode successive messages.
 */
package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.OperationBufferType;
import com.pelladex.intview.exceptions.DataException;

import java.util.Arrays;

import lombok.SneakyThrows;

public class AS400GenericBuffer {

	private RecordFormat recordFormat = null;
	
	private Record record = null;
		
	private String fileName = null;
	
	private String recordName = null;
	
	private OperationBufferType bufferType = null;
	
	private int rrn = 0;
	
	private String fileLibName = null;
	
	private byte[] recordData = null;
	
	/**
	 * Ctor
	 */
	public AS400GenericBuffer() {
		initFormat();
	}
	
	private void initFormat(){
		
		recordFormat = new RecordFormat();
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(1), "IV$$OPTYPE"));
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(10), "IV$$FILENAME"));
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(21), "IV$$RECORDNAME"));
		
		recordFormat.addFieldDescription(new PackedDecimalFieldDescription(new AS400PackedDecimal(4, 0), "IV$$RRN"));
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(10), "IV$$FILELIBNAME"));

	}
	
	private void rebuildFormat(){
		
		recordFormat = new RecordFormat();
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(1), "IV$$OPTYPE"));
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(10), "IV$$FILENAME"));
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(21), "IV$$RECORDNAME"));
		
		recordFormat.addFieldDescription(new PackedDecimalFieldDescription(new AS400PackedDecimal(4, 0), "IV$$RRN"));
		
		recordFormat.addFieldDescription(new CharacterFieldDescription(new AS400Text(10), "IV$$FILELIBNAME"));
	}

	@SneakyThrows
	public void loadData(final byte[] data) {
		
		// All results are cleared first, so a failed parse leaves nulls and zero rather than
		// values from the previous message.
		fileName = null;
		recordName = null;
		bufferType = null;
		rrn = 0;
		fileLibName = null;
		recordData = null;
		
		try {
			
			// copyOf pads input shorter than 45 bytes with zeros and cuts longer input down to the
			// header, so the format always sees exactly 45 bytes.
			record = recordFormat.getNewRecord(Arrays.copyOf(data, 45));
			
			bufferType = OperationBufferType.getBufferTypeByString(record.getField("IV$$OPTYPE").toString());
			fileName = record.getField("IV$$FILENAME").toString();
			recordName = record.getField("IV$$RECORDNAME").toString();
			// The packed field comes back as a Number and is narrowed to int; four digits limit it
			// to 9999 in magnitude.
			rrn = ((Number)record.getField("IV$$RRN")).intValue();
			fileLibName = record.getField("IV$$FILELIBNAME").toString();
			// Input of exactly 45 bytes leaves recordData null, not an empty array.
			if(data.length > 45){
				recordData = Arrays.copyOfRange(data, 45, data.length);
			}
			
		} catch (Exception e) {
			// Any parsing or type-lookup failure is wrapped in DataException, which propagates
			// undeclared through SneakyThrows.
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.parsing"), e);
		}
			
	}

	public String getFileVideoName(){
		// This needs a successful loadData, since fileName starts null, and trim drops the blanks
		// around the fixed-width text.
		return fileName.trim();
	}
	
	public String getRecordVideoName(){
		return recordName.trim();
	}
	
	public OperationBufferType getBType(){
		return bufferType;
	}
	
	public byte[] getRecordData(){
		return recordData;
	}
	
	public int getRrn() {
		return rrn;
	}

	public String getFileLibName() {
		// Like the other name getters, this needs a prior successful loadData.
		return fileLibName.trim();
	}

}
