/*
 * Holds one named palette color, keeping only its 24 RGB bits and printing it as name: #RRGGBB.
 */
package com.dalbenor.emulib;

public class PalEntry {
	public PalEntry(String name, int color) {
		this.name = name;
		this.color = color & 0x00FFFFFF;
	}
	
	public PalEntry(PalEntry p) {
		name = p.name;
		color = p.color;
	}
	
	@Override
	public String toString() {
		return String.format("%s: #%06X", name, color & 0xFFFFFF);
	}
	
	public String name;
	public int color;
}
