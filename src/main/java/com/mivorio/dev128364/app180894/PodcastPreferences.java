/*
 * Hosts the podcast settings screen. The activity inflates its layout, places
 * PodcastPreferencesFragment in the content container, and sets up the toolbar with a titled Up
 * button. The static getDefaultPlayMode reads the play mode chosen on that screen from the default
 * shared preferences.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity  {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlayerType name.
     */
    public static PlayerType getDefaultPlayMode(Context context) {

        PlayerType playerType = PlayerType.STREAM;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPref != null) {
            playerType = PlayerType.valueOf(sharedPref.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name()));
        }

        return playerType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace keeps a single preferences fragment in the container, including when the
        // activity is recreated.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up simply finishes this activity and returns to whatever started it, without
                // building a parent stack.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        AdLoader.onActivityStop(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
     }
}
