/*
 * Settings screen that inflates the podcast preferences into the fragment's preference manager and
 * keeps list preference summaries showing their chosen labels. onCreatePreferences builds the
 * screen and caches the DEFAULT_PLAY_MODE list, and onResume reads that cached field, so it relies
 * on onCreatePreferences having run first. The fragment listens to the default shared preferences
 * only between onResume and onPause, and each change to a list preference rewrites that
 * preference's summary.
 */
package com.mivorio.dev137436.app382221;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences() {
        PreferenceManager manager = this.mPreferenceManager;
        // A null manager means the base onCreate has not run yet, so there is nothing to inflate
        // into.
        if (manager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        boolean changed;
        PreferenceScreen screen = manager.inflateFromResource(this.mStyledContext, R.xml.podcast_preferences,
                this.mPreferenceManager.mPreferenceScreen);
        manager = this.mPreferenceManager;
        // A different screen object replaces the current one after the old one is detached; the
        // same object leaves changed false and skips the rebind.
        if (screen != manager.mPreferenceScreen) {
            if (manager.mPreferenceScreen != null) {
                manager.mPreferenceScreen.onDetached();
            }

            manager.mPreferenceScreen = screen;
            changed = true;
        } else {
            changed = false;
        }

        if (changed && screen != null) {
            this.mHavePrefs = true;
            // Posting the bind message only when none is queued keeps repeated calls from stacking
            // duplicate rebind requests.
            if (mInitDone && !mHandler.hasMessages(MSG_BIND_PREFERENCES)) {
                mHandler.obtainMessage(MSG_BIND_PREFERENCES).sendToTarget();
            }
        }

        // Null if the inflated XML has no preference with this key.
        playModePreference =
                (ListPreference) this.mPreferenceManager.mPreferenceScreen.findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume because changes made while paused reached no listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        // Only list preferences get a summary update; other keys, and keys not on this screen
        // (null fails instanceof), are ignored.
        if (pref instanceof ListPreference) {
            final ListPreference listPreference = (ListPreference) pref;
            listPreference.setSummary(listPreference.getEntry());
        }
    }

}
