package com.belnozo.tap2deploy.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.WifiP2pStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.util.Manager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Job 8, Wi-Fi Direct. The master's push carries its wlan0 MAC and DXU port (only on a host with a
 * wlan0 interface; without one there is no message). Once the peers are connected, the device that
 * is not group owner moves the settings: a slave pulls them from the group owner's DXU, a master
 * pushes its own to it. Both DXUs are the one stand-in here, reached at the loopback group owner
 * address. The policy is called directly: it is registered disabled, so NFC messages never reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectPolicyTest {

    static final String PEER = "02:00:00:AB:CD:EF";
    static final String MOVED = "[GET /getSettings?valuesOnly=true&includeBinaries=false, POST /uploadSettings]";

    final Context app = RuntimeEnvironment.getApplication();
    final List<Integer> statuses = new ArrayList<Integer>();
    DxuStandIn dxu;

    @Before
    public void launchMaster() throws Exception {
        DeviceStandIn.setUp(app);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("deploy_master", true)
                .putString("connection_tech", "wifi_direct").commit();
        dxu = new DxuStandIn(app);
        dxu.start();
        Configuration doc = new Configuration();
        doc.getValues().add(new StringValue("DeviceName", "Till 8"));
        dxu.setDocument(doc);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(Connection.EXTRA_STATUS, -1));
            }
        }, new IntentFilter(Connection.ACTION_DEPLOY_FINISH));
        // Direct keeps its channel and peer across tests while Robolectric resets the p2p service
        Direct.setConnectedDevice(null);
        ReflectionHelpers.setStaticField(Direct.class, "mChannel", null);
        Robolectric.buildActivity(Tap2Deploy.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Tap2Deploy.class.getName())).setup();
        idle();
        Manager.resetConnections(); // policies of an earlier test class hold that test's activity
    }

    @After
    public void stop() {
        Connection.findById("wifi_direct").stop(); // leaves the group: no connected peer for later tests
        idle();
        dxu.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end;) {
            idle();
            Thread.sleep(20);
        }
    }

    /** The peer joins as group owner at the loopback address. */
    void peerIsGroupOwner() {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = PEER;
        peer.status = WifiP2pDevice.CONNECTED;
        peer.groupCapability = 1; // group owner
        WifiP2pStandIn.setPeers(Collections.singletonList(peer));
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        shadowOf((WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE)).setConnectionInfo(Direct.getChannel(), info);
    }

    @Test
    public void masterPushesWlan0MacAndPort() throws Exception {
        String mac = WiFi.getMacAddress();
        assertFalse(mac.isEmpty());
        NdefRecord r = NFC.createNdefMessage(null).getRecords()[0];
        assertEquals("application/json", r.toMimeType());
        assertEquals(new JSONObject().put("m", mac).put("r", dxu.getPort()).toString(), new String(r.getPayload(), "US-ASCII"));
    }

    @Test
    public void slaveConnectsToMasterMacThenPullsFromGroupOwner() throws Exception {
        peerIsGroupOwner();
        NfcMessage msg = new NfcMessage();
        msg.msg = new NdefMessage(new NdefRecord[] { NFC.createMimeRecord("application/json",
                "{\"m\":\"" + PEER + "\",\"r\":" + dxu.getPort() + "}") });
        Connection.findById("wifi_direct").receive(msg);
        assertEquals(PEER, WifiP2pStandIn.getLastConnect().deviceAddress);

        waitFor(() -> dxu.getRequests().size() == 2);
        assertEquals(MOVED, dxu.getRequests().toString());
    }

    @Test
    public void masterPushesSettingsToGroupOwnerOnceConnected() throws Exception {
        Connection.findById("wifi_direct").send(null);
        peerIsGroupOwner();
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));

        waitFor(() -> !statuses.isEmpty());
        assertEquals("[" + Connection.STATUS_SEND_COMPLETE + "]", statuses.toString());
        assertEquals(MOVED, dxu.getRequests().toString());
    }
}
