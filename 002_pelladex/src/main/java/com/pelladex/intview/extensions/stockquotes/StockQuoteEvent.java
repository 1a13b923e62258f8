/*
 * Carries an array of stock quotes to listeners, using the given description string as the event
 * source.
 */
package com.pelladex.intview.extensions.stockquotes;

import java.util.EventObject;

public class StockQuoteEvent extends EventObject {
	private StockQuote quote[] = null;
	private static final long serialVersionUID = 1L;

	public StockQuoteEvent(String eDesc, StockQuote quote[]) {
		super(eDesc);
		this.quote = quote;
	}

	public StockQuote[] getQuote() {
		return quote;
	}
}
