/*
 * Holds one attribute of a screen field: its type, an indicator and its response, optional text
 * for custom attributes, and an active flag and a subfile drop flag. buildVideo applies only
 * attributes whose active flag is true, looking up their type in the video properties.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.enums.VideoAttributeType;

////////////////////////////////////////////////////////////////////////////////////
//
// 	class VideoAttribute
//	@explanation	:	class implementing the attributes for video fields
//
////////////////////////////////////////////////////////////////////////////////////

public class VideoAttribute {

	// Members
	private VideoAttributeType attrType=null;							// Attribute type
	private String attrInd=null;									// Attribute indicator
	private String indResp=null;									// Indicator response
	private String attrText=null;									// Attribute text for custom attributes
	/**
	 * Defaults to true, so a new attribute takes effect until it is switched off.
	 */
	private boolean active=true;									// Attribute is active
	private boolean sflDrop=false;								// Subfile drop flag
	
	//////////////////////////////////////////////////////
	//
	// 	VideoAttribute()
	// 	@explanation	:	Constructor
	//
	//////////////////////////////////////////////////////
		
	public VideoAttribute(){
		
		// The constructor sets the same defaults as the field initialisers, so a new instance has
		// no type, no indicator and no text.
		attrType=null;
		attrInd=null;
		indResp=null;
		attrText=null;
		active=true;
		sflDrop=false;
	}

	public VideoAttributeType getAttrType() {
		return attrType;
	}

	public void setAttrType(VideoAttributeType attrType) {
		this.attrType = attrType;
	}

	public String getAttrInd() {
		return attrInd;
	}

	public void setAttrInd(String attrInd) {
		this.attrInd = attrInd;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getIndResp() {
		return indResp;
	}

	public void setIndResp(String indResp) {
		this.indResp = indResp;
	}

	public boolean isSflDrop() {
		return sflDrop;
	}

	public void setSflDrop(boolean sflDrop) {
		this.sflDrop = sflDrop;
	}

	public String getAttrText() {
		return attrText;
	}

	public void setAttrText(String attrText) {
		this.attrText = attrText;
	}
	

}
