/*
 * Turns a field's edit mask into two DecimalFormat objects built with the client locale's symbols:
 * one for display and one that parses to BigDecimal. It also records the display width. The mask
 * comes from either a mask type with digit and decimal counts or a physical mask string, and both
 * paths build a pattern for createFormats. A setMaskType overload must run before any parse or
 * format, because the constructor leaves both formats null.
 */
package com.pelladex.intview.video;

import com.pelladex.intview.commons.Messages;
import com.pelladex.intview.enums.ExceptionType;
import com.pelladex.intview.enums.VideoFieldEditMaskType;
import com.pelladex.intview.exceptions.FieldValueException;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;

public class VideoFieldEditMask {
	
	private VideoFieldEditMaskType maskType = null;
	private DecimalFormat formatter = null;
	private DecimalFormat parser = null;
	private int			formattedLength = 0;

	
	public VideoFieldEditMask() {
		super();
		reset();
	}
	
	private void reset() {
		maskType = null;
		formatter = null;
		parser = null;
		formattedLength = 0;
	}

	public void setMaskType(VideoFieldEditMaskType maskType, int fieldNbrOfChars, int fieldNbDecimals) {
	
		String maskStr = null;
		
		this.maskType = maskType;
		StringBuffer tempf = new StringBuffer();
		if (this.maskType == VideoFieldEditMaskType.DATE) {
			// The trailing two-digit group sets a grouping size of 2, so six digits print as three
			// pairs, 8 characters wide.
			tempf.append("##,##,##");
			this.formattedLength = 8;
		} else if (this.maskType == VideoFieldEditMaskType.ZERO_SUPPRESS) {
			tempf = tempf.append("#");
			this.formattedLength = fieldNbrOfChars;
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS) {
			tempf.append("0");
			this.formattedLength = fieldNbrOfChars + 1;
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS) {
			tempf.append("0");
			this.formattedLength = fieldNbrOfChars;
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR) {
			tempf.append("#,##0");
			this.formattedLength = fieldNbrOfChars + 1 + ((fieldNbrOfChars - fieldNbDecimals) / 3);  // Add sign length (+1) and separator length
			// When the integer digit count is a multiple of 3, the division counts one separator
			// too many: 6 digits and 0 decimals give 6+1+2=9, trimmed to 8 for "-123,456".
			if ((fieldNbrOfChars - fieldNbDecimals) % 3 == 0) {
				this.formattedLength -= 1;
			}
		} else if (this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR) {
			tempf.append("#,##0");
			this.formattedLength = fieldNbrOfChars + ((fieldNbrOfChars - fieldNbDecimals) / 3);  // Add separator length
			if ((fieldNbrOfChars - fieldNbDecimals) % 3 == 0) {
				this.formattedLength -= 1;
			}
		} else if (this.maskType == VideoFieldEditMaskType.NONE) {
			this.formattedLength = fieldNbrOfChars;
			// Places the point after the integer digits: 5 chars with 2 decimals gives "000.00"
			// and width 6.
			for ( int i = 0; i < fieldNbrOfChars; i++ ) {
				tempf.append("0");
				if (fieldNbDecimals > 0) {
					if ((fieldNbrOfChars - (i + 1)) == fieldNbDecimals) {
						this.formattedLength += 1; 
						tempf.append(".");
					}
				}		
			}
		}
		
		// NONE already placed its point in the loop, so only the DECIMAL types get a decimal part
		// here. Example: DECIMAL_MINUS_SEPARATOR with 7 chars and 2 decimals gives 7+1+1+1=10 and
		// pattern "#,##0.00", which fits "-12,345.67".
		if (fieldNbDecimals > 0) {
			if ((this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS) ||
				(this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS) ||
				(this.maskType == VideoFieldEditMaskType.DECIMAL_MINUS_SEPARATOR) ||
				(this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR)) {
				tempf.append(".");
				this.formattedLength += 1;
				for ( int i = 0; i < fieldNbDecimals; i++ ) {
					tempf.append("0");
				}
			}
		}
		
		maskStr = tempf.toString();
		
		createFormats(maskType, maskStr);

	}

	/**
	 * Drops the first and last characters, so the mask needs at least two. After a ',' is seen,
	 * spaces become '0'; before that they become '#', or '0' when the first character is '0'. '.'
	 * and '/' become grouping ',', and ',' becomes the point, which turns a '#' just before it
	 * into '0'. Example: "  .  ,  " becomes "##,#0.00", width 8.
	 */
	public void setMaskType(String phisicalEditMask) {
		boolean separatorFound = false;

		String temp1 = phisicalEditMask.substring(1, phisicalEditMask.length() - 1);
		char[] temp2 = temp1.toCharArray();
		for ( int i = 0; i < temp2.length; i++ ) {
			if ((temp2[i] == ' ' && separatorFound == true)) {
				temp2[i] = '0';
			} else if ((temp2[i] == ' ' && temp2[0] != '0')) {
				temp2[i] = '#';
			} else if ((temp2[i] == ' ' && temp2[0] == '0')) {
				temp2[i] = '0';
			} else if (temp2[i] == '.') {
				temp2[i] = ',';
			} else if (temp2[i] == '/') {
				temp2[i] = ',';	
			} else if (temp2[i] == ',') {
				temp2[i] = '.';	
				separatorFound = true;
				if (i> 0) {
					if (temp2[i - 1] == '#') {
						temp2[i - 1] = '0';
					}
				}
			}
		}		
		
		this.maskType = VideoFieldEditMaskType.CUSTOM;
		String maskStr = new String(temp2);
		createFormats(this.maskType, maskStr);
		this.formattedLength = temp2.length;

	}

	private void createFormats(VideoFieldEditMaskType maskType, String maskStr) {
		
		
		DecimalFormatSymbols symb  = new DecimalFormatSymbols(IntViewEnviroment.getClientLocale());
		this.formatter = new DecimalFormat(maskStr, symb);
		this.parser = new DecimalFormat(maskStr, symb);
		this.parser.setParseBigDecimal(true);
		// These types print a negative value as its magnitude; only the formatter changes, so the
		// parser still accepts a sign.
		if (maskType == VideoFieldEditMaskType.ZERO_SUPPRESS || 
			maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS ||
			this.maskType == VideoFieldEditMaskType.DECIMAL_NOMINUS_SEPARATOR) {
			formatter.setNegativePrefix("");
			formatter.setNegativeSuffix("");
		}
	}
	
	public Number getNumberFromString(String fieldText) throws FieldValueException  {
		try {
			if (fieldText.trim().isEmpty()) {
				fieldText = "0";
			}
			ParsePosition pos = new ParsePosition(0);
			// This parse returns null on failure instead of throwing, and pos marks where it
			// stopped. Any non-blank text after that point, as in "12a", is rejected.
			Number result = this.parser.parse(fieldText, pos);
			if (result == null || !fieldText.substring(pos.getIndex()).trim().isEmpty()) {
				throw new ParseException(fieldText, pos.getIndex());
			}
			return result;
		} catch (ParseException e) {
			throw new FieldValueException(ExceptionType.ERROR, Messages.getString("error.video.fldnumerr"), e);
		}
		
	}

	public String getStringFromNumber(Number bigDecimal) {
		
		try {
			try {
				// Zero shows as an empty field.
				if (bigDecimal.doubleValue() == 0d) {return "";}
			
				return this.formatter.format(bigDecimal);
			} catch (IllegalArgumentException e) {
				throw new FieldValueException(ExceptionType.ERROR, Messages.getString("error.video.fldnumerr"), e);
			}
		} catch (Throwable thrown) {
			// Any throwable, including the wrapped FieldValueException or the NullPointerException
			// from a null argument, leaves unchanged through sneakyThrow.
			throw sneakyThrow(thrown);
		}
	}

	public int getFormattedLen() {
		return formattedLength;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable propagates; the return type only lets
		// callers write throw.
		throw (T) thrown;
	}
}
