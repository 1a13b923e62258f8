/*
 * Looks up a resource by name through this class's class loader, returning null if the lookup
 * throws.
 */
package com.pelladex.intview.commons;

import java.net.URL;

public class FileSystemFinder {

	public URL getURL(String _fileName) {
		try {
			ClassLoader cl=FileSystemFinder.class.getClassLoader();
			return cl.getResource(_fileName);
		} catch (Exception e){
			return null;
		}
	}
}
