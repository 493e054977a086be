/*
 * Settings screen built from R.xml.podcast_prefs that shows the chosen entry of each list
 * preference as its summary. It listens to the default shared preferences between onResume and
 * onPause, and the static getPlayMode lets other code read the chosen play mode.
 */
package com.mivorio.dev274283.app265001;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;

/**
 * Activity that presents the podcast settings and shows the selected entry of
 * each list preference as its summary.
 */
public class PodcastPreferences extends SherlockPreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {
	private ListPreference playModePreference;

	/**
	 * Returns STREAM when the key is absent. valueOf needs the stored value to be a PlayMode
	 * constant name, so the list's entry values must match those names.
	 */
	public static PlayMode getPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			playMode = PlayMode.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return playMode;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Load the legacy preferences
		addPreferencesFromResource(R.xml.podcast_prefs);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setDisplayHomeAsUp(actionBar, true);
			ActionBarHelper.setTitle(actionBar, getString(R.string.app_name));
			actionBar.setHomeButtonEnabled(false);
		}

		playModePreference = (ListPreference) getPreferenceScreen()
				.findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener fires only on changes, so the play-mode summary is filled here on each
		// resume; no other preference gets an initial summary.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here and unregistered in onPause, so no callbacks arrive while the screen is
		// paused.
		if (prefs != null)
			prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preference pref = findPreference(key);
		// Any ListPreference key gets its summary updated, and other preference types are ignored.
		if (pref instanceof ListPreference) {
		    ListPreference listPref = (ListPreference) pref;
		    pref.setSummary(listPref.getEntry());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// ActivityHooks is notified on every stop, after the superclass has handled it.
		ActivityHooks.onActivityStop();
	}
}
