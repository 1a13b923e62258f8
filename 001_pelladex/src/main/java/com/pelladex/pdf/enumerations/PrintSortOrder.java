package com.pelladex.pdf.enumerations;

/**
 * The Enum PrintSortOrder.
 *
 *
 */
public enum PrintSortOrder {
	
	/** printEN :Order Print string. */
	printEN,
	
	/** jobEN :Order Job string. */
	jobEN,
	
	/** jobNumberEN :Order Job Number string. */
	jobNumberEN,
	
	/** userEN :Order User string. */
	userEN,
	
	/** dateEN :Order Date string. */
	dateEN,
	
	/** holdEN :Order Hold string. */
	holdEN,
	
	/** queueEN :Order Queue string. */
	queueEN,
	
	/** printNumberEN :Order Print Number string. */
	printNumberEN,
	
	/** dataEN :Order Data string. */
	dataEN,
	
	/** pageEN :Order Page string. */
	pageEN,
	
	/** messageEN :Order Message string. */
	messageEN
	
}
