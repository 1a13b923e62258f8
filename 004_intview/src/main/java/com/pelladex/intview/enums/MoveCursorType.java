package com.pelladex.intview.enums;

/**
 * Defines all posible cursor Directions
 */
public enum MoveCursorType
{
	/**
	 * The only cursor direction defined.
	 */
	ROW_DOWN;
}
