package com.pelladex.intview.extensions.macro;

import com.pelladex.intview.commons.HexUtils;
import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.exceptions.IntViewException;
import com.pelladex.intview.exceptions.MacroException;

import java.util.Arrays;

/**
 * Object that rappresent a Macro.
 * It contains the name and the array of characters
 */
public class Macro
{
	private String name = null;
	private int[] chars = null;
	private int[] masks = null;
	
	/**
	 * Construct a new Macro
	 */
	public Macro()
	{
		// Both arrays start empty rather than null, so a macro with no keys saves as an empty
		// string and plays back nothing.
		chars = new int[0];
		masks = new int[0];
	}
	
	/**
	 * Retunrs the Macro name
	 * @return Macro name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Sets the macro name
	 * @param name Macro name.
	 */
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * Builds the save command for the macro
	 */
	public String buildSaveCommand()
	{
		try
		{
			StringBuffer sb = new StringBuffer();
			// chars and masks always have the same length because addChar grows them together.
			// This loop reads masks[i] on that basis.
			for(int i = 0; i < chars.length; i++)
			{
				sb.append(HexUtils.toHex(chars[i]));
				sb.append(HexUtils.toHex(masks[i]));
			}
			return sb.toString();
		}
		catch(Exception e)
		{
			/* Something went wrong in the process */
			new MacroException(ExceptionType.ERROR, Messages.getString("error.extensions.macrosave"), e);
			return null;
		}
	}
	
	/**
	 * Load the save command to recreate the macro.
	 */
	public void loadSaveCommand(String cmd) throws IntViewException
	{
		try
		{
			// Each step reads one 16-character block: 8 for the key code, then 8 for the mask. For
			// example, two recorded keys give 32 characters, read at i = 0 and i = 16.
			for(int i = 0; i < cmd.length(); i+=16)
			{
				char[] c = cmd.substring(i, i + 16).toCharArray();
				// Parse errors are caught below, so keys read before a bad block stay in the
				// macro.
				addChar(HexUtils.toHex(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7]),
					HexUtils.toHex(c[8], c[9], c[10], c[11], c[12], c[13], c[14], c[15]));
			}
		}
		catch(Exception e)
		{
			/* Something went wrong in the process */
			new MacroException(ExceptionType.ERROR, Messages.getString("error.extensions.macroload"), e);
		}
	}
	
	/**
	 * Adds a character simulation to the macro.
	 * @param c Character code.
	 * @param m Modifier mask.
	 */
	public void addChar(int c, int m)
	{
		// Both arrays grow by one in the same call so the key at index i always pairs with the
		// mask at index i.
		int i = chars.length;
		chars = Arrays.copyOf(chars, i + 1);
		masks = Arrays.copyOf(masks, i + 1);
		chars[i] = c;
		masks[i] = m;
	}
	
	/**
	 * Gets the simmulation characters of the macro
	 * @return Int array with the characters
	 */
	public int[] getChars()
	{
		// The live array is returned, not a copy.
		return chars;
	}

	/**
	 * Gets the simmulation masks of the macro
	 * @return Int array with the mask byte
	 */
	public int[] getMasks() 
	{
		return masks;
	}
}
