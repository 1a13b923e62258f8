package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400PackedDecimal;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.FieldDescription;
import com.ibm.as400.access.PackedDecimalFieldDescription;
import com.pelladex.intview.enums.VideoBufferType;
import com.pelladex.intview.enums.VideoFieldScope;
import com.pelladex.intview.enums.VideoFieldType;
import com.pelladex.intview.video.VideoField;

/**
 * Contains record buffer compatible with AS400 record layout. It has no 
 * formatting capabilities. Its role is to keep whatever comes from AS400.Used
 * indicators are also kept and are assigned to the appropriate subfile 
 * index.
 * 
 * 
 *
 */
public class AS400RecordBuffer extends AS400GenericRecordBuffer{

	private int fieldCount=0;
	
	
	/**
	 * Creates a buffer of the given type.
	 */
	public AS400RecordBuffer(VideoBufferType bufferType) {
		super(bufferType);
		fieldCount=0;
	}

	/**
	 * Fields must be added before the first loadData, since they are appended to the layout used
	 * to parse incoming bytes.
	 */
	public void addField(VideoField aField){
		
		//Avoid constant fields
		if (aField.getScope()==VideoFieldScope.CONSTANT){
			return;
		}
		
		FieldDescription desc=null;
		if (aField.getType()==VideoFieldType.NUMERIC){
			// Numeric fields are packed decimal with the field's length and decimals; everything
			// else is fixed-length text.
			desc=new PackedDecimalFieldDescription(new AS400PackedDecimal(aField.getLen(),aField.getDec()), aField.getFieldName());
		}else{
			desc= new CharacterFieldDescription(new AS400Text(aField.getLen()),aField.getFieldName());
		}
		this.aSRecord.addFieldDescription(desc);
		fieldCount++;
	}
	
	public int getNumberOfFields(){
		return fieldCount;
	}
}
