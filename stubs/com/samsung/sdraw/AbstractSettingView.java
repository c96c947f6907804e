/*
 * Stand-in for the Samsung S Pen SDK's AbstractSettingView, which no registry serves: a text
 * panel with the listener interface for pen setting changes.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public abstract class AbstractSettingView extends TextView {
	public interface SettingChangeListener {
		void onPenTypeChanged(int penType);
		void onPenWidthChanged(int penWidth);
		void onPenAlphaChanged(int penAlpha);
		void onColorChanged(int penColor);
		void onClearAll();
		void onEraserWidthChanged(int eraserWidth);
	}

	protected SettingChangeListener listener;

	public AbstractSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSettingChangeListener(SettingChangeListener l) {
		listener = l;
	}
}
