package com.mivorio.dev137436.app382221;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens: lays out the content through the setContentView() hook, makes the
 * layout's toolbar the action bar (with an Up arrow on detail screens), leads Up to the parent
 * screen and reports page views to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Finds out once per key whether an activity's parent screen is declared in this app, so Up
	 * can lead to it.
	 */
	public static class ParentChecker {
		/**
		 * Keyed by the caller's key, not by activity. The first activity checked under a key
		 * decides the answer for every later call with that key.
		 */
		private final Map<String, Boolean> results = new HashMap<String, Boolean>();

		public boolean check(Activity activity, String key) {
			Boolean reachable = results.get(key);
			if (reachable == null) {
				// Only a MivorioActivity can name a parent, so any other activity is cached as
				// unreachable.
				reachable = (activity instanceof MivorioActivity)
						&& (((MivorioActivity) activity).getParentComponent() != null);
				results.put(key, reachable);
			}
			return reachable;
		}
	}

	protected boolean getHandleCustomWindowColor() {
		return true;
	}

	/**
	 * Class names (relative to the package) of the screens Up may lead to; the first one declared
	 * in the manifest is the parent.
	 */
	public String[] getParentClassNamesArray() {
		// The default empty array means no parent, so Up only finishes the screen.
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/**
	 * Lays out the screen; called from onCreate before the toolbar is looked up.
	 */
	protected void setContentView() {
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle() != null ? getTitle().toString() : "";
	}

	/**
	 * Called once the toolbar colours are known; -1 stands for no swatch colour.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the toolbar lookup below, since findViewById needs the layout in place.
		setContentView();
		if (getHandleCustomWindowColor()) {
			int toolbarTheme = ThemeHelper.resolveAttribute(this, R.attr.toolbar_theme);
			// The status bar is recoloured only when a non-zero toolbar theme is resolved.
			if (toolbarTheme != 0) {
				getWindow().setStatusBarColor(ThemeHelper.getThemeColor(this, toolbarTheme));
			}
		}
		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				// The Up arrow appears only on detail screens that have an action bar.
				if (actionBar != null && isDetailActivity()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
		// Always called with -1 for both colours, because no swatch is computed here. Subclasses
		// get the call after the toolbar is set up.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// A Flurry session starts on every onStart, and the page view is reported each time the
		// screen becomes visible.
		com.flurry.android.FlurryAgent.onStartSession(this, new AnalyticsHelper.SessionListener());
		AnalyticsHelper.trackPageView(getActivityTypeForAnalytics());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ads are told of the stop after the platform's own onStop.
		AdManager.onActivityStop(this);
	}

	public void setToolbarTitle(int resId) {
		// Sets both the activity title and the action bar title, so analytics titles and the
		// toolbar agree.
		setTitle(resId);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		}
	}

	/**
	 * Subclasses inflate their own items first; show decides whether the menu is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The platform's result is ignored, so show alone decides.
		super.onCreateOptionsMenu(menu);
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Without a reachable, declared parent, Up only finishes this screen.
			ComponentName parent = isParentReachable() ? getParentComponent() : null;
			if (parent != null) {
				Intent intent = new Intent().setComponent(parent);
				// CLEAR_TOP with SINGLE_TOP brings back an existing parent in the task and closes
				// what is above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
			// Runs in both cases, so this screen always closes on Up.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	ComponentName getParentComponent() {
		String[] classes = getParentClassNamesArray();
		if (classes != null) {
			for (String className : classes) {
				// Names are relative to the package: "ui.Main" becomes the package name followed
				// by ".ui.Main".
				ComponentName name = new ComponentName(this, getPackageName() + "." + className);
				try {
					// Throws NameNotFoundException when the activity is not in the manifest. Array
					// order decides which declared name wins.
					getPackageManager().getActivityInfo(name, 0);
					return name;
				} catch (PackageManager.NameNotFoundException e) {
					// not declared: try the next one
				}
			}
		}
		return null;
	}
}
