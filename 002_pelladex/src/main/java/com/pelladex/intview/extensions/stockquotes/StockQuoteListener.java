/*
 * Callback interface that receives a StockQuoteEvent through its single quoteChanged method.
 */
package com.pelladex.intview.extensions.stockquotes;

import java.util.EventListener;

public interface StockQuoteListener extends EventListener {
	void quoteChanged(StockQuoteEvent qe);
}
