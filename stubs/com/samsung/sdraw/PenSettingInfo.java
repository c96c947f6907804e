/*
 * Stand-in for the Samsung S Pen SDK's PenSettingInfo, which no registry serves: only the pen
 * width that the app sets and the canvas reads.
 */
package com.samsung.sdraw;

public class PenSettingInfo {
	private int penWidth = 5;

	public void setPenWidth(int width) {
		penWidth = width;
	}

	public int getPenWidth() {
		return penWidth;
	}
}
