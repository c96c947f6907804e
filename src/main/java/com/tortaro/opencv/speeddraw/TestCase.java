/*
 * Holds one test's picture and text IDs, time, score and drawing.
 */
package com.tortaro.opencv.speeddraw;

import android.graphics.Bitmap;

public class TestCase {
	public int resourceID;
	public int textResourceID;
	public long drawTime;
	public long score;
	
	public Bitmap drawnBitmap;
	
	public TestCase(int resID, int textID) {
		resourceID = resID;
		textResourceID = textID;
	}
	
	public void setBitmap(Bitmap bmp) {
		// Keeps a mutable copy, independent of the caller's bitmap.
		drawnBitmap = bmp.copy(bmp.getConfig(), true);
	}
}
