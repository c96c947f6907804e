package com.tortaro.opencv.speeddraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayDeque;

/**
 * Does the system's part for the app under Robolectric: starts the activity that the top one
 * asked for, and hands a finished activity's result back to the one below it.
 */
public class Host {
	private final ArrayDeque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/**
	 * Kept in step with the stack. Launched activities get -1, which means no result is handed
	 * back to the one below.
	 */
	private final ArrayDeque<Integer> requestCodes = new ArrayDeque<>();

	public <T extends Activity> T launch(Class<T> type) {
		requestCodes.push(-1);
		return push(Robolectric.buildActivity(type));
	}

	/** Starts the activity that the top one asked for last, which must be of the given type. */
	public <T extends Activity> T startNext(Class<T> type) {
		// Takes the intent off Robolectric's queue, so each started activity is hosted once. The
		// call returns null if the top started nothing.
		IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
		Intent intent = started.intent;
		requestCodes.push(started.requestCode);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The caller is paused and stopped before the new activity is set up, in the order Android
		// uses.
		stack.peek().pause().stop();
		return push(Robolectric.buildActivity(type, intent));
	}

	/** Closes the top activity, which must have finished, and delivers its result below if asked. */
	public Activity finishTop() {
		ActivityController<? extends Activity> done = stack.pop();
		assertTrue(done.get().isFinishing());
		done.pause().stop().destroy();
		// The result is delivered after restart and before resume, as Android calls
		// onActivityResult before onResume.
		stack.peek().restart();
		if (requestCodes.pop() >= 0)
			shadowOf(top()).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(),
					shadowOf(done.get()).getResultIntent());
		stack.peek().resume();
		// Runs the tasks that the lifecycle calls posted to the main looper.
		idle();
		return top();
	}

	/** The user leaves the app and comes back to the top activity. */
	public void leaveAndReturn() {
		stack.peek().pause().stop().restart().resume();
		idle();
	}

	public Activity top() {
		return stack.peek().get();
	}

	private <T extends Activity> T push(ActivityController<T> controller) {
		stack.push(controller);
		// setup runs create, start, resume and makes the activity visible.
		controller.setup();
		idle();
		return controller.get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
