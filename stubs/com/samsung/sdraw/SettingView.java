/*
 * Stand-in for the Samsung S Pen SDK's SettingView, which no registry serves: shows the pen (1)
 * or eraser (2) panel, naming its tool, and closes it.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SettingView extends AbstractSettingView {
	private int shownPanel = 0;

	public SettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isShown(int panel) {
		return shownPanel == panel;
	}

	public void showView(int panel) {
		shownPanel = panel;
		setText(panel == 1 ? "Pen" : "Eraser");
		setVisibility(View.VISIBLE);
	}

	public void closeView() {
		shownPanel = 0;
		setVisibility(View.GONE);
	}
}
