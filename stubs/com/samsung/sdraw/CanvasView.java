/*
 * Stand-in for the Samsung S Pen SDK's CanvasView, which no registry serves: records touch
 * strokes with the pen width (mode 1) or erases ink (mode 2), keeps undo and redo history and
 * reports it to its listener, and renders the drawing over its background.
 */
package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public class CanvasView extends View {
	public interface OnHistoryChangeListener {
		void onHistoryChanged(boolean undoable, boolean redoable);
	}

	private static class Stroke {
		final Path path = new Path();
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	private final ArrayList<Stroke> strokes = new ArrayList<Stroke>();
	private final ArrayList<Stroke> undone = new ArrayList<Stroke>();
	private Stroke current;
	private PenSettingInfo penSettings = new PenSettingInfo();
	private int mode = 1;
	private boolean drawable = true;
	private SettingView settingView;
	private OnHistoryChangeListener historyListener;

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSettingView(SettingView view) {
		settingView = view;
	}

	public void setOnHistoryChangeListener(OnHistoryChangeListener l) {
		historyListener = l;
	}

	public void setPenSettingInfo(PenSettingInfo info) {
		penSettings = info;
	}

	public void setDrawable(boolean enabled) {
		drawable = enabled;
	}

	/** 1 draws with the pen, 2 erases. */
	public void changeModeTo(int newMode) {
		mode = newMode;
	}

	public boolean isUndoable() {
		return !strokes.isEmpty();
	}

	public boolean isRedoable() {
		return !undone.isEmpty();
	}

	public void undo() {
		if (isUndoable())
			undone.add(strokes.remove(strokes.size() - 1));
		historyChanged();
	}

	public void redo() {
		if (isRedoable())
			strokes.add(undone.remove(undone.size() - 1));
		historyChanged();
	}

	public void clearAll() {
		strokes.clear();
		undone.clear();
		historyChanged();
	}

	private void historyChanged() {
		invalidate();
		if (historyListener != null)
			historyListener.onHistoryChanged(isUndoable(), isRedoable());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!drawable)
			return false;
		float x = event.getX(), y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (settingView != null)
				settingView.closeView();
			current = new Stroke();
			current.paint.setStyle(Paint.Style.STROKE);
			current.paint.setStrokeCap(Paint.Cap.ROUND);
			current.paint.setStrokeJoin(Paint.Join.ROUND);
			current.paint.setStrokeWidth(penSettings.getPenWidth());
			current.paint.setColor(Color.BLACK);
			if (mode == 2)
				current.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			current.path.moveTo(x, y);
			current.path.lineTo(x, y);
			strokes.add(current);
			undone.clear();
			break;
		case MotionEvent.ACTION_MOVE:
			if (current != null)
				current.path.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			current = null;
			historyChanged();
			return true;
		}
		invalidate();
		return true;
	}

	/** Draws the strokes on a layer of their own, so that the eraser clears ink only. */
	private void drawStrokes(Canvas canvas) {
		int layer = canvas.saveLayer(null, null);
		for (Stroke s : strokes)
			canvas.drawPath(s.path, s.paint);
		canvas.restoreToCount(layer);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawStrokes(canvas);
	}

	/** The drawing the size of the view: the strokes only, or over the background. */
	public Bitmap getBitmap(boolean drawnOnly) {
		Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (!drawnOnly && getBackground() != null) {
			getBackground().setBounds(0, 0, getWidth(), getHeight());
			getBackground().draw(canvas);
		}
		drawStrokes(canvas);
		return bitmap;
	}
}
