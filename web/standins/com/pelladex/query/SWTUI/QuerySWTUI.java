/*
 * Web build stand-in, not the desktop program: the query tool QuerySWTUI (001) is a desktop SWT
 * program. IntViewVideo$9 opens it only on the desktop client; the web client shows a notice.
 */
package com.pelladex.query.SWTUI;

import com.pelladex.query.business.IDBQuery;

import org.eclipse.swt.widgets.Display;

public class QuerySWTUI {

	public QuerySWTUI(IDBQuery.QueryType type, Display display) {
		// The constructor always throws. Only the signature is needed, so IntViewVideo$9 compiles.
		throw new UnsupportedOperationException("desktop client only");
	}
}
