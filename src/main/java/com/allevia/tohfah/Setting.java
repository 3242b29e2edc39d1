package com.allevia.tohfah;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Switches the default-prefs keys autostart, loop and Shuffle that the main screen, the player and
 * the playback service read.
 */
public class Setting extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
