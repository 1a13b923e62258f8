package com.pelladex.intview.extensions.macro;

import static org.junit.jupiter.api.Assertions.*;

import org.eclipse.swt.SWT;
import org.junit.jupiter.api.Test;

/** Keyboard macro as saved in macrohistory.xml: 8 hex characters of key code, then 8 of mask, per key. */
class MacroTest {

	@Test
	void savedKeysReplayTheSameKeys() throws Exception {
		Macro m = new Macro();
		m.addChar('a', 0);
		m.addChar(SWT.F3, SWT.SHIFT);
		m.addChar(SWT.CR, SWT.CTRL | SWT.ALT);
		String saved = m.buildSaveCommand();
		// 'a' is 0x61 and its mask is 0, so the first key saves as "00000061" then "00000000".
		assertEquals("0000006100000000", saved.substring(0, 16));
		// Three keys of 8 + 8 characters each make 48.
		assertEquals(48, saved.length());

		Macro loaded = new Macro();
		loaded.loadSaveCommand(saved);
		assertArrayEquals(m.getChars(), loaded.getChars());
		assertArrayEquals(m.getMasks(), loaded.getMasks());
	}
}
