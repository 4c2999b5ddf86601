/*
 * Integer codes for whether a program has already been shown, is showing now or is yet to show,
 * spaced ten apart.
 */
package com.obrolix.melbourne;

public class ProgramStatus {

	/************************************************************************
	 * Constants														
	 ************************************************************************/
	
	public static final int PROGRAM_STATUS_SHOWN = 0;
	public static final int PROGRAM_STATUS_SHOWING = 10;
	public static final int PROGRAM_STATUS_NOT_YET = 20;
}
