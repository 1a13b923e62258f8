package com.pelladex.intview.extensions.stockquotes;

/**
 * A stock quotes object.
 */
public class StockQuote {
    /** Unique alphabetic stock symbol. */
    private String symbol = null;
    
    /** The name of the stock. */
    private String name = null;
    
    /** The current price of the stock. */
    private float value = 0;

    /**
     * All fields start empty: null symbol and name, price zero.
     */
    public StockQuote() {
    }

    public String getQuoteSymbol() {
    	return symbol;
    }
    
    public void setQuoteSymbol(String newSymbol) {
    	symbol = newSymbol;
    }
    
    public String getQuoteName() {
    	return name;
    }
    
    public void setQuoteName(String newName) {
    	name = newName;
    }
    
    public float getQuoteValue() {
    	return value;
    }
    
    /**
     * The price is held as a float.
     */
    public void setQuoteValue(float newValue) {
    	value = newValue;
    }
}
