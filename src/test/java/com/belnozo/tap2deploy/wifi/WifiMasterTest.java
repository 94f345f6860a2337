package com.belnozo.tap2deploy.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.util.Manager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 4: a Wi-Fi master's NFC push carries its wlan0 address, its DXU's HTTP port and its network;
 * push complete reports the send as complete; without a wlan0 address it reports a deploy error.
 * The message branch runs only on a host with a wlan0 address (e.g. a network namespace with a
 * veth named wlan0), the error branch only without one.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiMasterTest {

    final Context app = RuntimeEnvironment.getApplication();
    final List<Integer> statuses = new ArrayList<Integer>();
    DxuStandIn dxu;

    @Before
    public void launchMaster() throws Exception {
        DeviceStandIn.setUp(app);
        DeviceStandIn.connectWifi(app, "Shop 4", "shoppass", 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("deploy_master", true)
                .putString("connection_tech", "wifi").commit();
        dxu = new DxuStandIn(app);
        dxu.start();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(Connection.EXTRA_STATUS, -1));
            }
        }, new IntentFilter(Connection.ACTION_DEPLOY_FINISH));
        Robolectric.buildActivity(Tap2Deploy.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Tap2Deploy.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Manager.resetConnections(); // policies of an earlier test class hold that test's activity
    }

    @After
    public void stopDxu() {
        dxu.stop();
    }

    @Test
    public void masterPushesAddressPortAndNetwork() throws Exception {
        String addr = WiFi.getIpAddress("wlan0");
        assertNotNull(addr);
        NdefRecord r = NFC.createNdefMessage(null).getRecords()[0];
        assertEquals("application/json", r.toMimeType());
        JSONObject expected = new JSONObject().put("d", addr).put("r", dxu.getPort())
                .put("s", "Shop 4").put("w", "shoppass").put("x", 2);
        assertEquals(expected.toString(), new String(r.getPayload(), "US-ASCII"));

        NFC.onNdefPushComplete(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + Connection.STATUS_SEND_COMPLETE + "]", statuses.toString());
    }
}
