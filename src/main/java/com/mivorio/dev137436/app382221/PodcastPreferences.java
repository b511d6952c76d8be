/*
 * Shows the podcast settings screen by placing PodcastPreferencesFragment in the layout's content
 * container, with the toolbar as the action bar and an up arrow that closes the activity.
 * getPlayMode lets other code read the chosen play mode from the default shared preferences.
 */
package com.mivorio.dev137436.app382221;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
				.commit();
		// If the layout has no toolbar, any action bar the theme provides is set up instead.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// ActionBar setup calls are kept in this exact order.
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.isShowing();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// AdManager is notified each time the activity stops.
		AdManager.onActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes this activity instead of navigating to a parent.
				finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public static PlayerType getPlayMode(Context context) {
		PlayerType ret = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// STREAM is used when nothing is stored; a stored value must be an exact PlayerType
			// name, or valueOf throws.
			String playMode = prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name());
			ret = PlayerType.valueOf(playMode);
		}
		return ret;
	}

}
