package com.pelladex.pdf.content;

import java.util.Arrays;

/**
 * The Class SquareContent.
 */
public class SquareContent extends PageContent {
	
	/** The border. */
	private boolean border = false;
	
	/** The border r. */
	private int borderR = 0;
	
	/** The border g. */
	private int borderG = 0;
	
	/** The border b. */
	private int borderB = 0;
	
	/** The inner r. */
	private int innerR = 0;
	
	/** The inner g. */
	private int innerG = 0;
	
	/** The inner b. */
	private int innerB = 0;
		
	/** The height. */
	private int height = 0;
	
	/** The alpha. */
	private String alpha = null;
	
	
	/**
	 * Instantiates a new square content.
	 */
	public SquareContent() {		
		// The super constructor has already reset the fields through localInit; the type is
		// assigned afterwards because localInit clears it to null.
		super();
		setContentType(PageContentType.SQUARE);
	}
	
	/* (non-Javadoc)
	 * @see com.pelladex.pdf.content.PageContent#localInit()
	 */
	protected void localInit() {
		super.localInit();		
		
		border = false;
		borderR = 0;
		borderG = 0;
		borderB = 0;
		innerR = 0;
		innerG = 0;
		innerB = 0;
		height = 0;
		alpha = null;
	}
	
	/**
	 * Sets the border rgb.
	 *
	 * @param color the new border rgb
	 */
	public void setBorderRGB(String color) {
		int[] c = getColor(color);
		this.borderR = c[0];
		this.borderG = c[1];
		this.borderB = c[2];
	}
	
	/**
	 * Sets the inner rgb.
	 *
	 * @param color the new inner rgb
	 */
	public void setInnerRGB(String color) {
		int[] c = getColor(color);
		this.innerR = c[0];
		this.innerG = c[1];
		this.innerB = c[2];
	}
	
	/**
	 * Gets the color.
	 *
	 * @param color the color
	 * @return the color
	 */
	private int[] getColor(String color) {
		int[] col = new int[3];
		Arrays.fill(col, 0);
		// Null or empty input leaves black (0,0,0).
		if (color != null && !color.isEmpty()) {
			try {
				// Expects three space-separated fractions in the 0..1 range, for example "1 0.5
				// 0"; 0.5 * 255 = 127.5 truncates to 127.
				String[] trans = new String[3];
				char[] c = color.toCharArray();
				int i = 0;
				trans[0] = "";
				for (int j = 0; j < c.length; j++) {
					// A run of spaces counts as one separator, but a leading space does not start
					// a new token.
					if (c[j] == ' ') {
						// A fourth token overflows trans and the exception is swallowed; channels
						// already parsed stay set and the rest stay 0.
						if (j > 0 && c[j - 1] != ' ') {
							i++;
							trans[i] = "";
						}
					} else
						trans[i] += c[j];
				}

				// Fewer than three tokens leave a null entry, and equals then throws, so the later
				// channels stay 0.
				for (int j = 0; j < trans.length; j++)
					col[j] = (trans[j].equals("0.00") ? 0 : (int) (Double.parseDouble(trans[j]) * 255));
			}
			catch (Exception e) {			
			}
		}
		
		return col;
	}
	
	/**
	 * Checks if is border.
	 *
	 * @return true, if is border
	 */
	public boolean isBorder() {
		return border;
	}
	
	/**
	 * Sets the border.
	 *
	 * @param border the new border
	 */
	public void setBorder(boolean border) {
		this.border = border;
	}
	
	/**
	 * Gets the height.
	 *
	 * @return the height
	 */
	public int getHeight() {
		return height;
	}
	
	/**
	 * Sets the height.
	 *
	 * @param height the new height
	 */
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Gets the border r.
	 *
	 * @return the border r
	 */
	public int getBorderR() {
		return borderR;
	}
	
	/**
	 * Gets the border g.
	 *
	 * @return the border g
	 */
	public int getBorderG() {
		return borderG;
	}
	
	/**
	 * Gets the border b.
	 *
	 * @return the border b
	 */
	public int getBorderB() {
		return borderB;
	}
	
	/**
	 * Gets the inner r.
	 *
	 * @return the inner r
	 */
	public int getInnerR() {
		return innerR;
	}
	
	/**
	 * Gets the inner g.
	 *
	 * @return the inner g
	 */
	public int getInnerG() {
		return innerG;
	}
	
	/**
	 * Gets the inner b.
	 *
	 * @return the inner b
	 */
	public int getInnerB() {
		return innerB;
	}

	/**
	 * Gets the alpha.
	 *
	 * @return the alpha
	 */
	public String getAlpha() {
		return alpha;
	}
	
	/**
	 * Sets the alpha.
	 *
	 * @param alpha the new alpha
	 */
	public void setAlpha(String alpha) {
		this.alpha = alpha;
	}
	
	/**
	 * Gets the translated alpha.
	 *
	 * @return the translated alpha
	 */
	public int getTranslatedAlpha() {
		return translateAlpha(getAlpha());
	}
}
