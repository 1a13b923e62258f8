/*
 * Defines display attributes at field, record and file level, each with an optional string value
 * and an auxiliary flag. getAttributeByString turns a keyword and a level constant (FIELD, RECORD
 * or FILE) into one of these constants, or null when the pair is not recognised. isVideoProperty
 * and getPropertyDescription cover the same twenty constants: each one isVideoProperty accepts
 * gets a localized text from Messages, and every other constant gives false and null. The string
 * value is set only for VLDCMDKEY, CF01 to CF24 and FRCDTA. The auxiliary flag is true only for
 * RECORD_SETOFF, RECORD_SFLMSG and FIELD_ERRMSG.
 */
package com.pelladex.intview.enums;

import com.pelladex.intview.commons.Messages;

public enum VideoAttributeType {
	/**
	 * The four FIELD_*_DEFAULT constants, RECORD_DEFAULT, RECORD_TITLE_DEFAULT, BUTTON_DEFAULT and
	 * FIELD_ERRMSG have no keyword in getAttributeByString, so parsing can never produce them.
	 */
	FIELD_IO_DEFAULT (null,false),
	FIELD_IO_SFL_DEFAULT (null,false),
	FIELD_OUT_DEFAULT (null,false),
	FIELD_OUT_SFL_DEFAULT (null,false),
	FIELD_UNDERLINE (null,false),
	FIELD_HIGH_INTENSITY (null,false),
	FIELD_REVERSE_IMAGE (null,false),
	FIELD_NOT_DISPLAYED (null,false),
	FIELD_POSITION_CURSOR (null,false),
	FIELD_PROTECTED (null,false),
	FIELD_LOWERCASE (null,false),
	FIELD_COLOR_BLUE (null,false),
	FIELD_COLOR_GREEN (null,false),
	FIELD_COLOR_PINK (null,false),
	FIELD_COLOR_RED (null,false),
	FIELD_COLOR_AZURE (null,false),
	FIELD_COLOR_WHITE (null,false),
	FIELD_COLOR_YELLOW (null,false),
	/**
	 * FIELD_SFLRCDNBR is reached by its keyword at FIELD level, but isVideoProperty returns false
	 * for it and it has no description.
	 */
	FIELD_SFLRCDNBR (null,false),
    
	
	/**
	 * Both are record-level constants, reached only with RECORD level, by the keywords SFLNXTCHG
	 * and OVERLAY.
	 */
	RECORD_SFLNXTCHG (null,false),
	RECORD_OVERLAY (null,false),
	
	/**
	 * Reached by the keyword "ER" at FIELD level; FIELD_LOWERCASE above, keyword "LC", is likewise
	 * left out of isVideoProperty.
	 */
	FIELD_AUTO_ENTER (null,false),
	
	/**
	 * Here the string value equals the keyword that getAttributeByString matches. Because CA01 to
	 * CA24 also resolve to these constants, parsing "CA05" yields RECORD_CF05, and getStringValue
	 * then gives "CF05", not "CA05".
	 */
	RECORD_VLDCMDKEY ("VLDCMDKEY",false),
	RECORD_CF01 ("CF01",false),
	RECORD_CF02 ("CF02",false),
	RECORD_CF03 ("CF03",false),
	RECORD_CF04 ("CF04",false),
	RECORD_CF05 ("CF05",false),
	RECORD_CF06 ("CF06",false),
	RECORD_CF07 ("CF07",false),
	RECORD_CF08 ("CF08",false),
	RECORD_CF09 ("CF09",false),
	RECORD_CF10 ("CF10",false),
	RECORD_CF11 ("CF11",false),
	RECORD_CF12 ("CF12",false),
	RECORD_CF13 ("CF13",false),
	RECORD_CF14 ("CF14",false),
	RECORD_CF15 ("CF15",false),
	RECORD_CF16 ("CF16",false),
	RECORD_CF17 ("CF17",false),
	RECORD_CF18 ("CF18",false),
	RECORD_CF19 ("CF19",false),
	RECORD_CF20 ("CF20",false),
	RECORD_CF21 ("CF21",false),
	RECORD_CF22 ("CF22",false),
	RECORD_CF23 ("CF23",false),
	RECORD_CF24 ("CF24",false),
	
	 
	/**
	 * The only constant outside the CF and VLDCMDKEY group that carries a string value.
	 */
	RECORD_FRCDTA ("FRCDTA",false),
	RECORD_ROLLUP (null,false),
	/**
	 * Reached by both "ROLLDOWN" and "PAGEUP"; RECORD_ROLLUP is reached only by "ROLLUP".
	 */
	RECORD_ROLLDOWN (null,false),
	RECORD_ENTER (null,false),
	RECORD_DEFAULT (null,false),
	RECORD_TITLE_DEFAULT (null,false),
	BUTTON_DEFAULT (null,false),
	
	
	RECORD_SFLDSP (null,false),
	RECORD_SFLDSPCTL (null,false),
	/**
	 * One of the only three constants built with the auxiliary flag set to true, together with
	 * RECORD_SFLMSG and FIELD_ERRMSG.
	 */
	RECORD_SETOFF (null,true),
	RECORD_SFLCLR (null,false),
	RECORD_SFLMSG (null,true),    
	
	FIELD_ERRMSG (null,true);


	/**
	 * Null for every constant except the 26 built with a text: VLDCMDKEY, CF01 to CF24 and FRCDTA.
	 */
	private String stringValue=null;
	private boolean auxiliary=false;
	
	/**
	 * Level codes for the level argument of getAttributeByString. FILE is accepted only by the
	 * VLDCMDKEY, CFxx and CAxx checks.
	 */
	public static final int FIELD=0;
	public static final int RECORD=1;
	public static final int FILE=2;
	
	private VideoAttributeType(String stringValue, boolean auxiliary)
	{
		this.stringValue=stringValue;
		this.auxiliary=auxiliary;
	}
	
	
	/**
	 * Tests the pairs in sequence with case-sensitive equals and returns at the first match; no
	 * keyword appears twice, so the order does not change the result. A null attribute throws
	 * NullPointerException at the first check, and a level outside 0 to 2 always ends in null.
	 * Example: ("CF03", FILE) gives RECORD_CF03, while ("HI", RECORD) gives null because HI is
	 * matched only at FIELD.
	 */
	public static synchronized VideoAttributeType getAttributeByString(String attribute,int level)
	{
		if (attribute.equals("HI") && level==FIELD)
			return FIELD_HIGH_INTENSITY;
		if (attribute.equals("RI") && level==FIELD)
			return FIELD_REVERSE_IMAGE;
		if (attribute.equals("UL") && level==FIELD)
			return FIELD_UNDERLINE;
		if (attribute.equals("ND") && level==FIELD)
			return FIELD_NOT_DISPLAYED;
		if (attribute.equals("PC") && level==FIELD)
			return FIELD_POSITION_CURSOR;
		if (attribute.equals("PR") && level==FIELD)
			return FIELD_PROTECTED;
		if (attribute.equals("LC") && level==FIELD)
			return FIELD_LOWERCASE;
		if (attribute.equals("ER") && level==FIELD)
			return FIELD_AUTO_ENTER;


		if (attribute.equals("BLU") && level==FIELD)
			return FIELD_COLOR_BLUE;
		if (attribute.equals("GRN") && level==FIELD)
			return FIELD_COLOR_GREEN;
		if (attribute.equals("PNK") && level==FIELD)
			return FIELD_COLOR_PINK;
		if (attribute.equals("RED") && level==FIELD)
			return FIELD_COLOR_RED;
		if (attribute.equals("TRQ") && level==FIELD)
			return FIELD_COLOR_AZURE;
		if (attribute.equals("WHT") && level==FIELD)
			return FIELD_COLOR_WHITE;
		if (attribute.equals("YLW") && level==FIELD)
			return FIELD_COLOR_YELLOW;
		if (attribute.equals("SFLRCDNBR") && level==FIELD)
			return FIELD_SFLRCDNBR;
		// OVERLAY sits among the field checks but matches only at RECORD level.
		if (attribute.equals("OVERLAY") && level==RECORD)
			return RECORD_OVERLAY;


	 	// Accepts RECORD or FILE and returns a RECORD_ constant at both levels.
	 	if (attribute.equals("VLDCMDKEY") && (level==RECORD || level==FILE))
			return RECORD_VLDCMDKEY;
		if (attribute.equals("CF01") && (level==RECORD || level==FILE))
			return RECORD_CF01;
		if (attribute.equals("CF02") && (level==RECORD || level==FILE))
			return RECORD_CF02;		
		if (attribute.equals("CF03") && (level==RECORD || level==FILE))
			return RECORD_CF03;
		if (attribute.equals("CF04") && (level==RECORD || level==FILE))
			return RECORD_CF04;
		if (attribute.equals("CF05") && (level==RECORD || level==FILE))
			return RECORD_CF05;
		if (attribute.equals("CF06") && (level==RECORD || level==FILE))
			return RECORD_CF06;
		if (attribute.equals("CF07") && (level==RECORD || level==FILE))
			return RECORD_CF07;
		if (attribute.equals("CF08") && (level==RECORD || level==FILE))
			return RECORD_CF08;		
		if (attribute.equals("CF09") && (level==RECORD || level==FILE))
			return RECORD_CF09;
		if (attribute.equals("CF10") && (level==RECORD || level==FILE))
			return RECORD_CF10;
		if (attribute.equals("CF11") && (level==RECORD || level==FILE))
			return RECORD_CF11;
		if (attribute.equals("CF12") && (level==RECORD || level==FILE))
			return RECORD_CF12;
		if (attribute.equals("CF13") && (level==RECORD || level==FILE))
			return RECORD_CF13;
		if (attribute.equals("CF14") && (level==RECORD || level==FILE))
			return RECORD_CF14;
		if (attribute.equals("CF15") && (level==RECORD || level==FILE))
			return RECORD_CF15;		
		if (attribute.equals("CF16") && (level==RECORD || level==FILE))
			return RECORD_CF16;
		if (attribute.equals("CF17") && (level==RECORD || level==FILE))
			return RECORD_CF17;
		if (attribute.equals("CF18") && (level==RECORD || level==FILE))
			return RECORD_CF18;
		if (attribute.equals("CF19") && (level==RECORD || level==FILE))
			return RECORD_CF19;
		if (attribute.equals("CF20") && (level==RECORD || level==FILE))
			return RECORD_CF20;
		if (attribute.equals("CF21") && (level==RECORD || level==FILE))
			return RECORD_CF21;
		if (attribute.equals("CF22") && (level==RECORD || level==FILE))
			return RECORD_CF22;		
		if (attribute.equals("CF23") && (level==RECORD || level==FILE))
			return RECORD_CF23;
		if (attribute.equals("CF24") && (level==RECORD || level==FILE))
			return RECORD_CF24;
		
		// CAxx keys map to the same command key attributes as CFxx
		if (attribute.equals("CA01") && (level==RECORD || level==FILE))
			return RECORD_CF01;
		if (attribute.equals("CA02") && (level==RECORD || level==FILE))
			return RECORD_CF02;		
		if (attribute.equals("CA03") && (level==RECORD || level==FILE))
			return RECORD_CF03;
		if (attribute.equals("CA04") && (level==RECORD || level==FILE))
			return RECORD_CF04;
		if (attribute.equals("CA05") && (level==RECORD || level==FILE))
			return RECORD_CF05;
		if (attribute.equals("CA06") && (level==RECORD || level==FILE))
			return RECORD_CF06;
		if (attribute.equals("CA07") && (level==RECORD || level==FILE))
			return RECORD_CF07;
		if (attribute.equals("CA08") && (level==RECORD || level==FILE))
			return RECORD_CF08;		
		if (attribute.equals("CA09") && (level==RECORD || level==FILE))
			return RECORD_CF09;
		if (attribute.equals("CA10") && (level==RECORD || level==FILE))
			return RECORD_CF10;
		if (attribute.equals("CA11") && (level==RECORD || level==FILE))
			return RECORD_CF11;
		if (attribute.equals("CA12") && (level==RECORD || level==FILE))
			return RECORD_CF12;
		if (attribute.equals("CA13") && (level==RECORD || level==FILE))
			return RECORD_CF13;
		if (attribute.equals("CA14") && (level==RECORD || level==FILE))
			return RECORD_CF14;
		if (attribute.equals("CA15") && (level==RECORD || level==FILE))
			return RECORD_CF15;		
		if (attribute.equals("CA16") && (level==RECORD || level==FILE))
			return RECORD_CF16;
		if (attribute.equals("CA17") && (level==RECORD || level==FILE))
			return RECORD_CF17;
		if (attribute.equals("CA18") && (level==RECORD || level==FILE))
			return RECORD_CF18;
		if (attribute.equals("CA19") && (level==RECORD || level==FILE))
			return RECORD_CF19;
		if (attribute.equals("CA20") && (level==RECORD || level==FILE))
			return RECORD_CF20;
		if (attribute.equals("CA21") && (level==RECORD || level==FILE))
			return RECORD_CF21;
		if (attribute.equals("CA22") && (level==RECORD || level==FILE))
			return RECORD_CF22;		
		if (attribute.equals("CA23") && (level==RECORD || level==FILE))
			return RECORD_CF23;
		if (attribute.equals("CA24") && (level==RECORD || level==FILE))
			return RECORD_CF24;
		

		if (attribute.equals("ROLLUP") && level==RECORD)
			return RECORD_ROLLUP;
		if (attribute.equals("ROLLDOWN") && level==RECORD)
			return RECORD_ROLLDOWN;
		// "PAGEUP" resolves to the same constant as "ROLLDOWN".
		if (attribute.equals("PAGEUP") && level==RECORD)
			return RECORD_ROLLDOWN;
		
		
		if (attribute.equals("SFLDSP") && level==RECORD)
			return RECORD_SFLDSP;		
		if (attribute.equals("SFLDSPCTL") && level==RECORD)
			return RECORD_SFLDSPCTL;
		if (attribute.equals("SFLCLR") && level==RECORD)
			return RECORD_SFLCLR;
		if (attribute.equals("SFLMSG") && level==RECORD)
			return RECORD_SFLMSG;
		if (attribute.equals("SFLNXTCHG") && level==RECORD)
			return RECORD_SFLNXTCHG;		

		if (attribute.equals("FRCDTA") && level==RECORD)
			return RECORD_FRCDTA;
		if (attribute.equals("ENTER") && level==RECORD)
			return RECORD_ENTER;
		// The keyword is the five-letter "SETOF", so "SETOFF" falls through to null.
		if (attribute.equals("SETOF") && level==RECORD)
			return RECORD_SETOFF;
		
		
			
		// Reached for an unknown keyword or a known keyword at the wrong level, so callers must
		// handle null.
		return null;
		
		
	}
	
	
	
	
	public final String getStringValue()
	{
		return this.stringValue;
	}
	
		/**
		 * Returns true for exactly the twenty constants that getPropertyDescription describes;
		 * keeping both switches in step keeps true results paired with a non-null text. A null
		 * argument throws NullPointerException from the switch.
		 */
		public static synchronized boolean isVideoProperty(VideoAttributeType property)
		{
			switch (property)
			{
				case FIELD_IO_DEFAULT:
					return true;
				case FIELD_IO_SFL_DEFAULT:
					return true;
				case FIELD_OUT_DEFAULT:
					return true;
				case FIELD_OUT_SFL_DEFAULT:
					return true;
				case FIELD_UNDERLINE:
					return true;
				case FIELD_HIGH_INTENSITY:
					return true;
				case FIELD_REVERSE_IMAGE:
					return true;
				case FIELD_NOT_DISPLAYED:
					return true;
				case FIELD_POSITION_CURSOR:
					return true;
				case FIELD_PROTECTED:
					return true;
				case FIELD_COLOR_BLUE:
					return true;
				case FIELD_COLOR_GREEN:
					return true;
				case FIELD_COLOR_PINK:
					return true;
				case FIELD_COLOR_RED:
					return true;
				case FIELD_COLOR_AZURE:
					return true;
				case FIELD_COLOR_WHITE:
					return true;
				case FIELD_COLOR_YELLOW:
					return true;
				case RECORD_DEFAULT:
					return true;
				case RECORD_TITLE_DEFAULT:
					return true;
				case BUTTON_DEFAULT:
					return true;
				
				// FIELD_LOWERCASE, FIELD_AUTO_ENTER, FIELD_SFLRCDNBR, FIELD_ERRMSG and every key
				// and subfile record constant end here.
				default:
					return false;
			}
		}

		/**
		 * Returns the flag given to the constructor, which is true only for RECORD_SETOFF,
		 * RECORD_SFLMSG and FIELD_ERRMSG.
		 */
		public final synchronized boolean isAusiliaryAttribute()
		{
			return this.auxiliary;
		}
		
			
			
		/**
		 * Looks up the text through Messages.getString with a fixed key per constant; a null
		 * argument throws NullPointerException from the switch.
		 */
		public static synchronized String getPropertyDescription(VideoAttributeType property)
		{
			switch (property)
			{
				case FIELD_IO_DEFAULT:
					return Messages.getString("text.enums.dftio");
				case FIELD_IO_SFL_DEFAULT:
					return Messages.getString("text.enums.dftiosfl");
				case FIELD_OUT_DEFAULT:
					return Messages.getString("text.enums.dftout");
				case FIELD_OUT_SFL_DEFAULT:
					return Messages.getString("text.enums.dftoutsfl");
				case FIELD_UNDERLINE:
					return Messages.getString("text.enums.dftul");
				case FIELD_HIGH_INTENSITY:
					return Messages.getString("text.enums.dfthi");
				case FIELD_REVERSE_IMAGE:
					return Messages.getString("text.enums.dftri");
				case FIELD_NOT_DISPLAYED:
					return Messages.getString("text.enums.dfthidd");
				case FIELD_POSITION_CURSOR:
					return Messages.getString("text.enums.dftposcur");
				case FIELD_PROTECTED:
					return Messages.getString("text.enums.dftprotect");
				case FIELD_COLOR_BLUE:
					return Messages.getString("text.enums.colblue");
				case FIELD_COLOR_GREEN:
					return Messages.getString("text.enums.colgreen");
				case FIELD_COLOR_PINK:
					return Messages.getString("text.enums.colpink");
				case FIELD_COLOR_RED:
					return Messages.getString("text.enums.colred");
				case FIELD_COLOR_AZURE:
					return Messages.getString("text.enums.colazure");
				case FIELD_COLOR_WHITE:
					return Messages.getString("text.enums.colwhite");
				case FIELD_COLOR_YELLOW:
					return Messages.getString("text.enums.colyellow");
				case RECORD_DEFAULT:
					return Messages.getString("text.enums.videodft");
				case RECORD_TITLE_DEFAULT:
					return Messages.getString("text.enums.titledft");
				case BUTTON_DEFAULT:
					return Messages.getString("text.enums.dftbutton");
				
				// Constants for which isVideoProperty returns false get null, so the result needs
				// a null check unless isVideoProperty was tested first.
				default:
					return null;
			}
		}
		
		
}
