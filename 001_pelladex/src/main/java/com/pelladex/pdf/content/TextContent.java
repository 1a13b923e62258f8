package com.pelladex.pdf.content;

import java.util.Arrays;

/**
 * The Class TextContent.
 */


public class TextContent extends PageContent {

	/** The font name. */
	private String fontName = null;
	
	/** The font dim. */
	private float fontDim = 0;
	
	/** The text. */
	private String text = null;

	/** The rotation. */
	private int rotation = 0;
	
	/** The text r. */
	private int textR = 0;
	
	/** The text g. */
	private int textG = 0;
	
	/** The text b. */
	private int textB = 0;
	
	/** The alpha. */
	private String alpha = null;

	/**
	 * Instantiates a new text content.
	 */
	public TextContent() {		
		// The type is set after super() because the base localInit run by the constructor clears
		// it to null.
		super();
		setContentType(PageContentType.TEXT);
	}
	

	/* (non-Javadoc)
	 * @see com.pelladex.pdf.content.PageContent#localInit()
	 */
	protected void localInit() {
		super.localInit();
		
		fontName = null;
		fontDim = 0;
		text = null;
		rotation = 0;
		textR = 0;
		textG = 0;
		textB = 0;
		alpha = null;
	}
	
	/**
	 * Gets the font name.
	 *
	 * @return the font name
	 */
	public String getFontName() {
		return fontName;
	}

	/**
	 * Sets the font name.
	 *
	 * @param fontName the new font name
	 */
	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	/**
	 * Gets the font dim.
	 *
	 * @return the font dim
	 */
	public float getFontDim() {
		return fontDim;
	}

	/**
	 * Sets the font dim.
	 *
	 * @param fontDim the new font dim
	 */
	public void setFontDim(float fontDim) {
		this.fontDim = fontDim;
	}

	/**
	 * Gets the text.
	 *
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets the text.
	 *
	 * @param text the new text
	 */
	public void setText(String text) {
		this.text = text;
	}
    
	/**
	 * Sets the rotation.
	 *
	 * @param rotation the new rotation
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}
	
	/**
	 * Gets the rotation.
	 *
	 * @return the rotation
	 */
	public int getRotation() {
		return rotation;
	}
	
	/**
	 * Sets the text rgb.
	 *
	 * @param color the new text rgb
	 */
	public void setTextRGB(String color) {
		int[] c = getColor(color);
		this.textR = c[0];
		this.textG = c[1];
		this.textB = c[2];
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
				// Expects three space-separated fractions, for example "0 0 1" gives blue
				// (0,0,255); each value is scaled by 255 and truncated.
				String[] trans = new String[3];
				char[] c = color.toCharArray();
				int i = 0;
				trans[0] = "";
				for (int j = 0; j < c.length; j++) {
					// Consecutive spaces are collapsed; more than three tokens overflow the array
					// and the remaining channels stay 0.
					if (c[j] == ' ') {
						if (j > 0 && c[j - 1] != ' ') {
							i++;
							trans[i] = "";
						}
					} else
						trans[i] += c[j];
				}

				// Any parse failure is swallowed, leaving the channels not yet parsed at 0.
				for (int j = 0; j < trans.length; j++)
					col[j] = (trans[j].equals("0.00") ? 0 : (int) (Double.parseDouble(trans[j]) * 255));
			}
			catch (Exception e) {			
			}
		}
		
		return col;
	}
	
	
	/**
	 * Gets the text r.
	 *
	 * @return the text r
	 */
	public int getTextR() {
		return textR;
	}


	/**
	 * Gets the text g.
	 *
	 * @return the text g
	 */
	public int getTextG() {
		return textG;
	}


	/**
	 * Gets the text b.
	 *
	 * @return the text b
	 */
	public int getTextB() {
		return textB;
	}

	/**
	 * Gets the translated alpha.
	 *
	 * @return the translated alpha
	 */
	public int getTranslatedAlpha() {
		return translateAlpha(getAlpha());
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
}
