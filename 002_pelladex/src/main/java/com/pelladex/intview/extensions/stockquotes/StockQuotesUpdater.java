/*
 * Background thread that, every updTime minutes, fetches one quote per configured code and passes
 * the batch to each registered listener, on this thread. Codes and interval can be changed while
 * it runs; closeDaemon ends the loop.
 */
package com.pelladex.intview.extensions.stockquotes;

import com.pelladex.intview.commons.Messages;

import java.util.Vector;

/**
 * Thread that periodically retrieves the configured stock quotes
 * and notifies the registered listeners.
 */
public class StockQuotesUpdater extends Thread {

	private String[] quotes=null;
	private int updTime=0;
	/**
	 * Checked at the top of each loop pass.
	 */
	private volatile boolean stopThread=false;
	private Vector<StockQuoteListener> controlList=null; 
	
	public StockQuotesUpdater(String[] quotes, int updTime){
		this.quotes=quotes;
		this.updTime=updTime;
		stopThread=false;
		controlList=new Vector<StockQuoteListener>();
	}

	@Override
	public void run() {
		try{
			
			QuoteRetriever qRet=new QuoteRetriever();
			
			while (!stopThread) {
				String[] curQuotes;
				// The code list is read under the lock, so a concurrent setQuotes swaps the whole
				// array between batches.
				synchronized (this) { curQuotes=quotes; }
				if (curQuotes!=null) {
					StockQuote quoteArr[]=new StockQuote[curQuotes.length];
					for (int i = 0; i < curQuotes.length; i++) quoteArr[i]=qRet.retrieveQuote(curQuotes[i]);
					StockQuoteEvent evt=new StockQuoteEvent(Messages.getString("text.extensions.stockquote.quotemod"),quoteArr);
					fireQuoteEvent(evt);
				}
				// updTime is in minutes: 5 gives 300000 ms.
				sleep(updTime*60*1000);
			}
			
		} catch (InterruptedException e) {
		} catch (Exception e) {System.out.println(e.toString());
		}
	}

	public synchronized void closeDaemon() {
		stopThread = true;
		notify();
	}
	
	public synchronized void addStockQuoteListener( StockQuoteListener listener ) {
		 controlList.add(listener);  
	}    
	
	public synchronized void removeStockQuoteListener( StockQuoteListener listener ) { 		
		controlList.remove(listener);
	}    

	protected void fireQuoteEvent(StockQuoteEvent quoteEvent) {
		// Iterates over a copy, so listeners added or removed during notification do not disturb
		// the loop.
		for (StockQuoteListener i:controlList.toArray(new StockQuoteListener[0])) i.quoteChanged(quoteEvent);
	}

	public synchronized void setQuotes(String[] quotes) {
		this.quotes=quotes;
	}

	public synchronized void setUpdTime(int updTime) {
		this.updTime = updTime;
	}

	public String[] getQuotes() {
		return quotes;
	}
}
