/*
 * Stand-in for the Android support library's AppCompatActivity: hands on to the framework
 * Activity (fragment manager, action bar set from a Toolbar, options menu).
 */
package android.support.v7.app;

import android.app.Activity;
import android.app.FragmentManager;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

	private ActionBar supportActionBar;

	public FragmentManager getSupportFragmentManager() {
		return getFragmentManager();
	}

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
		supportActionBar = null;
	}

	/** The toolbar's action bar, or null when no toolbar was set. */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		if (bar == null) {
			return null;
		}
		if (supportActionBar == null || supportActionBar.bar != bar) {
			supportActionBar = new ActionBar(bar);
		}
		return supportActionBar;
	}

	public void supportInvalidateOptionsMenu() {
		invalidateOptionsMenu();
	}
}
