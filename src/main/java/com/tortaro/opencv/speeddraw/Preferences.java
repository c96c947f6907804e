/*
 * Shows the preference screen from the preferences XML and puts the stored Username into that
 * preference's title. The title is refreshed whenever Username changes while the screen exists,
 * and the listener is registered in onCreate and removed in onDestroy.
 */
package com.tortaro.opencv.speeddraw;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // An empty or absent Username leaves the title from the XML resource unchanged.
            if (!"".equals(prefs.getString("Username", ""))) {
                    updateTitles(prefs);
            }

            // Unregistered again in onDestroy.
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		
		// Only a change to Username rewrites the title; other keys are ignored.
		if (key.equals("Username")) {
					updateTitles(prefs);
		}
		
	}
	
	private void updateTitles(SharedPreferences prefs)
	{
		Preference prefKey = findPreference("Username");
        // For example, a stored value "abc" gives the title "Username :abc".
        prefKey.setTitle("Username :" + prefs.getString("Username", ""));
	}
}
