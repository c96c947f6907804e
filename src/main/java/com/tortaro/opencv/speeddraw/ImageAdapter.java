/*
 * Adapter for lists whose rows pair a text with an image. ArrayAdapter fills each row's text from
 * names, and getView then sets the row's image from imageIDs at the same index.
 */
package com.tortaro.opencv.speeddraw;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * List adapter that shows each name beside its image, paired by index.
 */
public class ImageAdapter extends ArrayAdapter<String> {
	private int mImageViewID;
	private int[] mImageIDs;

	public ImageAdapter(Context context, int layoutID, int textViewID, int imageViewID, String[] names, int[] imageIDs) {
		super(context, layoutID, textViewID, names);
		mImageViewID = imageViewID;
		mImageIDs = imageIDs;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A reused row still holds its old image until the line below replaces it; imageIDs must
		// be at least as long as names.
		View row = super.getView(position, convertView, parent);
		((ImageView) row.findViewById(mImageViewID)).setImageResource(mImageIDs[position]);
		return row;
	}
}
