/*
 * Holds one program entry's fields as public values, and dump logs just its channel and name
 * through ChakLog.
 */
package com.obrolix.melbourne.data;

import com.belronix.generic.ChakLog;

public class Program {
	
	public String channel;
	public String name;
	public String episode;
	public int duration;
	public String desc;
	public String timeStart;
	public String timeStartHuman;
	public String timeEnd;

	public void dump() {
		ChakLog.d("Program dump", "Channel: " + channel + " Program: " + name);
	}
}
