/*
 * Checked exception for updater failures; its four constructors pass message and cause unchanged
 * to Exception.
 */
package com.pelladex.intviewupdater.exceptions;

public class UpdaterException extends Exception
{
	private static final long serialVersionUID = 1L;

	public UpdaterException()
	{
		super();
	}

	public UpdaterException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public UpdaterException(String message)
	{
		super(message);
	}
	
	public UpdaterException(Throwable cause)
	{
		super(cause);
	}

}
