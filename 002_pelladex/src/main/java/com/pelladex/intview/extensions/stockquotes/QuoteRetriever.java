package com.pelladex.intview.extensions.stockquotes;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

public class QuoteRetriever {
	// Indirizzo del servizio quotazioni: -Dstockquotes.url=... lo sostituisce (es. un servizio locale)
	private static String YAHOO_URL1 = System.getProperty("stockquotes.url", "http://download.finance.yahoo.com/d/quotes.csv") + "?s=";
	private static String YAHOO_URL2 = "&f=snl1d1t1c1ohgv&e=.csv";

	/**
	 * Fetches one CSV row for the symbol and returns null on any failure, including a network
	 * error, fewer than three fields or an unparsable price.
	 */
	StockQuote retrieveQuote(String quote) {
		InputStream is = null;
		BufferedReader reader = null;
		try {
			String compositeURL = YAHOO_URL1 + quote + YAHOO_URL2;
			URL url = new URL(compositeURL);
			is = url.openStream();
			reader = new BufferedReader(new InputStreamReader(is));

			String line = reader.readLine();
			if (line != null) {
				// Split on commas that lie outside quoted fields, so a quoted description may contain commas.
				String[] parsedLine = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
				String symb = parsedLine[0];
				String des = parsedLine[1];
				String val = parsedLine[2];

				// strip surrounding quotes from "symbol" and "description"
				if (symb.startsWith("\""))
					symb = symb.substring(1, symb.length() - 1);
				if (des.startsWith("\""))
					des = des.substring(1, des.length() - 1);

				if (symb != null) {
					StockQuote sq = new StockQuote();
					// The symbol passed in is stored, not the one echoed back in the response.
					sq.setQuoteSymbol(quote);
					sq.setQuoteName(des);
					sq.setQuoteValue(Float.parseFloat(val));
					return sq;
				} else {
					return null;
				}
			}
		} catch (Exception e) {
		} finally {
			// If the stream never opened, closing it throws and the reader is never closed.
			try {
				is.close();
				reader.close();
			} catch (Exception e) {
			}
		}
		return null;
	}
}
