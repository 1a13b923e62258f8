package com.pelladex.intview.commons.as400;

import java.io.IOException;
import java.io.OutputStream;

public class AS400ByteWriter {

	private OutputStream stream = null;

	/**
	 * Ctor
	 * @param pStream
	 */
	public AS400ByteWriter(final OutputStream pStream){
		stream = pStream;
	}
	
	/**
	 * Writes line reached by parameter adding AS400 endMessage (X'FFFF') 
	 * @param buffer
	 * @throws IOException
	 */
	public void writeLine(final byte[] buffer) throws IOException{
			
			// Each line is followed by the 0xFF 0xFF terminator that AS400ByteReader looks for,
			// then flushed.
			stream.write(buffer);
			stream.write(0xFF);
			stream.write(0xFF);
			stream.flush();
	}
	
	/**
	 * Close output stream 
	 * @throws IOException
	 */
	public void close() throws IOException{
			stream.close();
	}

}
