/*
 * Decodes a single 256-character command field from a byte array. The constructor builds the
 * format through initBuffer, and loadData fills the text that getCmd returns.
 */
package com.pelladex.intview.commons.as400;

import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.CharacterFieldDescription;
import com.ibm.as400.access.Record;
import com.ibm.as400.access.RecordFormat;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.DataException;

import lombok.SneakyThrows;

public class AS400GenericPcCmdBuffer {

	protected RecordFormat aSRecord			=	null;
	protected Record 	   data				=	null;
			
	private String cmd = null;
	
	/**
	 * @return the cmd
	 */
	public String getCmd() {
		return cmd;
	}
	
	public AS400GenericPcCmdBuffer(){
		initBuffer();
	}
	
	private void resetBuffer(){
		initBuffer();
	}
	
	protected void initBuffer(){
		
		aSRecord	=	new RecordFormat();
		aSRecord.addFieldDescription(new CharacterFieldDescription(new AS400Text(256), "IV$$PCCMD"));
	}
	
	@SneakyThrows
	public void loadData(final byte[] bytes){
		
		// The command is cleared first, so a failed parse leaves null instead of the previous
		// command.
		cmd	= 	null;
		try {
			data = aSRecord.getNewRecord(bytes);
		
			// The text is stored untrimmed, and any parse failure becomes a DataException.
			cmd	= 	data.getField("IV$$PCCMD").toString();

		} catch (Exception e){
			throw new DataException(ExceptionType.ERROR, Messages.getString("error.commons.as400.parsing"), e);
		}
	}
}
