package com.callavia.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.callavia.R;

/** MyPreferenceActivity
 *  The settings screen: its check boxes write the keys that Prefs reads.
 */
public class MyPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
