package com.pelladex.intview.commons.as400;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Text converter. Parses AS400 variable like data.
 * 
 * 
 *
 */
public class AS400TextConverter {

	public AS400TextConverter() {
		super();
	}
	
	
	/**
	 * Loads a variable like field at a string array format. 
	 * @param input
	 * @return String[] as a list of values
	 */
	
	public String[] loadValuesFromList(String input){
		
		// A leading quote switches to quoted parsing; otherwise spaces separate values and quotes
		// are only stripped from each token.
		if (input.startsWith("'")){
			return this.splitQuotedValues(input);
		}else{
			//it is not quoted so we need to handle spaces as delimiter
			//Cuts values using one by one read
			boolean lookforwards=true;
			char[] chars=input.toCharArray();
			StringBuffer value=new StringBuffer();
			Vector list=new Vector();
			for(int i=0;i<chars.length;i++){
				
				if (lookforwards==true && chars[i]==' '){
					continue;//text not yet found . Do not touch...
				}
	
				if (chars[i] != ' ') {
					value.append(chars[i]);
					if (lookforwards == true) {
						lookforwards = false;
					}
				}
				//on space or if is last...
				if (chars[i] == ' ' || ((i + 1) >= chars.length)) {
					lookforwards = true;
					list.add(this.removeApex(value.toString()));
					value = new StringBuffer();
				}
	
			}
			
			String[] rt=new String[list.size()];
			list.toArray(rt);
			return rt;
		}
	}
	
	/**
	 * Splits values chained by apices
	 * @param input
	 * @return the values found between apices
	 */
	private String[] splitQuotedValues(String input){
		//Cuts values using quoted read
		boolean lookforapex=true;
		char[] chars=input.toCharArray();
		StringBuffer value=new StringBuffer();
		Vector list=new Vector();
		for(int i=0;i<chars.length;i++){
			
			//spaces outside apices are skipped
			if (lookforapex==true && chars[i]==' '){
				continue;
			}
			value.append(chars[i]);
			if (chars[i]=='\''){
				if (lookforapex==true){
					lookforapex=false;
				}else if ((i+1)<chars.length && chars[i+1]=='\''){
					value.append(chars[++i]);
				}else{
					lookforapex=true;
					list.add(this.removeApex(value.toString()));
					value=new StringBuffer();
				}
			}
			
		}
		
		String[] rt=new String[list.size()];
		list.toArray(rt);
		return rt;
	}
	
	public String removeApex(String val){
		
		if (val==null){
			return val;
		}
		
		if (val.startsWith("'")){
			char[] chars=val.toCharArray();
			StringBuffer buff=new StringBuffer();
			for(int i=0;i<chars.length;i++){
				// Drops every quote except one that is followed by another quote and not at the
				// start, whose pair is then skipped, so 'it''s' becomes it's.
				if (chars[i]=='\'' && !(i!=0 && (i+1)<chars.length && (chars[i+1]=='\''))){
					continue;
				}
				buff.append(chars[i]);
				if (chars[i]=='\'') i++;
			}
			return buff.toString();
		}else{
			return val;
		}
		
	}
	/**
	 * Expects exactly two integer tokens and returns every integer between them inclusive, for
	 * example "3 5" gives 3, 4, 5; returns null otherwise, and an empty array if from is greater
	 * than to.
	 */
	public String[] loadValuesFromRange(String input){
		
		 String[] all=this.loadValuesFromList(input);
		 if( all==null|| all.length!=2){
		 	return null;//range is valid among two integers
		 }
		 
		 int from=0;
		 int to=0;
		 try {
		 	from=Integer.parseInt(all[0]);
		 	to=Integer.parseInt(all[1]);
		 }catch(Exception c){
			//Swallow it...
			return null;
		 }

		 List newList=new ArrayList();
		 for(int i=from;i<=to;i++){
		 	newList.add(Integer.toString(i));
		 }
		 return (String[])newList.toArray(new String[newList.size()]);
		 
	 }
	
}
