/*
 * Robolectric tests of the category list screen: the six rows, each with its name and a loaded
 * image, the zeroed totals, and the help, blog and settings buttons, each followed through the
 * Host stack.
 */
package com.tortaro.opencv.speeddraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.EditTextPreference;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryListActivityTest {
	private final Host host = new Host();
	/**
	 * Host launches the list as the bottom activity, so every test starts from it.
	 */
	private final CategoryListActivity list = host.launch(CategoryListActivity.class);

	private String text(int id) {
		return ((TextView) host.top().findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsTheSixCategoriesTotalsAndButtons() {
		ListView rows = list.findViewById(R.id.categoryListView);
		assertEquals(6, rows.getChildCount());
		String[] names = { "Shapes", "Fruit", "Landmarks", "Art", "People", "Transport" };
		for (int i = 0; i < 6; i++) {
			assertEquals(names[i], ((TextView) rows.getChildAt(i).findViewById(R.id.text1)).getText().toString());
			assertNotNull(((BitmapDrawable) ((ImageView) rows.getChildAt(i).findViewById(R.id.image1)).getDrawable()).getBitmap());
		}
		assertEquals("Categories", text(R.id.categoryTitle));
		// With no run finished yet, the score shows as four zero digits and the time as 0s.
		assertEquals("Score 0000", text(R.id.score));
		assertEquals("Time 0s", text(R.id.time));
	}

	@Test
	public void helpButtonOpensHelp() {
		list.findViewById(R.id.helpBtn).performClick();
		HelpActivity help = host.startNext(HelpActivity.class);
		assertNotNull(help.findViewById(R.id.pictureView));
	}

	@Test
	public void blogButtonOpensTheBlogUrl() {
		list.findViewById(R.id.blogBtn).performClick();
		// Host.startNext is not used here because the intent's target is not an activity of this
		// app, so the intent is read straight from the shadow.
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(list.getString(R.string.blogurl), view.getDataString());
	}

	@Test
	public void usernameShowsInItsPreferenceTitle() {
		list.findViewById(R.id.settingsBtn).performClick();
		Preferences prefs = host.startNext(Preferences.class);
		EditTextPreference user = (EditTextPreference) prefs.findPreference("Username");
		assertEquals("Username", user.getTitle().toString());
		user.setText("Ann");
		assertEquals("Username :Ann", user.getTitle().toString());
		// Closing and reopening the settings screen checks that the name is kept in preferences
		// and not only in the open screen's state.
		prefs.finish();
		host.finishTop();
		list.findViewById(R.id.settingsBtn).performClick();
		assertEquals("Username :Ann", host.startNext(Preferences.class).findPreference("Username").getTitle().toString());
	}
}
