/*
 * Robolectric tests of the drawing screen. startRun follows the app from a tapped category through
 * ResultActivity to DrawActivity, and stroke sends a one-finger gesture through given points. The
 * tests cover the running clock, the switch between viewing and drawing modes, pen, eraser, undo
 * and redo checked by pixel, the clock thread and picture after leaving and returning, skipping
 * and cancelling a run, and the order in which Utility walks a category.
 */
package com.tortaro.opencv.speeddraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.samsung.sdraw.CanvasView;
import com.samsung.sdraw.SettingView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrawActivityTest {
	private final Host host = new Host();
	private DrawActivity draw;

	/** Taps a category on the list and follows the app to its first drawing screen. */
	static DrawActivity startRun(Host host, int category) {
		// A tapped row starts ResultActivity first, and that screen starts DrawActivity, so both
		// are followed in this order; Host asserts each type.
		CategoryListActivity list = host.launch(CategoryListActivity.class);
		ListView rows = list.findViewById(R.id.categoryListView);
		rows.performItemClick(rows.getChildAt(category), category, rows.getAdapter().getItemId(category));
		host.startNext(ResultActivity.class);
		return host.startNext(DrawActivity.class);
	}

	/** A touch stroke through the given points of the canvas. */
	static void stroke(View canvas, float... xy) {
		// All events share one timestamp and form a single down, move and up gesture. xy holds x,y
		// pairs and needs at least one pair.
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
		for (int i = 2; i < xy.length; i += 2)
			canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		// The up event repeats the last point; stroke(c, 50,100, 150,100) gives a down at
		// (50,100), then a move and an up at (150,100).
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	private String text(int id) {
		return ((TextView) draw.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		draw.findViewById(id).performClick();
	}

	private boolean enabled(int id) {
		return draw.findViewById(id).isEnabled();
	}

	@Test
	public void tappingACategoryOpensItsFirstPictureWithARunningClock() throws Exception {
		// Category 1 is Fruit, whose first entry is the apple picture.
		draw = startRun(host, 1);
		assertEquals(1, Utility.testCategoryID);
		assertEquals("Apple", text(R.id.imageTitle));
		Bitmap picture = ((BitmapDrawable) draw.findViewById(R.id.canvas_view).getBackground()).getBitmap();
		assertTrue(picture.sameAs(((BitmapDrawable) draw.getDrawable(R.drawable.apple)).getBitmap()));
		// 2500 ms moved back plus about 300 ms of sleep is roughly 2.8 s, and the clock shows
		// whole seconds, so it reads 2s.
		Utility.startTime -= 2500;
		Thread.sleep(300);
		Host.idle();
		assertEquals("2s", text(R.id.theClock));
	}

	@Test
	public void drawingModeDrawsErasesUndoesAndRedoes() {
		draw = startRun(host, 0);
		ViewGroup bar = draw.findViewById(R.id.mainBar);
		CanvasView canvas = draw.findViewById(R.id.canvas_view);
		SettingView panel = draw.findViewById(R.id.setting_view);
		// Drawing mode fills the bar with its seven buttons and removes the picture's title.
		click(R.id.toggleBtn);
		click(R.id.undoBtn); // nothing to undo yet
		assertEquals(7, bar.getChildCount());
		assertSame(draw.findViewById(R.id.settingBtn), bar.getChildAt(2));
		assertSame(draw.findViewById(R.id.finishBtn), bar.getChildAt(6));
		assertNull(draw.findViewById(R.id.imageTitle));
		assertFalse(enabled(R.id.undoBtn) || enabled(R.id.redoBtn));

		click(R.id.settingBtn);
		// settingBtn opens the pen panel, shown as 1, and a second click hides it; eraseBtn opens
		// the eraser panel, shown as 2.
		assertTrue(panel.isShown(1) && panel.getVisibility() == View.VISIBLE && "Pen".equals(panel.getText().toString()));
		click(R.id.settingBtn);
		assertEquals(View.GONE, panel.getVisibility());
		click(R.id.eraseBtn);
		assertTrue(panel.isShown(2));

		click(R.id.settingBtn); // back to the pen
		// Two strokes cross at (100,100); (60,60) lies off both and stays fully transparent.
		stroke(canvas, 50, 100, 150, 100);
		stroke(canvas, 100, 50, 100, 150);
		assertEquals(0xFF000000, canvas.getBitmap(true).getPixel(60, 100));
		assertEquals(0xFF000000, canvas.getBitmap(true).getPixel(100, 60));
		assertEquals(0, canvas.getBitmap(true).getPixel(60, 60));
		// pen width 25: ink reaches 10 pixels from the line
		assertEquals(0xFF000000, canvas.getBitmap(true).getPixel(60, 110));
		assertTrue(enabled(R.id.undoBtn) && !enabled(R.id.redoBtn));

		// Undo removes the last stroke first, the vertical one, so (100,60) clears while the
		// horizontal stroke stays.
		click(R.id.undoBtn);
		assertEquals(0, canvas.getBitmap(true).getPixel(100, 60));
		assertTrue(enabled(R.id.undoBtn) && enabled(R.id.redoBtn));
		click(R.id.undoBtn);
		assertFalse(enabled(R.id.undoBtn));
		click(R.id.undoBtn); // nothing left to undo
		// Two redos restore both strokes, and with nothing left to redo the button is disabled.
		click(R.id.redoBtn);
		click(R.id.redoBtn);
		assertEquals(0xFF000000, canvas.getBitmap(true).getPixel(100, 60));
		assertFalse(enabled(R.id.redoBtn));

		// Erasing along y=100 clears the horizontal ink but leaves the vertical stroke at
		// (100,60).
		click(R.id.eraseBtn);
		stroke(canvas, 40, 100, 160, 100);
		assertEquals(0, canvas.getBitmap(true).getPixel(60, 100));
		assertEquals(0xFF000000, canvas.getBitmap(true).getPixel(100, 60));

		// Back in viewing mode the bar has four children, the title returns, and touches leave the
		// canvas unchanged.
		click(R.id.toggleBtn);
		assertEquals(4, bar.getChildCount());
		assertEquals("Curly", text(R.id.imageTitle));
		stroke(canvas, 10, 10, 200, 10); // viewing mode does not draw
		assertEquals(0, canvas.getBitmap(true).getPixel(100, 10));
	}

	@Test
	public void leavingAndComingBackShowsThePictureAgainWithOneClock() throws Exception {
		draw = startRun(host, 0);
		// The clock thread, read by reflection, must end when the activity stops, so leaving and
		// returning leaves only the new clock running.
		Thread clock = ReflectionHelpers.getField(draw, "mThread");
		host.leaveAndReturn();
		clock.join(1000);
		assertFalse(clock.isAlive());
		Bitmap picture = ((BitmapDrawable) draw.findViewById(R.id.canvas_view).getBackground()).getBitmap();
		assertFalse(picture.isRecycled());
		click(R.id.toggleBtn);
		// The chosen mode survives leaving and returning: viewing mode still shows four bar
		// children and the title.
		host.leaveAndReturn();
		assertEquals(4, ((ViewGroup) draw.findViewById(R.id.mainBar)).getChildCount());
		assertEquals("Curly", text(R.id.imageTitle));
		click(R.id.toggleBtn);
		assertTrue(enabled(R.id.settingBtn));
	}

	@Test
	public void nextSkipsToTheNextPictureAndBackCancelsTheRun() {
		draw = startRun(host, 0);
		// Next finishes this screen; ResultActivity receives the result and starts the second
		// picture.
		click(R.id.nextBtn);
		host.finishTop();
		draw = host.startNext(DrawActivity.class);
		assertEquals("Flower", text(R.id.imageTitle));
		// Back finishes the drawing screen and then ResultActivity, which ends the run with the
		// list's score still at zero.
		draw.onBackPressed();
		host.finishTop();
		assertTrue(host.finishTop() instanceof CategoryListActivity);
		assertEquals("Score 0000", ((TextView) host.top().findViewById(R.id.score)).getText().toString());
	}

	@Test
	public void aRunGoesThroughItsCategoryInOrderAndEnds() {
		// Category 2, Landmarks, has 10 entries from big_ben to stonehenge, and a new startTest
		// returns to the first entry of its row.
		Utility.startTest(2);
		assertEquals(R.drawable.big_ben, Utility.testResourceID);
		int pictures = 1;
		while (Utility.nextTest())
			pictures++;
		assertEquals(10, pictures);
		assertEquals(R.string.stonehenge, Utility.testTextResourceID);
		Utility.startTest(0);
		assertEquals(R.string.curly, Utility.testTextResourceID);
	}
}
