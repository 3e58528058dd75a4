/*
 * Shows the settings screen by loading R.xml.preferences into the PreferenceActivity once the base
 * class has been created.
 */
package com.obvalix.LCLTravel;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen opened from the options menu. Its switch viewPointVibration_key is read by
 * gimAssist.vibrate.
 */
public class AppPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
