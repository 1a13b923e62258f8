/*
 * Holds named signature texts in insertion order and converts them to and from one string in which
 * names and texts alternate, each followed by the separator. loadSignatures replaces the whole
 * map, while the other methods edit it in place.
 */
package com.pelladex.common.business;

import com.pelladex.common.exceptions.PropertyException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class SignatureManager {
	protected final static String SIGN_SEPARATOR = "§§";
	/**
	 * The LinkedHashMap keeps insertion order, so re-putting an existing name keeps its position.
	 */
	private final HashMap signatures = new LinkedHashMap();
	
	public void loadSignatures(String poolSignatures) {
		try {
			signatures.clear();
			if (poolSignatures.isEmpty())
				return;
			
			// split drops trailing empty strings, so "a§§x§§" becomes ["a","x"]. An odd count
			// means a name without its text.
			String[] names = poolSignatures.split(SIGN_SEPARATOR);
			if (names.length == 0)
				return;
			if (names.length % 2!=0) 
				throw new PropertyException("Errore in fase di caricamento delle firme");
			for (int i=0; i<names.length; i+=2) {
				signatures.put(names[i], names[i+1]);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}
	public String saveSignatures() {
		StringBuffer signs = new StringBuffer();
		// Each pair is written as name, separator, text, separator, so the trailing separator
		// disappears again on reload.
		for (String name: (Set<String>)signatures.keySet()) {
			signs.append(name + SIGN_SEPARATOR);
			signs.append(signatures.get(name) + SIGN_SEPARATOR);
		}
		return signs.toString();
	}
	public void addSignature(String name, String signText) {
		signatures.put(name, signText);
	}
	public String getSignature(String name) {
		return (String) signatures.get(name);
	}
	public String[] getNames() {
		return (String[]) signatures.keySet().toArray(new String[0]);
	}
	public void delSignature(String name) {
		signatures.remove(name);
	}
	public void updateSignature(String name, String signText) {
		signatures.put(name,  signText);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
