package com.belnozo.tap2deploy.wifi;

import static com.belnozo.tap2deploy.TestPhone.deployStatuses;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static com.belnozo.tap2deploy.TestPhone.launch;
import static com.belnozo.tap2deploy.TestPhone.pushedJson;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.TestPhone;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.util.Manager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A Wi-Fi master's NFC push carries its wlan0 address, its DXU's HTTP port and its network;
 * push complete reports the send as complete; without a wlan0 address it reports a deploy error.
 * Coming back to the app after the phone joined another network pushes that network.
 * The message branch runs only on a host with a wlan0 address (e.g. a network namespace with a
 * veth named wlan0), the error branch only without one.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiMasterTest {

    final Context app = RuntimeEnvironment.getApplication();
    List<Integer> statuses;
    DxuStandIn dxu;
    ActivityController<Tap2Deploy> master;

    @Before
    public void launchMaster() throws Exception {
        TestPhone.forgetWifiManager();
        DeviceStandIn.setUp(app);
        DeviceStandIn.connectWifi(app, "Shop 4", "shoppass", 2);
        dxu = new DxuStandIn(app);
        dxu.start();
        statuses = deployStatuses();
        master = launch(true, "wifi");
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
        JSONObject expected = new JSONObject().put("d", addr).put("r", dxu.getPort())
                .put("s", "Shop 4").put("w", "shoppass").put("x", 2);
        assertEquals(expected.toString(), pushedJson());

        NFC.onNdefPushComplete(null);
        idle();
        assertEquals("[" + Connection.STATUS_SEND_COMPLETE + "]", statuses.toString());
    }

    @Test
    public void comingBackPushesTheNewNetwork() throws Exception {
        DeviceStandIn.connectWifi(app, "Ferry Lounge", null, 0);
        master.pause().resume();
        idle();
        JSONObject pushed = new JSONObject(pushedJson());
        assertEquals("Ferry Lounge", pushed.getString("s"));
        assertEquals(0, pushed.getInt("x"));
        assertFalse(pushed.has("w"));
    }
}
