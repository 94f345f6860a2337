/*
 * Checks which card fragment each launcher activity puts in front, and how ConnectionFragment's
 * views follow the deploy_master setting and the Connection status calls. As these tests use them,
 * ConnectionFragment.attachFragment returns false when it has to add the fragment and true once
 * the fragment is already present, and detachFragment returns true when it removed it. Calls are
 * therefore paired with idle() so each fragment transaction commits before the next check.
 */
package com.belnozo.tap2deploy;

import static com.belnozo.tap2deploy.TestPhone.card;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void tapOnlyShowsMasterSwitchUnlessAskedNotTo() {
        // The show_master extra set to false swaps in TapNoMasterFragment, which has no master
        // checkbox but still has the deploy indicator.
        Intent noMaster = new Intent().setClassName(RuntimeEnvironment.getApplication(), TapOnly.class.getName())
                .putExtra("show_master", false);
        TapOnly activity = Robolectric.buildActivity(TapOnly.class, noMaster).setup().get();
        assertTrue(card(activity) instanceof TapNoMasterFragment);
        assertNull(activity.findViewById(R.id.chkMaster));
        assertNotNull(activity.findViewById(R.id.deploy_background));

        // Without the extra, the default card keeps the master switch visible.
        activity = Robolectric.buildActivity(TapOnly.class).setup().get();
        assertTrue(card(activity) instanceof TapOnlyFragment);
        assertTrue(activity.findViewById(R.id.chkMaster).isShown());
    }

    @Test
    public void tag2DeployShowsPairingScreenInFront() {
        Tag2Deploy activity = Robolectric.buildActivity(Tag2Deploy.class).setup().get();
        // Tag2Deploy opens on the pairing card, and its write-tag menu item still flips to the tag
        // card.
        assertTrue(card(activity) instanceof TagConnectFragment);
        assertNotNull(activity.findViewById(R.id.img_pair));
        shadowOf(activity).clickMenuItem(R.id.item_write_tag);
        assertTrue(card(activity) instanceof TagFragment);
    }

    @Test
    public void connectionFragmentMasterSwitchFollowsSetting() {
        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class).setup().get();
        // The setting is written before the fragment is attached, so the checkbox must start
        // checked.
        Settings.putBoolean("deploy_master", true);
        // The first call adds the fragment and returns false; once the looper has committed it, a
        // second call returns true.
        assertFalse(ConnectionFragment.attachFragment(activity.getFragmentManager(), R.id.main_content));
        idle();
        assertTrue(ConnectionFragment.attachFragment(activity.getFragmentManager(), R.id.main_content));

        View v = activity.getFragmentManager().findFragmentByTag(ConnectionFragment.FRAG_NAME).getView();
        CheckBox master = (CheckBox) v.findViewById(R.id.chkMaster);
        TextView label = (TextView) v.findViewById(R.id.lblMaster);
        assertTrue(master.isChecked());
        assertEquals(activity.getString(R.string.master_summ_on), label.getText().toString());
        assertNotNull(v.findViewById(R.id.pair_background));

        // Clicking stores false in deploy_master and switches the label to master_summ_off.
        // Passing true as the default to getBoolean shows that the stored value is what was read
        // back.
        master.performClick();
        assertFalse(Settings.getBoolean("deploy_master", true));
        assertEquals(activity.getString(R.string.master_summ_off), label.getText().toString());
        // Writing the setting back re-checks the box, so the box follows later writes to the
        // setting, not only its own clicks.
        Settings.putBoolean("deploy_master", true);
        assertTrue(master.isChecked());

        // After detaching and committing, attaching has to add the fragment again, so it returns
        // false, and the re-added view is shown.
        assertTrue(ConnectionFragment.detachFragment(activity.getFragmentManager()));
        idle();
        assertFalse(ConnectionFragment.attachFragment(activity.getFragmentManager(), R.id.main_content));
        idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag(ConnectionFragment.FRAG_NAME).getView().isShown());
    }

    /** Deploy and pairing statuses colour their own indicators, and a colour elsewhere leaves a loading one pulsing. */
    @Test
    public void connectionFragmentIndicatorsFollowStatuses() {
        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class).setup().get();
        ConnectionFragment.attachFragment(activity.getFragmentManager(), R.id.main_content);
        idle();
        View v = activity.getFragmentManager().findFragmentByTag(ConnectionFragment.FRAG_NAME).getView();
        ImageView deploy = (ImageView) v.findViewById(R.id.deploy_background);
        ImageView pair = (ImageView) v.findViewById(R.id.pair_background);
        ShadowChoreographer.setPaused(true); // no frames: the colours do not fade

        // The deploy indicator gets an error and then a loading status, while the pair indicator
        // gets its own completion. The deploy indicator ends on background_loading with an
        // animation, and only the pair indicator turns green.
        Connection.sendDeployError(false);
        Connection.sendStatus(Connection.ACTION_LOADING, Connection.STATUS_LOADING);
        Connection.sendPairComplete(false);
        idle();
        assertEquals(R.drawable.background_green, shadowOf(pair.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.background_loading, shadowOf(deploy.getDrawable()).getCreatedFromResId());
        assertNotNull(deploy.getAnimation());
    }
}
