/*
 * Stand-in for the Android support library's ActionBar: wraps the framework's
 * android.app.ActionBar and hands each call on to it.
 */
package android.support.v7.app;

public class ActionBar {

	final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	/** Shows the action bar. */
	public void show() {
		bar.show();
	}

	/** Whether the action bar is showing. */
	public boolean isShowing() {
		return bar.isShowing();
	}

	/** Shows or hides the custom view. */
	public void setDisplayShowCustomEnabled(boolean enabled) {
		bar.setDisplayShowCustomEnabled(enabled);
	}

	/** Shows the home button as an Up arrow, clicked as android.R.id.home. */
	public void setDisplayHomeAsUpEnabled(boolean enabled) {
		bar.setDisplayHomeAsUpEnabled(enabled);
	}

	/** Shows or hides the title. */
	public void setDisplayShowTitleEnabled(boolean enabled) {
		bar.setDisplayShowTitleEnabled(enabled);
	}

	/** Sets the title from a string resource. */
	public void setTitle(int resId) {
		bar.setTitle(resId);
	}
}
