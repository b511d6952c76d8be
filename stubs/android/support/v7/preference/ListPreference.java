/*
 * Stand-in for the Android support library's ListPreference: a preference whose value is one of
 * its entry values, picked in a single-choice framework AlertDialog.
 */
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ListPreference extends Preference {

	private final CharSequence[] entries;
	private final CharSequence[] entryValues;

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.entries, android.R.attr.entryValues });
		entries = a.getTextArray(0);
		entryValues = a.getTextArray(1);
		a.recycle();
	}

	private int indexOf(String value) {
		for (int i = 0; i < entryValues.length; i++) {
			if (entryValues[i].toString().equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/** The entry label of the current value (stored or default), null when it has none. */
	public CharSequence getEntry() {
		int index = indexOf(getPersistedString());
		return index < 0 ? null : entries[index];
	}

	@Override
	protected void onClick() {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setSingleChoiceItems(entries, indexOf(getPersistedString()),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The choice is persisted without calling change listeners or
								// refreshing the row, unlike the support ListPreference.
								persistString(entryValues[which].toString());
								dialog.dismiss();
							}
						})
				.show();
	}
}
