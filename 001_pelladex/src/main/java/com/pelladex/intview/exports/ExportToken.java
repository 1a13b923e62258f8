package com.pelladex.intview.exports;

import com.pelladex.intview.video.VideoRecord;

import java.io.OutputStream;

/**
 * 
 * <code><b>ExportToken</b></code> implements the token communication between objects
 * and the export handler, storing the objects to be used later
 * 
 *
 */
public class ExportToken {
	/**
	 * Each handler defines its own layout for objects. The copy handler reads indexes 1 to 4,
	 * while the SQL and printer handlers read index 0.
	 */
	private VideoRecord record = null;
	private Object [] objects = null;
	private OutputStream stream = null;
	
	/**
	 * Constructor for the token
	 */
	public ExportToken() {
		// The stream also starts as null. Handlers that write to a stream reject a null one with
		// an export error.
		record = null;
		objects = null;
	}

	/**
	 * Retrieves the record stored in the token
	 * @return				the record in the token
	 */
	public VideoRecord getRecord() {
		return record;
	}

	/**
	 * Locally stores the record that is in context
	 * 
	 * @param record		the record to set
	 */
	public void setRecord(VideoRecord record) {
		this.record = record;
	}

	/**
	 * Retrieves the objects set from an outside class
	 * @return				the objects the token has
	 */
	public Object [] getObject() {
		// Returns the same array that was given to setObject.
		return objects;
	}

	/**
	 * Sets the objects the token will maintain
	 * @param objects		the objects to set
	 */
	public void setObject(Object [] objects) {
		this.objects = objects;
	}

	/**
	 * Gets a stream in case the data is being exported for other means
	 * @return				the stream to export or null if not used
	 */
	public OutputStream getStream() {
		return stream;
	}

	/**
	 * Sets a new stream to use in case the handler is going to export local data
	 * @param stream		the stream to set
	 */
	public void setStream(OutputStream stream) {
		this.stream = stream;
	}
}
