/*
 * Declares a package-private enum with exactly two constants, OPEN and WRITE.
 */
package com.pelladex.intview.extensions.chat;

enum GuiOperation {

	OPEN,
	WRITE
	
}
