/*
 * Stand-in for the old OpenCV for Android Utils, which no registry serves in a form that runs
 * off a device: decodes a resource into a Mat and copies pixels between Bitmap and Mat (RGBA).
 */
package org.opencv.android;

import android.content.Context;
import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.IOException;
import java.io.InputStream;

public class Utils {
	/** Decodes the resource's image file with OpenCV's imread flags (IMREAD_COLOR: BGR colour). */
	public static Mat loadResource(Context context, int resourceId, int flags) throws IOException {
		InputStream is = context.getResources().openRawResource(resourceId);
		try {
			return Imgcodecs.imdecode(new MatOfByte(is.readAllBytes()), flags);
		} finally {
			is.close();
		}
	}

	/** An RGBA Mat (CV_8UC4) with the bitmap's pixels. */
	public static Mat bitmapToMat(Bitmap bmp) {
		int w = bmp.getWidth(), h = bmp.getHeight();
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		byte[] rgba = new byte[w * h * 4];
		for (int i = 0; i < pixels.length; i++) {
			rgba[4 * i] = (byte) (pixels[i] >> 16);
			rgba[4 * i + 1] = (byte) (pixels[i] >> 8);
			rgba[4 * i + 2] = (byte) pixels[i];
			rgba[4 * i + 3] = (byte) (pixels[i] >>> 24);
		}
		Mat mat = new Mat(h, w, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
		return mat;
	}

	/** Copies a gray, RGB or RGBA Mat into a bitmap of its size; false if they differ. */
	public static boolean matToBitmap(Mat mat, Bitmap bmp) {
		int w = mat.cols(), h = mat.rows();
		// Where OpenCV's matToBitmap returns nothing and throws on a size or type mismatch, this
		// stub returns false instead.
		if (mat.empty() || mat.depth() != CvType.CV_8U || bmp.getWidth() != w || bmp.getHeight() != h)
			return false;
		Mat rgba = new Mat();
		if (mat.channels() == 1)
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
		else if (mat.channels() == 3)
			Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_RGB2RGBA);
		else
			mat.copyTo(rgba);
		byte[] bytes = new byte[w * h * 4];
		rgba.get(0, 0, bytes);
		rgba.release();
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = (bytes[4 * i + 3] & 0xff) << 24 | (bytes[4 * i] & 0xff) << 16
					| (bytes[4 * i + 1] & 0xff) << 8 | (bytes[4 * i + 2] & 0xff);
		bmp.setPixels(pixels, 0, w, 0, 0, w, h);
		return true;
	}
}
