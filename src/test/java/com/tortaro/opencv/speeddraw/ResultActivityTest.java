/*
 * Robolectric tests of scoring and the result screen. drawPicture traces or misses the current
 * picture on the canvas, and finish fakes two seconds of drawing, ends it and waits for the score
 * in the progress dialog. The tests check the stored score, time and bitmap, the empty result of a
 * blank drawing, which dialog a touch dismisses, and the list's totals after a two-picture Art
 * run.
 */
package com.tortaro.opencv.speeddraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ResultActivityTest {
	private final Host host = new Host();

	/** Strokes along every 8th row of the picture's dark shape (or, if off, in its empty top-left corner). */
	static void drawPicture(DrawActivity draw, boolean onShape) {
		View canvas = draw.findViewById(R.id.canvas_view);
		Bitmap picture = ((BitmapDrawable) draw.getDrawable(Utility.testResourceID)).getBitmap();
		// The canvas and the picture differ in size, so picture coordinates are scaled to canvas
		// coordinates on each axis.
		float sx = canvas.getWidth() / (float) picture.getWidth(), sy = canvas.getHeight() / (float) picture.getHeight();
		for (int y = 4; y < picture.getHeight(); y += 8) {
			int left = -1, right = -1;
			for (int x = 0; x < picture.getWidth(); x++)
				if ((picture.getPixel(x, y) & 0xff) < 128) {
					if (left < 0)
						left = x;
					right = x;
				}
			// Off the shape, only the rows with y below 30 (4, 12, 20 and 28) get a short stroke
			// from x 8 to x 25 in picture coordinates.
			if (!onShape && y < 30)
				DrawActivityTest.stroke(canvas, 8 * sx, y * sy, 25 * sx, y * sy);
			else if (onShape && left >= 0)
				DrawActivityTest.stroke(canvas, left * sx, y * sy, right * sx, y * sy);
		}
	}

	/** Draws for two seconds on the clock, finishes, and waits for the score on the result screen. */
	static ResultActivity finish(Host host, DrawActivity draw) throws Exception {
		// Moving the clock's start back 2000 ms makes the stored drawing time 2 seconds.
		Utility.startTime -= 2000;
		Thread.sleep(200);
		draw.findViewById(R.id.finishBtn).performClick();
		// Finishing the drawing pops it and returns to ResultActivity, which then computes the
		// score and shows it in a dialog.
		ResultActivity result = (ResultActivity) host.finishTop();
		waitFor(() -> !dialogMessage().startsWith("Calculating") && !dialogMessage().startsWith("ERROR"));
		return result;
	}

	/** The message of the progress dialog shown last. */
	static String dialogMessage() {
		// The dialog's message is read from its private view field by reflection.
		TextView message = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mMessageView");
		return message.getText().toString();
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 500 rounds of 20 ms, about 10 s, running main-looper tasks between checks; the
		// final assert fails if the condition still does not hold.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			Host.idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static long score() {
		// For example "Score 843/1000" becomes 843; any other message makes parseLong throw.
		return Long.parseLong(dialogMessage().replaceAll("Score (\\d+)/1000", "$1"));
	}

	@Test
	public void finishScoresTheDrawingAndStoresIt() throws Exception {
		DrawActivity draw = DrawActivityTest.startRun(host, 0);
		draw.findViewById(R.id.toggleBtn).performClick();
		View canvas = draw.findViewById(R.id.canvas_view);
		// A canvas of another size makes the scaling in drawPicture matter, while the comparison
		// image keeps the picture's width of 200.
		assertNotEquals(200, canvas.getWidth()); // the drawing has another size than the picture
		drawPicture(draw, true);
		ResultActivity result = finish(host, draw);
		long score = score();
		assertTrue(score > 700);
		assertEquals("Score " + score, ((TextView) result.findViewById(R.id.resultTxt)).getText().toString());
		Bitmap comparison = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.resultView)).getDrawable()).getBitmap();
		assertEquals(200, comparison.getWidth());
		TestCase t = Utility.testMatrix[0][0];
		assertEquals(2, t.drawTime);
		assertEquals(score, t.score);
		assertEquals(canvas.getWidth(), t.drawnBitmap.getWidth());
	}

	@Test
	public void aBlankDrawingGetsNoScore() throws Exception {
		DrawActivity draw = DrawActivityTest.startRun(host, 0);
		draw.findViewById(R.id.toggleBtn).performClick();
		ResultActivity result = finish(host, draw);
		// With no strokes the dialog and result text are empty, and nothing is stored for the
		// picture.
		assertEquals("", dialogMessage());
		assertEquals("", ((TextView) result.findViewById(R.id.resultTxt)).getText().toString());
		assertEquals(0, Utility.testMatrix[0][0].drawTime);
		assertNull(Utility.testMatrix[0][0].drawnBitmap);
	}

	@Test
	public void aTouchEndsOnlyTheResultDialogItFallsOn() throws Exception {
		DrawActivity draw = DrawActivityTest.startRun(host, 0);
		draw.findViewById(R.id.toggleBtn).performClick();
		ResultActivity result = finish(host, draw);
		// The touch on the first result screen must close only that dialog; the next result's
		// dialog is still showing after a later idle.
		result.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		result.findViewById(R.id.nextBtn).performClick();
		draw = host.startNext(DrawActivity.class);
		draw.findViewById(R.id.toggleBtn).performClick();
		finish(host, draw);
		Thread.sleep(300);
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A run of the Art category: the first picture traced, the second scribbled off its shape, then exit. */
	static long[] drawTwoPictures(Host host) throws Exception {
		long[] scores = new long[2];
		// Category 3 is Art. The first picture is traced and followed by Next; the second is drawn
		// off its shape and followed by Exit, and the last finishTop returns to the list.
		DrawActivity draw = DrawActivityTest.startRun(host, 3);
		for (int picture = 0; picture < 2; picture++) {
			draw.findViewById(R.id.toggleBtn).performClick();
			drawPicture(draw, picture == 0);
			ResultActivity result = finish(host, draw);
			scores[picture] = score();
			result.findViewById(picture == 0 ? R.id.nextBtn : R.id.exitBtn).performClick();
			if (picture == 0)
				draw = host.startNext(DrawActivity.class);
		}
		host.finishTop();
		return scores;
	}

	@Test
	public void aRunOfTwoPicturesEndsWithItsTotalsOnTheList() throws Exception {
		long[] scores = drawTwoPictures(host);
		// The traced picture must score higher, the list must show both scores added out of 10000
		// and 2 s plus 2 s, and it must offer the upload.
		assertTrue(scores[0] > scores[1]);
		Activity list = host.top();
		assertEquals("Score " + (scores[0] + scores[1]) + "/10000", ((TextView) list.findViewById(R.id.score)).getText().toString());
		assertEquals("Time 4s", ((TextView) list.findViewById(R.id.time)).getText().toString());
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		assertEquals("Would you like to upload your drawings to the SpeedDraw blog?", shadowOf(question).getMessage().toString());
	}
}
