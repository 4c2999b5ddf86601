/*
 * Labels a Calendar AM_PM value; any value other than Calendar.AM gives PM.
 */
package com.belronix.datetime;

import java.util.Calendar;

public class DateTimeKeeper {

	/**
	 * "AM" or "PM" for a value of Calendar.AM_PM.
	 */
	public static String getAmPmString(int amPm) {
		return amPm == Calendar.AM ? "AM" : "PM";
	}
}
