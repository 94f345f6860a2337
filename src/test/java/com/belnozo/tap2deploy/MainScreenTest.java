/*
 * Robolectric tests of the launcher activity Tap2Deploy. One stores the master preference before
 * the activity is built and checks that the checkbox and its label show it. The other sends the
 * local deploy_finish broadcast with status 1 and then 0, expecting the indicator to turn green
 * with the scan_new sound and then red. The helper deployFinished drains the main looper, sends
 * the broadcast and runs tasks until the indicator has a drawable.
 */
package com.belnozo.tap2deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnozo.tap2deploy.util.Sound;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsTapCardWithMasterSetting() {
        // commit() writes at once, so the value is in place when the activity reads it during
        // setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("deploy_master", true).commit();

        // setup() drives the activity through creation, start and resume, so its views are ready
        // to inspect.
        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class).setup().get();

        CheckBox master = (CheckBox) activity.findViewById(R.id.chkMaster);
        assertTrue(master.isChecked());
        assertEquals(activity.getString(R.string.master_summ_on),
                ((TextView) activity.findViewById(R.id.lblMaster)).getText().toString());
    }

    @Test
    public void deployFinishTurnsIndicatorGreenOrRed() {
        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class).setup().get();
        ImageView led = (ImageView) activity.findViewById(R.id.deploy_background);

        assertEquals(R.drawable.background_green, deployFinished(activity, led, 1));
        // Sound keeps its SoundPool in a private static field, read here by reflection to ask the
        // shadow whether scan_new was played.
        SoundPool pool = ReflectionHelpers.getStaticField(Sound.class, "mPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.scan_new));
        assertEquals(R.drawable.background_red, deployFinished(activity, led, 0));
    }

    /** The color shown after the broadcast; it lasts only until its single pulse ends. */
    private static int deployFinished(Tap2Deploy activity, ImageView led, int status) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Running the tasks queued by activity setup first keeps them from counting toward the
        // loop below.
        looper.idle();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.belnozo.tap2deploy.deploy_finish")
                        .putExtra("com.belnozo.tap2deploy.deploy_status", status));
        // At most five tasks run, and the loop stops as soon as the indicator has a drawable,
        // which is checked before its pulse ends.
        for (int i = 0; i < 5 && led.getDrawable() == null; i++) {
            looper.runOneTask();
        }
        // The shadow gives the resource id the drawable was created from, which is compared with
        // the green or red background.
        return shadowOf(led.getDrawable()).getCreatedFromResId();
    }
}
