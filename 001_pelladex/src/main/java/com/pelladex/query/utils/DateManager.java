/*
 * Converts dates between an external digit string (day-month-year or month-year) and an internal
 * form that stores a shifted year. getInternalDateFormat encodes external strings: an external
 * year below 40 gets 60 added, and any other year has 40 taken away. getDateObject reads the
 * internal form back into a java.util.Date through GregorianCalendar. Values of five or six
 * characters are full dates, and values of three or four characters are month-only. The values
 * 999999 and 9999, and any other length, are returned unchanged.
 */
package com.pelladex.query.utils;

import java.util.GregorianCalendar;

public class DateManager {
	public static final boolean XCONDA = true;
	/**
	 * The input is read through toString, so a number or a string both work, and a null argument
	 * throws. Digits that Byte.parseByte cannot read throw NumberFormatException.
	 */
	public static Object getDateObject(Object date) {
		int dateLength;
		// A five-character value has a one-digit year, and a six-character value has a two-digit
		// year.
		if ((dateLength = date.toString().length()) <= 6 && dateLength >= 5) {
			String dateStr = date.toString();
			if (dateStr.equals("999999"))
				return date; // Return as it is
			String dayStr = null;
			String monthStr = null;
			String yearStr = null;
			if (dateLength == 5) {
				yearStr = dateStr.substring(0, 1);
				monthStr = dateStr.substring(1, 3);
				dayStr = dateStr.substring(3, 5);
			}
			if (dateLength == 6) {
				yearStr = dateStr.substring(0, 2);
				monthStr = dateStr.substring(2, 4);
				dayStr = dateStr.substring(4, 6);
			}
			int year, day, mo, temp;
			year = Byte.parseByte(yearStr);
			// Undo the internal year shift, then pick the century
			if (year >= 60)
				temp = year - 60;
			else
				temp = year + 40;
			// Example: internal 650312 gives year 65, temp 5 and year 2005, which is 12 March
			// 2005. Internal year 5 gives temp 45, which is 1945.
			if (temp >= 0 && temp < 40)
				year = 2000 + temp;
			else
				year = 1900 + temp;
			mo = Byte.parseByte(monthStr);
			day = Byte.parseByte(dayStr);
			// GregorianCalendar months count from zero, hence mo - 1. The calendar is lenient by
			// default, so an out-of-range day rolls over instead of failing.
			return new GregorianCalendar(year, mo - 1, day).getTime();

		} else {
			// Month-only values follow the same rule. Example: 6503 becomes
			// GregorianCalendar(2005, 2, 0), which is 28 February 2005.
			if ((dateLength = date.toString().length()) <= 4 && dateLength >= 3) {
				String dateStr = date.toString();
				if (dateStr.equals("9999"))
					return date; // Return as it is
				String monthStr = null;
				String yearStr = null;

				if (dateLength == 3) {
					yearStr = dateStr.substring(0, 1);
					monthStr = dateStr.substring(1, 3);
				}
				if (dateLength == 4) {
					yearStr = dateStr.substring(0, 2);
					monthStr = dateStr.substring(2, 4);
				}
				int year, mo, temp;
				year = Byte.parseByte(yearStr);
				if (year >= 60)
					temp = year - 60;
				else
					temp = year + 40;
				if (temp >= 0 && temp < 40)
					year = 2000 + temp;
				else
					year = 1900 + temp;
				mo = Byte.parseByte(monthStr);
				// Day 0 rolls back to the last day of the previous month
				return new GregorianCalendar(year, mo - 1, 0).getTime();
			} else
				return date;
		}
	}

	

	/**
	 * This repeats the month-only decoding of getDateObject, except that temp 40 (internal year 0)
	 * lands in 2040 here rather than 1940.
	 */
	private static Object parseShortDate(Object date) {
		int dateLength;
		if ((dateLength = date.toString().length()) <= 4 && dateLength >= 3) {
			String dateStr = date.toString();
			if (dateStr.equals("9999"))
				return date; // Return as it is
			String monthStr = null;
			String yearStr = null;
			if (dateLength == 3) {
				yearStr = dateStr.substring(0, 1);
				monthStr = dateStr.substring(1, 3);
			}
			if (dateLength == 4) {
				yearStr = dateStr.substring(0, 2);
				monthStr = dateStr.substring(2, 4);
			}
			int year, mo, temp;
			year = Byte.parseByte(yearStr);
			if (year >= 60)
				temp = year - 60;
			else
				temp = year + 40;
			if (temp >= 0 && temp <= 40)
				year = 2000 + temp;
			else
				year = 1900 + temp;
			mo = Byte.parseByte(monthStr);
			return new GregorianCalendar(year, mo - 1, 0).getTime();
		} else
			return date;
	}

	/**
	 * Example: 120305 splits into day 12, month 03 and year 05, which shifts to 65 and gives
	 * 650312.
	 */
	public static String getInternalDateFormat(String date) {
		int dateLength;
		if ((dateLength = date.length()) <= 6 && dateLength >= 5) {
			if (date.equals("999999"))
				return date;
			String internalDate = null;
			String dayStr = null;
			String monthStr = null;
			String yearStr = null;
			if (dateLength == 5) {
				// The one-digit day is padded so that the result always ends in a two-digit month
				// and a two-digit day.
				dayStr = "0" + date.substring(0, 1);
				monthStr = date.substring(1, 3);
				yearStr = date.substring(3, 5);
			}
			if (dateLength == 6) {
				dayStr = date.substring(0, 2);
				monthStr = date.substring(2, 4);
				yearStr = date.substring(4, 6);
			}
			short iYear;
			// Short.toString adds no leading zero. External years 40 to 49 therefore give a
			// one-digit internal year and a shorter result, which the five-character branch of
			// getDateObject reads back.
			byte year = Byte.parseByte(yearStr);
			// Shift the two-digit year into the internal representation
			if (year < 40)
				iYear = (short) (year + 60);
			else
				iYear = (short) (year - 40);
			// The month and day are appended as two digits each.
			internalDate = new StringBuilder(Short.toString(iYear)).append(
					monthStr).append(dayStr).toString();
			return internalDate;
		} else {
			if ((dateLength = date.length()) <= 4 && dateLength >= 3) {
				if (date.equals("9999"))
					return date;
				String internalDate = null;
				String monthStr = null;
				String yearStr = null;

				if (dateLength == 3) {
					// A one-digit month is padded, so 305 gives 6503.
					monthStr = "0" + date.substring(0, 1);
					yearStr = date.substring(1, 3);
				}
				if (dateLength == 4) {
					monthStr = date.substring(0, 2);
					yearStr = date.substring(2, 4);
				}
				short iYear;
				byte year = Byte.parseByte(yearStr);
				if (year < 40)
					iYear = (short) (year + 60);
				else
					iYear = (short) (year - 40);
				internalDate = new StringBuilder(Short.toString(iYear))
						.append(monthStr).toString();
				return internalDate;
			} else
				return date;
		}
	}

	/**
	 * This is the month-only encoding, but a three-character input keeps its month unpadded. For
	 * example, 305 gives 653.
	 */
	private static String toShortInternalDateFormat(String dateString) {
		int dateLength;
		if ((dateLength = dateString.length()) <= 4 && dateLength >= 3) {
			if (dateString.equals("9999"))
				return dateString;
			String internalDate = null;
			String monthStr = null;
			String yearStr = null;
			if (dateLength == 3) {
				monthStr = dateString.substring(0, 1);
				yearStr = dateString.substring(1, 3);
			}
			if (dateLength == 4) {
				monthStr = dateString.substring(0, 2);
				yearStr = dateString.substring(2, 4);
			}
			short iYear;
			byte year = Byte.parseByte(yearStr);
			if (year < 40)
				iYear = (short) (year + 60);
			else
				iYear = (short) (year - 40);

			internalDate = new StringBuilder(Short.toString(iYear)).append(
					monthStr).toString();
			return internalDate;
		} else {
			return dateString;
		}

	}
}
