/*
 * Stand-in for the Android support library's PreferenceFragmentCompat: a framework Fragment that
 * shows its manager's preference screen in a ListView.
 */
package android.support.v7.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment {

	/** The preference manager, made in onCreate before a() runs. */
	public PreferenceManager a_4;
	/** The context preferences are inflated with. */
	public Context d_3;
	/** Whether a screen has been set. */
	public boolean b;
	/** Whether the list view has been created (a new screen is then bound through e). */
	public boolean c_3;
	/** Message 1 binds the screen to the list view. */
	public final Handler e = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				bindScreen();
			}
		}
	};
	private ListView list;

	/** Sets up the preferences; called from onCreate. */
	public abstract void a();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		d_3 = getActivity();
		a_4 = new PreferenceManager();
		a();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(d_3);
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (b) {
			bindScreen();
		}
		c_3 = true;
	}

	@Override
	public void onDestroyView() {
		e.removeMessages(1);
		if (a_4.c != null) {
			a_4.c.l();
		}
		list = null;
		c_3 = false;
		super.onDestroyView();
	}

	/** Finds the preference with this key, null when there is none. */
	public Preference a(String key) {
		return a_4 == null || a_4.c == null ? null : a_4.c.b(key);
	}

	private void bindScreen() {
		if (list != null && a_4.c != null) {
			a_4.c.bind(list);
		}
	}
}
