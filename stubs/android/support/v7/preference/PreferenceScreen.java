/*
 * Stand-in for the Android support library's PreferenceScreen: the inflated preferences, listed
 * through a framework ListView (it is the list's adapter); a tap on a row goes to its preference.
 */
package android.support.v7.preference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen extends BaseAdapter implements AdapterView.OnItemClickListener {

	private final List<Preference> preferences = new ArrayList<>();
	private ListView list;

	void add(Preference preference) {
		preference.screen = this;
		preferences.add(preference);
		notifyDataSetChanged();
	}

	/** Finds the preference with this key, null when there is none. */
	public Preference findPreference(String key) {
		for (Preference preference : preferences) {
			if (preference.key != null && preference.key.equals(key)) {
				return preference;
			}
		}
		return null;
	}

	void bind(ListView list) {
		onDetached();
		this.list = list;
		list.setAdapter(this);
		list.setOnItemClickListener(this);
	}

	/** Unbinds the screen from its list. */
	public void onDetached() {
		if (list != null) {
			list.setAdapter(null);
			list.setOnItemClickListener(null);
			list = null;
		}
	}

	@Override
	public int getCount() {
		return preferences.size();
	}

	@Override
	public Preference getItem(int position) {
		return preferences.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItem(position).getView(convertView, parent);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		getItem(position).onClick();
	}
}
