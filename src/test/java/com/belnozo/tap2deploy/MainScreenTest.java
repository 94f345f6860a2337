package com.belnozo.tap2deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void launcherShowsTapCardWithMasterSetting() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("deploy_master", true).commit();

        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class).setup().get();

        CheckBox master = (CheckBox) activity.findViewById(R.id.chkMaster);
        assertTrue(master.isChecked());
        assertEquals(activity.getString(R.string.master_summ_on),
                ((TextView) activity.findViewById(R.id.lblMaster)).getText().toString());
    }
}
