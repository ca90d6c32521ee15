package com.mivorio.dev128364.app180894;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a_4 == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a_4.a(d_3, b());
        PreferenceManager preferenceManager = this.a_4;
        boolean flag = false;
        if (preferenceScreen != preferenceManager.c_3) {
            if (preferenceManager.c_3 != null) {
                preferenceManager.c_3.l();
            }
            preferenceManager.c_3 = preferenceScreen;
            flag = true;
        }
        if (flag && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // This key must match getDefaultPlayMode; the cast fails if the preference is not a
        // ListPreference.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on each resume, because changes made while paused reach no listener here.
        playModePreference.a((CharSequence)playModePreference.f().toString());

        // Registered only between onResume and onPause, so no changes are handled while the screen
        // is not in the foreground.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {
            sharedPref.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPref != null) {
            sharedPref.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            SharedPreferences sharedPreferences, String key) {

        Preference p = a(key);

        // Changes to preferences that are not lists, or to keys not on this screen, are ignored.
        if (p instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) p;
            p.a(listPreference.f());
        }

    }
}
