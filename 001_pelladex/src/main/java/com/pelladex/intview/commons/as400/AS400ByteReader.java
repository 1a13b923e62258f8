package com.pelladex.intview.commons.as400;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads byte lines ended by two consecutive 0xFF bytes.
 */
public class AS400ByteReader {

	protected static final int BUFFER_LENGHT = 1024;

	private InputStream stream = null;

	/**
	 * Ctor
	 * @param pStream
	 */
	public AS400ByteReader(final InputStream pStream){
		stream = pStream;
	}
	
	/**
	 * Reads until find AS400 endMessage x'FFFF'
	 * returns AS400 line sent from AS400
	 * @throws IOException
	 */
	public byte[] readLine() throws IOException{

		// Index of the last byte stored; -1 means nothing stored yet.
		int lenght = -1;
		int initLenght = BUFFER_LENGHT;
		byte[] buffer = new byte[initLenght];
		int read = -1;
		boolean startRead = false;
		
		// A first 0xFF is kept in the buffer; a second consecutive 0xFF ends the line
		while((read = stream.read()) != -1){
			if(read == 0xFF && !startRead){
				startRead = true;
			}else if(read == 0xFF){
				break;
			}else if(startRead){
				startRead = false;
			}
			// A single 0xFF not followed by another is kept as data.
			lenght++;
			if(lenght >= initLenght){
				initLenght+=BUFFER_LENGHT;
				buffer = Arrays.copyOf(buffer, initLenght);
			}
			buffer[lenght] = (byte)read;
			
		}
		
		// Null only when the stream ends before any byte was kept.
		if(lenght == -1){
			return null;
		}
		
		if(initLenght > lenght)
			buffer = Arrays.copyOf(buffer, lenght);
		
		return buffer;		
	
	}
	
	/**
	 * Closes input stream 
	 * @throws IOException
	 */
	public void close() throws IOException{
			stream.close();
	}
}
