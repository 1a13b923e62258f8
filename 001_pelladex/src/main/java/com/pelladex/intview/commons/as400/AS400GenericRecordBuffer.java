/*
 * Holds AS400 records that share one RecordFormat, which starts with a header of fixed control
 * fields. A subfile buffer has up to 9999 slots, indexed by record number minus one; any other
 * buffer has a single slot. loadData parses incoming bytes into a Record plus two Ind objects
 * (normal and command indicators), and getData writes the indicators back and returns the bytes.
 * The first record loaded decides the layout: if its IV$$RTYPE field is not "E", the format is
 * rebuilt as the seven-field legacy layout, and the legacy flag and header size then hold for
 * later calls. Subclasses append their own field descriptions after the header, and failures are
 * rethrown as DataException.
 */
package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400Bin2;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.BinaryFieldDescription;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.pelladex.intview.commons.Ind;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.exceptions.DataException;

import lombok.SneakyThrows;

/**
 * Generic record handler
 * 
 */
public class AS400GenericRecordBuffer {
	
	/**
	 * Layout shared by every slot; buildLegacyFormat replaces it, so the field offsets change for
	 * all later parsing.
	 */
	protected RecordFormat aSRecord=null;
	/**
	 * A null slot means not loaded, which getFieldValue and chkRecordExist both test for.
	 */
	protected Record[] data=null;
	/**
	 * Parallel to data with the same index; loadData creates a new Ind here for each loaded slot.
	 */
	protected Ind[] ind0199=null;
	protected Ind[] indCF=null;
	/**
	 * One more than the highest slot loaded since initRecords, so loading only subfile record 5
	 * gives 5 even though records 1 to 4 are empty.
	 */
	protected int usedRecords=0;
	/**
	 * Size of the control header: 11 in the standard layout and 7 in the legacy one; getFieldValue
	 * by index adds it.
	 */
	protected int numberOfFixedFields=0;
	/**
	 * Set when the first record lacks RTYPE "E"; it changes how the CF field is read and written
	 * and makes setFieldValue skip three fields.
	 */
	protected boolean legacy =false;
	/**
	 * True until loadData has examined a record, so the layout check runs once.
	 */
	protected boolean first=true;
	
	
	
	/**
	 * SUBFILE gives 9999 slots indexed by RRN; any other type uses slot 0 only.
	 */
	private VideoBufferType bufferType=null;
	
	//Pre-defined fields
	public static final String SFLNXTCHG = "IV$$RECMOD";
    public static final String SFLEOF = "IV$$EOF";
    public static final String DSNUMRRN = "IV$$DSRRN";
    public static final String DSNUMRRNL = "IV$$DSRRNL";
    public static final String DSNOMFIL = "IV$$DSNOMF";
    public static final String DSNOMREC = "IV$$DSNOMR";
    public static final String DSROWCOL = "IV$$DSROWCOL";



	public AS400GenericRecordBuffer(VideoBufferType bufferType) {
		// Assigned before localInit because initRecords sizes the arrays from it.
		this.bufferType=bufferType;
		this.localInit();
	}
	protected void localInit(){
		aSRecord=new RecordFormat();
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(99),"IV$$IN"));
		// Single-character marker that loadData checks for "E" to recognise the standard layout.
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$RTYPE"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$CF"));
		aSRecord.addFieldDescription(new BinaryFieldDescription(new AS400Bin2(), "IV$$DSRRNL"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(10),"IV$$DSNOMF"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(10),"IV$$DSNOMR"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$EOF"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$RECMOD"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(10),"IV$$RECNAME"));
		aSRecord.addFieldDescription(new BinaryFieldDescription(new AS400Bin2(), "IV$$DSROWCOL"));
		aSRecord.addFieldDescription(new BinaryFieldDescription(new AS400Bin2(), "IV$$DSRRN"));


		// Must equal the number of descriptions added above, or indexed field access lands on the
		// wrong field.
		numberOfFixedFields = 11;

		first=true;
		
		// Allocating here leaves a new buffer with every slot empty.
		this.initRecords();
	
	}
	/**
	 * Subfile RRNs start at 1, so record 1 maps to slot 0 and record 9999 to slot 9998; record 0
	 * gives -1, which fails when used as an array index.
	 */
	protected int calcIndex(int recordNumber){
		if (bufferType==VideoBufferType.SUBFILE){
			return recordNumber-1;//RRN starts with 1...
		}else{
			return 0;
		}

	}
	
	/**
	 * Rebuilds the standard header and re-arms first-record detection, but keeps the arrays and
	 * any records already stored.
	 */
	private void resetRecordFormat() {
		
		aSRecord=new RecordFormat();
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(99),"IV$$IN"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$RTYPE"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$CF"));
		aSRecord.addFieldDescription(new BinaryFieldDescription(new AS400Bin2(), "IV$$DSRRNL"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(10),"IV$$DSNOMF"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(10),"IV$$DSNOMR"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$EOF"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$RECMOD"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(10),"IV$$RECNAME"));
		aSRecord.addFieldDescription(new BinaryFieldDescription(new AS400Bin2(), "IV$$DSROWCOL"));
		aSRecord.addFieldDescription(new BinaryFieldDescription(new AS400Bin2(), "IV$$DSRRN"));

		numberOfFixedFields = 11;

		first=true;
		
	}

	/**
	 * Saves the current descriptions, then builds the legacy header, which widens CF to 24
	 * characters and drops RTYPE, DSRRNL, DSNOMF and DSNOMR. It then re-appends the caller's
	 * fields, so 11 header fields plus 3 caller fields become 7 plus 3.
	 */
	private void buildLegacyFormat() {

		FieldDescription[] fieldDescriptions = aSRecord.getFieldDescriptions();
		
		aSRecord=new RecordFormat();
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(99),"IV$$IN"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(24),"IV$$CF"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$EOF"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(1),"IV$$RECMOD"));
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(10),"IV$$RECNAME"));
		aSRecord.addFieldDescription(new BinaryFieldDescription(new AS400Bin2(), "IV$$DSROWCOL"));
		aSRecord.addFieldDescription(new BinaryFieldDescription(new AS400Bin2(), "IV$$DSRRN"));

		numberOfFixedFields = 7;

		// Starts at 11 because the saved descriptions begin with the standard eleven-field header.
		for(int i=11; i<fieldDescriptions.length; i++) {
			aSRecord.addFieldDescription(fieldDescriptions[i]);
		}
	}

	
	/**
	 * Load data to the internal array.
	 * @param as400data
	 */
	@SneakyThrows
	public void loadData(byte[] as400data,int recordNumber){
	
		try {
			int pos=this.calcIndex(recordNumber);
			//Keep record of the used ones
			usedRecords=Math.max(pos+1, usedRecords);
			// Parsed first with the current format, because IV$$RTYPE must be read to choose the
			// layout.
			data[pos]=aSRecord.getNewRecord(as400data);

			if (first == true) {
				first = false;
				//Older versions of java format do not have a record format field.If the field IV$$RTYPE do not contain an 'E' we are facing an old set of classes
				if (!data[pos].getField("IV$$RTYPE").toString().equals("E")) {
					legacy = true;
					buildLegacyFormat();
					// Re-parses the same bytes with the legacy layout, replacing the record that
					// was read at the wrong offsets.
					data[pos]=aSRecord.getNewRecord(as400data);
				}
			}
			
			
			// New Ind objects on every load, so indicators changed through loadInds are discarded
			// when the slot is reloaded.
			ind0199[pos]=new Ind(IndType.NORMAL);
			indCF[pos]=new Ind(IndType.COMMAND);

			ind0199[pos].setInds(data[pos].getField("IV$$IN").toString().toCharArray());
			// legacy is passed because CF is 24 characters in the legacy layout and 1 character in
			// the standard one.
			indCF[pos].setInds(data[pos].getField("IV$$CF").toString().toCharArray(), legacy);
	
		} catch (Exception e) {
			// Any failure, including an out-of-range record number, surfaces as DataException.
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.parsing"),e);
		}
	}
	
	/**
	 * Returns the internal data format to be sent to AS400.
	 * @return byte[] as400 data
	 */
	@SneakyThrows
	public byte[] getData(int recordNumber){
		
		try {
			// The record must have been loaded first; a null slot or null indicators fail and
			// surface as DataException.
			int pos=this.calcIndex(recordNumber);
			//At first convert indicators to string...
			data[pos].setField("IV$$IN", new String(ind0199[pos].getInds()));
			// Indicators are copied into the record before getContents, so changes made through
			// the Ind getters reach the returned bytes.
			data[pos].setField("IV$$CF", new String(indCF[pos].getInds(legacy)));
			return data[pos].getContents();
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.post"),e);
		}
		
	}
	
	/**
	 * Returns the stored Ind itself, so a caller's changes show up in the next getData; it is null
	 * for an unloaded slot.
	 */
	public Ind getInd0199(int recordNumber){
		int pos=this.calcIndex(recordNumber);
		return ind0199[pos];
	}
	public Ind getIndCF(int recordNumber){
		int pos=this.calcIndex(recordNumber);
		return this.indCF[pos];
	}
	/**
	 * In the legacy layout these three fields do not exist, so writes to them are ignored instead
	 * of failing. Any other unknown name fails in setField and becomes DataException.
	 */
	@SneakyThrows
	public void setFieldValue(String columnName, Object value,int recordNumber) {
		try {
			// For old revisions the following fields DO NOT EXIST. Avoid
			// setting those...
			if (legacy
					&& (columnName.equals(AS400GenericRecordBuffer.DSNOMFIL)
							|| columnName.equals(AS400GenericRecordBuffer.DSNOMREC) || columnName
							.equals(AS400GenericRecordBuffer.DSNUMRRNL))) {
				return;
			}
			int pos = this.calcIndex(recordNumber);
			data[pos].setField(columnName, value);
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.recordupgrade"),e);
		}
	}
	
	/**
	 * Get value of a certain field
	 * @param columnName
	 * @return field's value
	 */
	@SneakyThrows
	public Object getFieldValue(String columnName,int recordNumber){
		
		try {
			int pos=this.calcIndex(recordNumber);
			//Protection for non loaded records
			if (this.data[pos]==null){
				// An unloaded slot yields null instead of an error; a record number out of range
				// still throws.
				return null;
			}else{
				Object rt=this.data[pos].getField(columnName);
				//If we retrieved a String this might cause problems...
				if (rt instanceof String){
					// Fixed-width AS400 text comes back padded with blanks, so trailing spaces are
					// stripped.
					return AS400GenericRecordBuffer.trimTrailingSpaces((String)rt);
				}else{
					return rt;
				}
			}			
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.recordretrieve"),e);
		}		
	}
	
	/**
	 * Remove trailing spaces from a String object
	 * @param original
	 * @return String 
	 */
	private static String trimTrailingSpaces(String original){
		// Walks back from the end over spaces only, so "AB  " ends with length 2 and returns "AB";
		// an all-space string gives "" and leading spaces are kept.
		char[] obj=original.toCharArray();
		int length=obj.length;
		for(int i=obj.length-1;i>=0;i--){
			if (obj[i]==' '){
				length=i;
			}else{
				break;
			}
		}
		return original.substring(0, length);
		
		
	}
	/**
	 * fieldIdx counts caller fields from 0; adding the header size makes index 0 field 11 in the
	 * standard layout and field 7 in the legacy one.
	 */
	@SneakyThrows
	public Object getFieldValue(int fieldIdx,int recordNumber){
		
		try {
			int pos=this.calcIndex(recordNumber);
			//Protection for non loaded records
			if (this.data[pos]==null){
				return null;
			}else{
				Object rt=this.data[pos].getField(fieldIdx + numberOfFixedFields);
				//If we retrieved a String this might cause problems...
				if (rt instanceof String){
					return AS400GenericRecordBuffer.trimTrailingSpaces((String)rt);
				}else{
					return rt;
				}
			}			
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.recordretrieve"),e);
		}		
	}
	
	
	
	public boolean chkRecordExist(int recordNumber){
		int pos=this.calcIndex(recordNumber);
		// The 9999 bound matches the subfile slot count, so record 0 (slot -1) and record 10000
		// (slot 9999) both report false.
		if (pos <0 || pos >=9999 || data[pos]==null){
			return false;
		}else{
			return true;
		}
	}
	/**
	 * Returns an eof data stream
	 * @return byte[] eof data
	 */
	@SneakyThrows
	public byte[] getEOF(){
		try {
			// The record's byte length follows the current layout, standard or legacy; every field
			// except IV$$EOF keeps the value getNewRecord gives it.
			Record record=aSRecord.getNewRecord();
			record.setField("IV$$EOF", "1");
			return record.getContents(); 
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.eof"),e);
		}

	}

	
	/**
	 * Initializes this element
	 *
	 */
	public void initRecords(){
		
		//Initializes used records to zero
		usedRecords=0;
		
		// calcIndex maps every record of a non-subfile buffer to slot 0, so one slot is enough.
		// legacy and first are left unchanged here.
		int nbr=1;
		if (bufferType==VideoBufferType.SUBFILE){
			nbr=9999;
		}

		ind0199=new Ind[nbr];
		indCF=new Ind[nbr];
		data=new Record[nbr];		
	}
	
	/**
	 * Changes the Ind already in the slot, so loadData must have run for this record; otherwise
	 * the error becomes DataException.
	 */
	@SneakyThrows
	public void loadInds(char[] inds,int recordNumber){
		
		try {
			int pos=this.calcIndex(recordNumber);
			this.ind0199[pos].setInds(inds);
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.indupgrade"),e);
		}
	}
	
	/**
	 * Overwrites the command indicators of a slot that loadData has already filled.
	 */
	@SneakyThrows
	public void loadCFInds(char[] inds,int recordNumber){
		
		try {
			int pos=this.calcIndex(recordNumber);
			this.indCF[pos].setInds(inds);
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.indcfupgrade"),e);
		}
	
	}
	
	/**
	 * Like getInd0199, but an out-of-range record number is rethrown as DataException instead of
	 * an array index error.
	 */
	public Ind getInds0199(int recordNumber) throws DataException{
		
		try {
			int pos=this.calcIndex(recordNumber);
			return this.ind0199[pos];
		} catch (Exception e) {
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.indretrieve"),e);
		}

	}
	
	 
    public VideoBufferType getBuffType(){
    	return bufferType;
    }
	/**
	 * @return number of used records
	 */
	public int getUsedRecords() {
		return usedRecords;
	}
}
