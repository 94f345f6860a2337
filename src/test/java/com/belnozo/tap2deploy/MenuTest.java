/*
 * Drives the main Tap2Deploy screen under Robolectric through its options menu and its plug-in
 * launch intent, checking which card fragment is in front through TestPhone.card. The menu test
 * runs its clicks in order on one activity: write-tag flips the card, settings starts
 * SettingsActivity, and about adds a dialog fragment whose message carries a version.
 */
package com.belnozo.tap2deploy;

import static com.belnozo.tap2deploy.TestPhone.card;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void menuItemsFlipToTagCardOpenSettingsAndShowAbout() {
        // setup() takes the activity through create, start and resume, so the default
        // TapOnlyFragment card is already attached when it is checked.
        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class).setup().get();
        assertTrue(card(activity) instanceof TapOnlyFragment);

        assertTrue(shadowOf(activity).clickMenuItem(R.id.item_write_tag));
        assertTrue(card(activity) instanceof TagFragment);

        shadowOf(activity).clickMenuItem(R.id.item_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.item_about);
        // The about dialog is added through a fragment transaction, so the main looper must run
        // before the "AboutDialog" tag can be found.
        idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("AboutDialog") instanceof AboutDialog);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The expected message is the app_name string followed by a space and "1.0".
        assertEquals(activity.getString(R.string.app_name) + " 1.0",
                shadowOf(about).getMessage().toString());
    }

    @Test
    public void pluginStartFlipsToTagCard() {
        // The plug-in action alone, with no menu click, must put the tag card in front at
        // start-up; setClassName makes the intent target the activity explicitly.
        Intent plugin = new Intent(Tap2Deploy.TAP_2_DEPLOY_PLUGIN_ACTION)
                .setClassName(RuntimeEnvironment.getApplication(), Tap2Deploy.class.getName());
        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class, plugin).setup().get();
        assertTrue(card(activity) instanceof TagFragment);
    }
}
