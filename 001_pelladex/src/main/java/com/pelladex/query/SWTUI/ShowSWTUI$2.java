/*
 * Accepts a name when the listed folder is a directory or when the name ends in xmq, in any letter
 * case.
 */
package com.pelladex.query.SWTUI;

import java.io.File;
import java.io.FilenameFilter;

class ShowSWTUI$2 implements FilenameFilter {
	private ShowSWTUI owner;

	ShowSWTUI$2(ShowSWTUI owner) {
	}

	@Override
	public boolean accept(File dir, String name) {
		if ((dir.isDirectory()) || (name.toLowerCase().endsWith("xmq")))
			return true;
		else
			return false;
	}
}
