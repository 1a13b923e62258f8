package com.pelladex.query.business;

/**
 * Orders fields by ascending sortOrder; name plays no part in the comparison.
 */
public class IDBOrderByField implements Comparable {
	

	private String name = null ;
	private int sortOrder = 0 ;

	public int compareTo( IDBOrderByField derivedField) {
		if ( !(derivedField instanceof IDBOrderByField) ) {
			throw new ClassCastException("Oggetto non corretto per il confronto");
		}
	  
		int temp = derivedField.getSortOrder();
	  
		// Subtraction can overflow for values far apart, for example MIN_VALUE against 1, giving
		// the wrong sign.
		return this.getSortOrder() - temp;
	  }

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param derivedFieldName the name to set
	 */
	public void setName(String derivedFieldName) {
		this.name = derivedFieldName;
	}

	/**
	 * @return the sortOrder
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * @param sortOrder the sortOrder to set
	 */
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Override
	public int compareTo(Object o) {
		// A non-IDBOrderByField argument fails on this cast with ClassCastException.
		return compareTo( (IDBOrderByField)o );
	}

}
