/*
 * Validates a license key for one module. The key is a hex string, decrypted with DES under an
 * eight-character key part chosen by the module code. The plaintext must start with the given
 * serial number or a fixed literal, and its remaining characters are an expiry time in epoch
 * milliseconds that must not have passed. Every failure leaves as a KeyException, and the class
 * keeps no state between calls.
 */
package com.pelladex.common.business;

import com.pelladex.common.exceptions.KeyException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class KManager {

	final static public int EXTENDER = 0;
    final static public int PRINT = 1;
    static public void kCheck(String key, String serialNumber, int module) {
    	try{
    	
    		if (key==null||key.length()==0) 
    			throw new KeyException("Inserire una chiave valida");
    		if (serialNumber==null||serialNumber.length()==0) 
    			throw new KeyException("Inserire una chiave valida");
    			// Each key part is eight characters long, which matches the eight bytes a DES key
    			// takes.
    			char partokey[] = {'E','X','T','_','K','E','Y','0' };
				char partokeyPrint[] = {'P','R','T','_','K','E','Y','0' } ;				
    			
    			String strPartokey;
    			switch (module) {
    			case EXTENDER:
    				strPartokey = new String(partokey);
    				break;
    			case PRINT:
    				strPartokey = new String(partokeyPrint);
    				break;
    			// Any module code other than EXTENDER falls back to the print key part.
    			default:
    				strPartokey = new String(partokeyPrint);
    				break;
    			}  
    			// Crea contesto DES dal parto chiave
    			SecretKeySpec desKey = new SecretKeySpec(strPartokey.getBytes(), "DES");
    			Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");    		
    		
    			desCipher.init(Cipher.DECRYPT_MODE, desKey);
    			String pwd;
    			try {
    				// hexToBytes runs inside this try, so a key that is not hex or has odd length
    				// fails with the same message as a bad decryption.
    				byte [] decoded =desCipher.doFinal(hexToBytes(key));
    				pwd=new String(decoded);
    			}
    			catch (Exception err){
    				throw new KeyException("Chiave inserita non valida");
    			}
    			
    			try{
    				// Plaintext layout: characters 0 to 7 are the serial and the rest is the
    				// expiry. For example, "ABCDEFGH1000" matches serial ABCDEFGH and expires at
    				// 1000 ms. A plaintext shorter than eight characters throws
    				// StringIndexOutOfBoundsException, which the generic catch below turns into an
    				// invalid-key error.
    				if (!pwd.substring(0, 8).equals(serialNumber)){
    					if (!pwd.substring(0, 8).equals("ALLAS400"))
    						throw new KeyException("Chiave non valida per questo sistema I5");
    				}
    			}
    			catch (KeyException err){
    				throw err;
    			}
    			catch (Exception err){
    				throw new KeyException("Chiave inserita non valida");
    			}
    				
    			try{
    				Date curdate = Calendar.getInstance().getTime();
    				long now=curdate.getTime();
    				// An empty or non-numeric tail makes parseLong throw, which is reported as an
    				// invalid key.
    				if (now>Long.parseLong(pwd.substring(8))){
    					throw new KeyException("Licenza scaduta!\nContattare il produttore per ottenere una licenza valida.");
    				}
    			}
    			catch (KeyException err){
    				throw err;
    			}
    			catch (Exception err){
    				throw new KeyException("Chiave inserita non valida");
    			}
    			
    			
    	}
   		catch (Throwable t){
    			throw sneakyThrow(t);
    	}
		
	}
	
	private static byte hexPairToByte(char[] couple){

	    char[] hex = new char[]{'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

	    // The index of each uppercase digit in the sorted table is its value, so "3F" gives
	    // (3<<4)+15 = 63.
	    return (byte)((Arrays.binarySearch(hex,couple[0])<<4)+Arrays.binarySearch(hex,couple[1]));
}
/**
 * Two characters make one byte, so "0A3F" gives {10, 63}.
 */
private static byte[] hexToBytes(String hex){

    byte[] output=new byte[hex.length()/2];
    
    int index=0;

    for (int i=0;i<hex.length();i+=2){

        output[index++]=(hexPairToByte(hex.substring(i,i+2).toCharArray()));
    }
    
    return output;
}

	/**
	 * The cast to the inferred T lets a checked Throwable escape without a throws clause. The
	 * RuntimeException return type only lets callers write "throw sneakyThrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
