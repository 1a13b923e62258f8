/*
 * Holds the display settings for one widget attribute type: enabled, visible, border and position
 * flags, three SWT colors, a background image with a separate URL string, and a text font. The
 * object owns the graphic resources given to it. Each resource setter disposes the previous value
 * through VideoBuilder.disposeResource before storing the new one, and close disposes all five.
 * The public constants are dot-prefixed strings, one per setting, which this class does not read
 * itself.
 */
package com.pelladex.intview.properties;

import com.pelladex.intview.commons.VideoBuilder;
import com.pelladex.intview.enums.VideoAttributeType;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * @Description <p>描述公共视图部件属性</p>
 */
public class VideoProperty {
	
	/**
	 * Set only by the constructor; there is no setter.
	 */
	private VideoAttributeType attributeType = null;
	
	private boolean enabled = true;
	private boolean visible = true;
	private boolean border = false;
	private boolean position = false;
	
	private Color backgroundColor = null;
	private Color gradientColor = null;
	private Color foregroundColor = null;
	
	private Image backgroundImage = null;
	/**
	 * Stored only as text; changing it neither loads nor disposes backgroundImage.
	 */
	private String backgroundImageUrl = null;

	private Font textFont = null;
	
	public static final String VISIBLE = ".visible";
	public static final String ENABLED = ".enabled";
	public static final String POSITION = ".position";
	public static final String BORDER = ".border";
	
	public static final String FGR_COLOR_R = ".foreground.color.r";
	public static final String FGR_COLOR_G = ".foreground.color.g";
	public static final String FGR_COLOR_B = ".foreground.color.b";
	
	public static final String GRT_COLOR_R = ".gradient.color.r";
	public static final String GRT_COLOR_G = ".gradient.color.g";
	public static final String GRT_COLOR_B = ".gradient.color.b";
	
	public static final String BKR_COLOR_R = ".background.color.r";
	public static final String BKR_COLOR_G = ".background.color.g";
	public static final String BKR_COLOR_B = ".background.color.b";
	
	public static final String FONT_NAME = ".font.name";
	public static final String FONT_HEIGHT = ".font.height";
	public static final String FONT_STYLE = ".font.style";
	
	public static final String BKG_IMAGE = ".background.image";
	
	public VideoProperty(VideoAttributeType attributeType) {
		// reset leaves attributeType alone, so the order of these two steps does not change the
		// result.
		this.reset();
		this.attributeType = attributeType;
	}
	
	/**
	 * Drops references without disposing them. The constructor is its only caller, and at that
	 * point nothing is held yet.
	 */
	private void reset(){
		this.enabled = true;
		this.visible = true;
		this.border = false;
		this.position = false;
		this.backgroundColor = null;
		this.foregroundColor = null;
		this.gradientColor = null;
		this.textFont = null;
		this.backgroundImage = null;
		this.backgroundImageUrl = null;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isBorder() {
		return this.border;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}
	
	public Color getBackgroundColor() {
		return this.backgroundColor;
	}
	
	public void setBackgroundColor(Color backgroundColor){
		// The identity check is needed because a repeated call with the same instance would
		// otherwise dispose the color and then store that disposed object. Passing null disposes
		// the current color and leaves the field null.
		if(this.backgroundColor == backgroundColor) return;
		
		this.disposeBackgroundColor();
		this.backgroundColor = backgroundColor;
	}
	
	public Color getForegroundColor(){
		return this.foregroundColor;
	}
	
	public void setForegroundColor(Color foregroundColor){
		if(this.foregroundColor == foregroundColor) return;
		
		this.disposeForegroundColor();
		this.foregroundColor = foregroundColor;
	}
	
	public Color getGradientColor(){
		return this.gradientColor;
	}
	
	public void setGradientColor(Color gradientColor){
		if(this.gradientColor == gradientColor) return;
		
		this.disposeGradientColor();
		this.gradientColor = gradientColor;
	}
	
	public Image getBackgroundImage() {
		return this.backgroundImage;
	}
	
	public void setBackgroundImage(Image backgroundImage) {
		if(this.backgroundImage == backgroundImage) return;
		
		this.disposeBackgroundImage();
		this.backgroundImage = backgroundImage;
	}
	
	public Font getTextFont()  {
		return this.textFont;
	}
	
	public void setTextFont(Font textFont) {
		if(this.textFont == textFont) return;
		
		this.disposeTextFont();
		this.textFont = textFont;
	}
	
	public VideoAttributeType getAttributeType() {
		return this.attributeType;
	}
	
	private void disposeBackgroundColor(){
		try {
			// The exception is swallowed so that a failing dispose never stops the setter from
			// storing its new value, or close from reaching the remaining resources.
			VideoBuilder.disposeResource(this.backgroundColor);
		} 
		catch (Exception e) {
			// to do nothing here!
		}
	}
	
	private void disposeForegroundColor(){
		try {
			VideoBuilder.disposeResource(this.foregroundColor);
		} 
		catch (Exception e) {
			// to do nothing here!
		}
	}
	
	private void disposeBackgroundImage(){
		try {
			VideoBuilder.disposeResource(this.backgroundImage);
		} 
		catch (Exception e) {
			// to do nothing here!
		}
	}
	
	private void disposeGradientColor(){
		try {
			VideoBuilder.disposeResource(this.gradientColor);
		} 
		catch (Exception e) {
			// to do nothing here!
		}
	}
	
	private void disposeTextFont(){
		try {
			VideoBuilder.disposeResource(this.textFont);
		} 
		catch (Exception e) {
			// to do nothing here!
		}
	}
	
	/**
	 * The fields are not cleared, so the getters still return the disposed objects afterwards. A
	 * later setter call hands the same object to disposeResource again, and any exception from
	 * that is swallowed.
	 */
	public void close(){
		disposeBackgroundColor();
		disposeForegroundColor();
		disposeBackgroundImage();
		disposeGradientColor();
		disposeTextFont();
	}

	public boolean isPosition() {
		return position;
	}

	public void setPosition(boolean position) {
		this.position = position;
	}

	public String getBackgroundImageUrl() {
		return backgroundImageUrl;
	}

	/**
	 * Unlike the resource setters, this one has no identity check and disposes nothing.
	 */
	public void setBackgroundImageUrl(String backgroundImageUrl) {
		this.backgroundImageUrl = backgroundImageUrl;
	}
}
