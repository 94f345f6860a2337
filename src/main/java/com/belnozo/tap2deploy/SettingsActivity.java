/*
 * Hosts SettingsFragment as the whole content of the screen. It is opened from the menus of
 * Tap2Deploy and TagWriterAdvanced and does not go through Manager; it only points Settings at the
 * app's preferences, as the receivers do.
 */
package com.belnozo.tap2deploy;

import android.app.Activity;
import android.os.Bundle;

import com.belnozo.tap2deploy.settings.Settings;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.setContext(getApplicationContext());

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }
}
