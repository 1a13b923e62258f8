package com.pelladex.intview.enums;

/**
 * Enumerator for Control buffer Types
 *
 */
public enum ControlBufferType
{
	/**
	 * The wire codes for these values are "I", "W" and "E", handled in
	 * getControlBufferTypeByString.
	 */
	MSG_INFO,
	MSG_WARNING,
	MSG_ERROR;
	/**
	 * Returns the ControlBufferType enum by a code given
	 * @param code
	 * @return ControlBufferType
	 */
	public synchronized static ControlBufferType getControlBufferTypeByString(String code)
	{
		if( code.equals("I") ) { return MSG_INFO; }
		if( code.equals("W") ) { return MSG_WARNING; }
		if( code.equals("E") ) { return MSG_ERROR; }
		// An unknown code gives null, and a null code throws.
		return null;	
	}
}
