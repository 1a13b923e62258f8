package com.pelladex.intview.layout;

import com.pelladex.intview.video.VideoCoordinate;

/**
 * Per-control constraints read by IntViewLayout; controls without this as layout data are not
 * positioned.
 */
public class IntViewLayoutData {

	////////////
	// LOCALS //
	////////////
	
	
	/** Coordinate where this field is plotted in the video */
	private VideoCoordinate coordinate = null;
	
	/** True if field width must be calculated on actual characters number */
	private boolean defaultWidth = false;
	
	/** true if font forced */
	private boolean forcedFont = false;
	
	
	//////////////////
	// CONSTRUCTORS //
	//////////////////
	
	
	/**
	 * Constructor
	 */
	public IntViewLayoutData(VideoCoordinate coorIn) {
		coordinate = coorIn;
		defaultWidth = false;
	}	
	
	
	////////////
	// GETTER //
	////////////
	
	
	public VideoCoordinate getCoor() {
		return coordinate;
	}

	
	/////////////
	// SETTERS //
	/////////////
	
	
	public void setCoor(VideoCoordinate coordinate) {
		this.coordinate = coordinate;
	}

	/**
	 * When true, the layout packs the control to its natural width and imposes no column-based
	 * width cap.
	 */
	public void setDefaultWidth(boolean defaultWidth) {
		this.defaultWidth = defaultWidth;
	}
	public boolean getDefaultWidth() {
		return defaultWidth;
	}

	public boolean isForcedFont() {
		return forcedFont;
	}

	/**
	 * When true, the layout leaves the control's font as it is instead of replacing it with the
	 * layout or fixed font.
	 */
	public void setForcedFont(boolean forcedFont) {
		this.forcedFont = forcedFont;
	}
}
