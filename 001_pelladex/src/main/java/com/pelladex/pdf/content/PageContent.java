package com.pelladex.pdf.content;

/**
 * The Class PageContent.
 */
public abstract class PageContent {
	
	
	/**
	 * The Enum PageContentType.
	 *
	 */
	public enum PageContentType {/** TEXT. */
	/**
	 * getPageImage switches on this type and casts the object to the matching subclass, so each
	 * type must be set only by that subclass.
	 */
	TEXT,
	/** IMAGE. */
	IMAGE,
	/** SQUARE. */
	SQUARE}

	/** The start col. */
	private float startCol = 0;
	
	/** The end col. */
	private float endCol = 0;
	
	/** The start row. */
	private float startRow = 0;
	
	/** The end row. */
	private float endRow = 0;
	
	/** The content type. */
	private PageContentType contentType = null;
	
	/**
	 * Instantiates a new page content.
	 */
	public PageContent() {
		// localInit is virtual, so a subclass override runs here before that subclass's own field
		// initializers; each override must reset its fields to the same defaults the declarations
		// give.
		localInit();
	}

	/**
	 * Local init.
	 */
	protected void localInit() {
		startCol = 0.0f;
		endCol = 0.0f;
		startRow = 0.0f;
		endRow = 0.0f;
		this.contentType = null;
	}
	
	/**
	 * Gets the start row.
	 *
	 * @return the start row
	 */
	public float getStartRow() {
		return startRow;
	}

	/**
	 * Sets the start row.
	 *
	 * @param startRow the new start row
	 */
	public void setStartRow(float startRow) {
		this.startRow = startRow;
	}

	/**
	 * Gets the end row.
	 *
	 * @return the end row
	 */
	public float getEndRow() {
		return endRow;
	}

	/**
	 * Sets the end row.
	 *
	 * @param endRow the new end row
	 */
	public void setEndRow(float endRow) {
		this.endRow = endRow;
	}

	/**
	 * Gets the start col.
	 *
	 * @return the start col
	 */
	public float getStartCol() {
		return startCol;
	}

	/**
	 * Sets the start col.
	 *
	 * @param startCol the new start col
	 */
	public void setStartCol(float startCol) {
		this.startCol = startCol;
	}

	/**
	 * Gets the end col.
	 *
	 * @return the end col
	 */
	public float getEndCol() {
		return endCol;
	}

	/**
	 * Sets the end col.
	 *
	 * @param endCol the new end col
	 */
	public void setEndCol(float endCol) {
		this.endCol = endCol;
	}

	/**
	 * Gets the content type.
	 *
	 * @return the content type
	 */
	public PageContentType getContentType() {
		return contentType;
	}
	
	/**
	 * Sets the content type.
	 *
	 * @param contentType the new content type
	 */
	protected void setContentType(PageContentType contentType) {
		this.contentType = contentType;
	}

	/**
	 * Translate alpha.
	 *
	 * @param alpha the alpha
	 * @return the int
	 */
	protected static int translateAlpha(String alpha) {
		// 255 is fully opaque; null or "0" keeps it. The value is read in tenths, so "3" gives 255
		// - 76.5 = 178.5, truncated to 178, and "10" gives 0.
		int toSet = 255;
		if (alpha != null && !alpha.equals("0")) {
			// parseInt throws NumberFormatException on non-integer text such as "0.5"; values
			// above 10 produce a negative result.
			float r = Integer.parseInt(alpha) / (float) 10;
			toSet = (int) (255 - (255 * r));
		}
		return toSet;
	}
}
