package com.belnozo.tap2deploy.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.values.BooleanValue;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.dxu.xmlengine.values.Value;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.settings.DxuComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 5: a slave on the master's Wi-Fi network gets the master's {d, r, s, w, x} by NFC push,
 * pulls the master DXU's settings, drops the Wi-Fi network value and uploads the rest to its own
 * DXU, then reports the receive as complete.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDeployTest {

    @Test
    public void slaveReceivesMasterSettingsOverWifi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceStandIn.setUp(app);
        DeviceStandIn.connectWifi(app, "Lab", "labpass1", 2);

        DxuStandIn slaveDxu = new DxuStandIn(app);
        DxuStandIn masterDxu = new DxuStandIn(app, false);
        slaveDxu.start();
        masterDxu.start();
        try {
            Configuration master = new Configuration();
            master.getValues().add(new StringValue("DeviceName", "Counter 3"));
            master.getValues().add(new BooleanValue("KioskMode", true));
            master.getValues().add(new StringValue(DxuComponent.DXU_KEY_NETWORKS, "Lab"));
            masterDxu.setDocument(master);

            final List<Integer> statuses = new ArrayList<Integer>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    statuses.add(intent.getIntExtra(Connection.EXTRA_STATUS, -1));
                }
            }, new IntentFilter(Connection.ACTION_DEPLOY_FINISH));

            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, Tap2Deploy.class.getName());
            ActivityController<Tap2Deploy> slave = Robolectric.buildActivity(Tap2Deploy.class, launch).setup();
            shadowOf(Looper.getMainLooper()).idle();

            String json = "{\"d\":\"127.0.0.1\",\"r\":" + masterDxu.getPort()
                    + ",\"s\":\"Lab\",\"w\":\"labpass1\",\"x\":2}";
            NdefMessage push = new NdefMessage(new NdefRecord[] { NFC.createMimeRecord("application/json", json) });
            // Android pauses the activity, hands it the NFC intent, then resumes it
            slave.pause().newIntent(NfcTagStandIn.pushIntent(push)).resume();

            long end = System.currentTimeMillis() + 10000;
            while (statuses.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertEquals("deploy_finish statuses", "[" + Connection.STATUS_RECEIVE_COMPLETE + "]", statuses.toString());
            List<String> refs = new ArrayList<String>();
            for (Value v : slaveDxu.getDocument().getValues()) {
                refs.add(v.getRef());
            }
            assertEquals("[DeviceName, KioskMode]", refs.toString());
            assertEquals("Counter 3", ((StringValue) slaveDxu.getDocument().getValues().get(0)).getValue());
            assertTrue(masterDxu.getRequests().toString(),
                    masterDxu.getRequests().get(0).startsWith("GET /getSettings?valuesOnly=true"));
        } finally {
            masterDxu.stop();
            slaveDxu.stop();
        }
    }
}
