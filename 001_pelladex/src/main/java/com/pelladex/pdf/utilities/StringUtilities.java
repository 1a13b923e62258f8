package com.pelladex.pdf.utilities;

public class StringUtilities {
	
	/****************************************************************************
	 * Name: fixLenght
	 * @param inp		: Stringa in input
	 * @param fixlen	: Lunghezza della stringa
	 * @return			: ritorna la stringa troncata o dilatata alla lunghezza specificata
	 ****************************************************************************/
	public static String fixLenght(String inp,int fixlen){
		// Pads or truncates to exactly fixlen characters. For example, "AB" with 4 becomes "AB  ".
		// A null inp throws here.
		if(inp.length()>fixlen){
			return inp.substring(0,fixlen);
		}
		else{
			while(inp.length()<fixlen){
				inp+=" ";
			}
			return inp;
		}
	}
}
