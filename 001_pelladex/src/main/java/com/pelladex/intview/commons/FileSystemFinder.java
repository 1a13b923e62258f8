/*
 * Looks up a class-path resource through this class's own class loader. It returns the resource's
 * URL, or null when the resource is absent or the lookup throws.
 */
package com.pelladex.intview.commons;

import java.net.URL;

/**
 * 
 * class FileSystemFinder
 *
 **/
public class FileSystemFinder {

	public URL getURL(String url){
		
		try{
			
			ClassLoader cl = FileSystemFinder.class.getClassLoader();
			return cl.getResource(url);
			
		}catch(Exception e){
			
			return null;
			
		}
		
	}
	
}
