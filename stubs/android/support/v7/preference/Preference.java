/*
 * Stand-in for the Android support library's Preference: a keyed setting read from preference
 * XML, shown as one row (title + summary) of its screen's list and persisted to the default
 * shared preferences of the framework (android.preference.PreferenceManager).
 */
package android.support.v7.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Preference {

	// Sorted by attribute id, as obtainStyledAttributes needs.
	private static final int[] ATTRS = { android.R.attr.title, android.R.attr.key,
			android.R.attr.summary, android.R.attr.defaultValue };

	protected final Context context;
	final String key;
	protected final CharSequence title;
	private final String defaultValue;
	private CharSequence summary;
	PreferenceScreen screen;

	public Preference(Context context, AttributeSet attrs) {
		this.context = context;
		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		title = a.getText(0);
		key = a.getString(1);
		summary = a.getText(2);
		defaultValue = a.getString(3);
		a.recycle();
	}

	/** Sets the summary shown under the title. */
	public void setSummary(CharSequence summary) {
		this.summary = summary;
		if (screen != null) {
			screen.notifyDataSetChanged();
		}
	}

	/** Called when the user taps the row. */
	protected void onClick() {
	}

	/** The stored value, or the default when none is stored. */
	protected String getPersistedString() {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	protected void persistString(String value) {
		// Writes even when the value is unchanged, unlike the support Preference, which skips a
		// value equal to the stored one.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	View getView(View row, ViewGroup parent) {
		if (row == null) {
			row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(title);
		((TextView) row.findViewById(android.R.id.text2)).setText(summary);
		return row;
	}
}
