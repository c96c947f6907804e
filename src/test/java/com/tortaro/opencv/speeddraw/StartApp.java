/*
 * Starts the app under Robolectric by asking the package manager which activity handles the
 * launcher intent, launches it through Host, and draws its window into target/screenshot.png.
 */
package com.tortaro.opencv.speeddraw;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * Starts the app: the launcher activity that the manifest names, hosted by Robolectric, and
 * saves a screenshot of its screen to target/screenshot.png. Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Limiting the intent to this package keeps activities of other packages out of the query.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String name = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo.name;
		Activity activity = new Host().launch(Class.forName(name).asSubclass(Activity.class));
		screenshot(activity, "target/screenshot.png");
	}

	/**
	 * The decor view is drawn into a bitmap of its own size after Host has laid it out; a zero
	 * width or height makes createBitmap throw.
	 */
	static void screenshot(Activity activity, String file) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
