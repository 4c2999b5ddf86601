/*
 * Collects Program objects in a list: addProgram appends, while setPrograms swaps in the caller's
 * own list instance.
 */
package com.obrolix.melbourne.data;

import java.util.ArrayList;

public class TVGuide {
	public ArrayList<Program> programs;
	
	public TVGuide() {
		programs = new ArrayList<Program>();
	}
	
	public void addProgram(Program aProgram) {
		programs.add(aProgram);
	}
	
	public void setPrograms(ArrayList<Program> inPrograms) {
		programs = inPrograms;
	}
	
}
