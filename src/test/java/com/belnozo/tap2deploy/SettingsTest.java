/*
 * Opens SettingsActivity and checks that its preference fragment holds each of six keys and that
 * list summaries follow the chosen value. Picking a wait length also writes derived timeout and
 * retrials strings into Settings.
 */
package com.belnozo.tap2deploy;

import static com.belnozo.tap2deploy.TestPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import com.belnozo.tap2deploy.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsScreenFollowsListValuesAndWaitLength() {
        // Opened from the main screen's menu, as the user does.
        Robolectric.buildActivity(Tap2Deploy.class).setup();
        // idle() lets the transaction that places the preference fragment in android.R.id.content
        // commit before it is looked up.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        PreferenceFragment screen = (PreferenceFragment)
                activity.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[] { "deploy_master", "connection_tech", "wait_length",
                "tag_writer_confirm", "include_binaries", "tag_password" }) {
            assertNotNull(key, screen.findPreference(key));
        }

        ListPreference tech = (ListPreference) screen.findPreference("connection_tech");
        assertEquals("Wi-Fi", tech.getSummary());
        // Setting the value in code, without a click, must still refresh the summary to the
        // entry's label.
        tech.setValue("bt");
        assertEquals("Bluetooth", tech.getSummary());

        // Each wait length maps to a timeout in milliseconds and a retry count, stored as strings:
        // "long" gives 900000 (15 min) and 25, "short" gives 30000 and 5.
        ListPreference wait = (ListPreference) screen.findPreference("wait_length");
        assertEquals("Standard (5 min)", wait.getSummary());
        wait.setValue("long");
        assertEquals("Long (15 min)", wait.getSummary());
        assertEquals("900000", Settings.getString("timeout", null));
        assertEquals("25", Settings.getString("retrials", null));
        wait.setValue("short");
        assertEquals("30000", Settings.getString("timeout", null));
        assertEquals("5", Settings.getString("retrials", null));
    }
}
