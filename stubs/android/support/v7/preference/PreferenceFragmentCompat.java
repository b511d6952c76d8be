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

	/** The message that binds the screen to the list view. */
	public static final int MSG_BIND_PREFERENCES = 1;

	/** The preference manager, made in onCreate before onCreatePreferences() runs. */
	public PreferenceManager mPreferenceManager;
	/** The context preferences are inflated with. */
	public Context mStyledContext;
	/** Whether a screen has been set. */
	public boolean mHavePrefs;
	/** Whether the list view has been created (a new screen is then bound through mHandler). */
	public boolean mInitDone;
	/** Binds the screen to the list view on MSG_BIND_PREFERENCES. */
	public final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_BIND_PREFERENCES) {
				bindScreen();
			}
		}
	};
	private ListView list;

	/** Sets up the preferences; called from onCreate. */
	public abstract void onCreatePreferences();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStyledContext = getActivity();
		mPreferenceManager = new PreferenceManager();
		// Called with no arguments, unlike the support fragment's onCreatePreferences(Bundle,
		// String).
		onCreatePreferences();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		list = new ListView(mStyledContext);
		list.setId(android.R.id.list);
		return list;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mHavePrefs) {
			bindScreen();
		}
		mInitDone = true;
	}

	@Override
	public void onDestroyView() {
		mHandler.removeMessages(MSG_BIND_PREFERENCES);
		if (mPreferenceManager.mPreferenceScreen != null) {
			mPreferenceManager.mPreferenceScreen.onDetached();
		}
		list = null;
		mInitDone = false;
		super.onDestroyView();
	}

	/** Finds the preference with this key, null when there is none. */
	public Preference findPreference(String key) {
		return mPreferenceManager == null || mPreferenceManager.mPreferenceScreen == null ? null
				: mPreferenceManager.mPreferenceScreen.findPreference(key);
	}

	private void bindScreen() {
		if (list != null && mPreferenceManager.mPreferenceScreen != null) {
			mPreferenceManager.mPreferenceScreen.bind(list);
		}
	}
}
