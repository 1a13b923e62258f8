/*
 * Holds a set of on/off indicators: 99 for the NORMAL type and 24 for COMMAND. It converts them to
 * and from character forms, either one '1' or '0' per indicator, or, for COMMAND outside XML
 * serialization, a single letter naming the one indicator that is on. Indicators are addressed by
 * a zero-based byte index or by a one-based text number that toIndex turns into an index. evaluate
 * tests condition strings against the current values.
 */
package com.pelladex.intview.commons;

import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.IndType;
import com.pelladex.intview.exceptions.IndicatorsException;

import lombok.SneakyThrows;

/**
 * 
 * class Ind (Indicators controller Class)
 * 
 **/
public class Ind {

	private IndType indType = null;
	
	/* indicators length: 99 (for normal) and 24 (for command) */
	private boolean[] values = null;
	/**
	 * Letter i stands for command indicator i. The table has 24 letters, one per COMMAND slot, and
	 * skips O.
	 */
	private static char[] indLetters = new char[]{'A','B','C','D','E','F','G','H','I','J','K','L',
												 'M','N','P','Q','R','S','T','U','V','W','X','Y'};
	
	public Ind(IndType type){
		
		indType = type;
		
		switch(indType){
		
			case NORMAL:
				values = new boolean[99];
				break; 
			
			case COMMAND:
				values = new boolean[24];
				break;
	
		}
		
	}
	
	private void allocate(){
		
		switch(indType){
		
			case NORMAL:
				values = new boolean[99];
				break; 
			
			case COMMAND:
				values = new boolean[24];
				break;
	
		}
		
	}
	
	public void setInds(char[] inds, boolean isXMLSerialString){
		
		// In letter form only the indicator whose letter equals inds[0] is set and all others are
		// cleared. A character that is not in the table clears them all.
		if(indType != IndType.COMMAND || isXMLSerialString)
			setInds(inds);
		else
			for(int i = 0; i < values.length && i < indLetters.length; i++)
				values[i] = inds[0]==indLetters[i];
		
	}
	
	public void setInds(char[] inds){
		
		// '1' sets an indicator and any other character clears it. A shorter array leaves the
		// remaining indicators unchanged, and a longer one throws ArrayIndexOutOfBoundsException.
		for(int i = 0; i < inds.length; i++)
			values[i] = inds[i]=='1';
		
	}
	
	public void setInd(char ind, byte i){
		
		values[i] = ind=='1';
		
	}
	
	public void setInd(char ind, String i){
		
		values[toIndex(i)] = ind=='1';
		
	}
	
	public char[] getInds(boolean isXMLSerialString){
		
		char[] inds = null;
		
		if(indType == IndType.COMMAND && !isXMLSerialString){
			
			inds =  new char[1];
			inds[0] = ' ';
			
			// Returns the letter of the lowest set indicator, for example 'C' when index 2 is the
			// first one on. If none is on, the result stays a blank.
			for(int i = 0; i < values.length && i < indLetters.length; i++)
				if(values[i]){
					inds[0] = indLetters[i];
					break;
				}
			
		}else
			inds = getInds();
		
		return inds;
		
	}
	
	public char[] getInds(){
		
		char[] ret = new char[values.length];
		for(int i = 0; i < values.length; i++){
			
			if(values[i])
				ret[i] = '1';
			else
				ret[i] = '0';
			
		}
		
		return ret;
		
	}
	
	public char getInd(byte i){
		
		return (char)(values[i]?'1':'0');
		
	}
	
	public char getInd(String i){
		
		return (char)(values[toIndex(i)]?'1':'0');
		
	}
	
	@SneakyThrows
	private int toIndex(String used){
		
		int i = 0;
		
		try{
			
			if(indType == IndType.COMMAND)
				i = Integer.parseInt(used.substring(2)); // the first 2 chars are not numeric
			else
				i = Integer.parseInt(used);
			
			// For NORMAL, "05" becomes index 4. An out-of-range number is not checked here and
			// fails later at the array access.
			i--; //normally first index is 1 and not zero...
			
		}catch(Exception e){
			// @SneakyThrows lets this exception propagate without being declared.
			throw new IndicatorsException(ExceptionType.ERROR, Messages.getString("error.commons.ind.malformed"), e); //$NON-NLS-1$
			
		}
		
		
		return i;
		
	}
	
	@SneakyThrows
	public boolean evaluate(String cond){
		
		// The condition is read in 3-character tokens. A token is either " OR" or a term whose
		// first character is 'N' for negation and whose other two characters are an indicator
		// number. Terms within a group are ANDed. At " OR", a true group ends evaluation with
		// true, and a false group restarts with true. For NORMAL with indicators 1 and 3 on, "N01
		// 02 OR 03" makes the first group false and then returns true. An empty condition gives
		// true.
		boolean ret = true;
		int pos = 0;
		String toParse = null;
		
		try{
		
			while(pos < cond.length()){
				
				toParse = cond.substring(pos, pos+3);
				
				if(toParse.equals(" OR") && ret)
					break;
				
				if(toParse.equals(" OR"))
					ret = true;
				else{
					
					// Once a group is false, its remaining terms are skipped without any lookup.
					if(ret){
					
						if(toParse.substring(0, 1).equals("N"))
							ret &= !values[toIndex(toParse.substring(1))];
						else
							ret &= values[toIndex(toParse.substring(1))];
						
					}
					
				}
				
				pos+=3;
				
			}
			
		}catch(Exception e){
			// A condition whose length is not a multiple of 3, or a term with a bad number, lands
			// here.
			throw new IndicatorsException(ExceptionType.ERROR, Messages.getString("error.commons.ind.malformed"), e); //$NON-NLS-1$
		
		}
		
		return ret;
		
	}
	
}
