package com.pelladex.intview.commons;

/**
 * Conversions between an int and its 8 hexadecimal characters, as the macros are saved.
 */
public class HexUtils
{
	/**
	 * Returns the 8 hexadecimal characters of the value.
	 */
	public static String toHex(int value)
	{
		// Zero-padded uppercase hex, for example 255 gives "000000FF" and -1 gives "FFFFFFFF".
		return String.format("%08X", value);
	}

	/**
	 * Returns the int written as the 8 hexadecimal characters given.
	 */
	public static int toHex(char c0, char c1, char c2, char c3, char c4, char c5, char c6, char c7)
	{
		// Parsing as unsigned makes "FFFFFFFF" return -1, so every value written by toHex(int)
		// reads back unchanged.
		return Integer.parseUnsignedInt(new String(new char[] { c0, c1, c2, c3, c4, c5, c6, c7 }), 16);
	}
}
