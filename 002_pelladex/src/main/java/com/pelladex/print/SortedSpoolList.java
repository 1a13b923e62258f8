/*
 * Extends an IBM i spooled file list with a sort that leaves the underlying list unchanged. sort
 * builds one string key per spooled file for the chosen PrintSortOrder and insertion-sorts the
 * keys together with arr, an index array that starts as 0..n-1. getObject(row) then maps a display
 * row through arr to the original list position. The list must already be loaded when sort is
 * called, since size() fixes the array length, and sort must run before getObject because arr is
 * only created there.
 */
package com.pelladex.print;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.SpooledFileList;
import com.pelladex.pdf.enumerations.PrintSortOrder;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Enumeration;

/**
 * Lista di spooledfile ordinabile
 *
 */
public class SortedSpoolList extends SpooledFileList {
	private static final long serialVersionUID = 1L;
	    
    /**
     * array di puntatori
     */
    private int arr [];
    
    /**
     * setta l'array dei puntatori agli oggetti
     * 
     * @param n
     */
    public void setArr(int n){
        // Builds the identity permutation, so before sorting row i maps to object i.
        arr = new int[n];
        for (int i=0; i<n; i++) arr[i] =i;
    }
    
    /**
     * Costruttore standard
     * 
     * @param as400
     */
    public SortedSpoolList (AS400 as400){
    	super(as400);
    	
    }
    
    /**
     * Ordina la lista di spooledfile
     * 
     * @param pos
     * 
		printEN
     * 	
		jobEN
     * 	
		jobNumberEN
     * 	
		userEN
     * 	
		dateEN
     * 	
		holdEN
     * 	
		queueEN
     * 	
		printNumberEN
     * 	
		dataEN
     * 	
		pageEN
     * 	
		messageEN
     */
	public void sort(PrintSortOrder pos) {
        SpooledFile splf;
        String [] keys;
        String key;
        
        //formato a 8 cifre per ordinare il numero di pagine
        DecimalFormat df = new DecimalFormat("00000000");
        // Resets the permutation on every call, so each sort starts from the list's original order
        // rather than the previous sort.
        this.setArr(this.size());

        Enumeration enumer = super.getObjects();
        keys = new String [this.size()]; 
        
        int conta=0;
        while(enumer.hasMoreElements()){
            splf = (SpooledFile)enumer.nextElement();
            key = "";
            
            switch(pos){
            	case printEN:
            		key = splf.getName();
            		keys[conta]=key;
            		break;
            	case jobEN:
            		key = splf.getJobName();
            		keys [conta] = key;
            		break;
            	case jobNumberEN:
            		key = splf.getJobNumber();
            		keys [conta] = key;
            		break;
            	case userEN:
            		key = splf.getJobUser();
            		keys [conta] = key;
            		break;
            	case dateEN:
            		try{
            			// Date and time strings are concatenated so that entries with the same
            			// date are ordered by time.
            			key = (splf.getStringAttribute(PrintObject.ATTR_DATE) + splf.getStringAttribute(PrintObject.ATTR_TIME));
            			keys [conta] = key;
            		}catch (Exception e){key = ""; keys [conta] = key;}
            		break;
            	case holdEN:
            		try{
            			// The hold attribute is turned into "si" or "no"; an unreadable attribute
            			// counts as not held.
            			if (splf.getStringAttribute(PrintObject.ATTR_HOLD).equals("*YES"))
            				key = "si";
            			else
            				key = "no";
            		}catch (Exception e) { key = "no";}
        			keys [conta] = key;
            		break;
            	case queueEN:
            		try{
            			key = splf.getStringAttribute(PrintObject.ATTR_OUTPUT_QUEUE);
            		}catch(Exception e){key = "";}
            		keys[conta]=key;
            		break;
            	case printNumberEN:
            		try{
            			NumberFormat f = NumberFormat.getInstance();
	                    key = Integer.toString(splf.getNumber());
	                    long l = Long.parseLong(key);
	                    // Zero-padding to at least ten integer digits makes string comparison
	                    // follow numeric order; for example, 7 sorts before 12 instead of after
	                    // it.
	                    f.setMinimumIntegerDigits(10);
	                    keys [conta] = f.format(l);
            		}catch (Exception e ){key="";keys [conta] = key;}
                    break;
            	case dataEN:
            		try{
            			key = splf.getStringAttribute(PrintObject.ATTR_USERDATA);
            		}catch(Exception e){key = "";}
            		keys[conta]=key;
            		break;
            	case pageEN:
            		try{
            			// Eight-digit padding gives the same effect for page counts, such as 42
            			// becoming "00000042".
            			key = df.format(splf.getIntegerAttribute(PrintObject.ATTR_PAGES));
            		}catch(Exception e){key = "";}
            		keys[conta]=key;
            		break;
            	case messageEN:
            		try{
            			key = splf.getMessage().getText();
            		}catch(Exception e){key = "";}
            		keys[conta]=key;
            		break;
            	default:
            		break;
            }
            
            conta ++;
        }
        
        //esegue l'insertion sort sulla lista delle chiavi 
        for (int i =1; i<arr.length; i++){
            String k = keys[i];
            int z = arr[i];
            int j=i-1;
            while (j>=0 && keys[j].compareTo(k)>0){
                keys[j+1] = keys[j];
                arr[j+1]=arr[j];
                j--;
            }
            keys[j+1] = k;
            arr[j+1]=z;
        }
    }
    
    /**
     * get oggetto
     * 
     * @param row
     * 
     * @return SpooledFile
     */
    public SpooledFile getObject(int row) {
        // The row is a position in sorted order; arr turns it into the index in the underlying
        // list.
        return (SpooledFile) super.getObject(arr[row]);
    }

	
}
