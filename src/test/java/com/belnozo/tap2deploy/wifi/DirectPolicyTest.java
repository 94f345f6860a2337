package com.belnozo.tap2deploy.wifi;

import static com.belnozo.tap2deploy.TestPhone.deployStatuses;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static com.belnozo.tap2deploy.TestPhone.jsonMessage;
import static com.belnozo.tap2deploy.TestPhone.launch;
import static com.belnozo.tap2deploy.TestPhone.pushedJson;
import static com.belnozo.tap2deploy.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.WifiP2pStandIn;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.util.Manager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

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
    List<Integer> statuses;
    DxuStandIn dxu;

    @Before
    public void launchMaster() throws Exception {
        DeviceStandIn.setUp(app);
        dxu = new DxuStandIn(app);
        dxu.start();
        Configuration doc = new Configuration();
        doc.getValues().add(new StringValue("DeviceName", "Till 8"));
        dxu.setDocument(doc);
        statuses = deployStatuses();
        // Direct keeps its channel and peer across tests while Robolectric resets the p2p service
        Direct.setConnectedDevice(null);
        ReflectionHelpers.setStaticField(Direct.class, "mChannel", null);
        launch(true, "wifi_direct");
        Manager.resetConnections(); // policies of an earlier test class hold that test's activity
    }

    @After
    public void stop() {
        Connection.findById("wifi_direct").stop(); // leaves the group: no connected peer for later tests
        idle();
        dxu.stop();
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
        assertEquals(new JSONObject().put("m", mac).put("r", dxu.getPort()).toString(), pushedJson());
    }

    @Test
    public void slaveConnectsToMasterMacThenPullsFromGroupOwner() throws Exception {
        peerIsGroupOwner();
        NfcMessage msg = new NfcMessage();
        msg.msg = jsonMessage("{\"m\":\"" + PEER + "\",\"r\":" + dxu.getPort() + "}");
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
