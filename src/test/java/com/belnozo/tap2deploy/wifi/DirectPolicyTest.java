package com.belnozo.tap2deploy.wifi;

import static com.belnozo.tap2deploy.TestPhone.deployStatuses;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static com.belnozo.tap2deploy.TestPhone.jsonMessage;
import static com.belnozo.tap2deploy.TestPhone.pushedJson;
import static com.belnozo.tap2deploy.TestPhone.tap;
import static com.belnozo.tap2deploy.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.standin.WifiP2pStandIn;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.List;

/**
 * Wi-Fi Direct. The master's push carries its wlan0 MAC and DXU port (only on a host with a
 * wlan0 interface; without one there is no message). Once the phones are connected, the one that
 * is not group owner moves the settings: a slave that taps the master's message connects to it and
 * pulls them from the group owner's DXU, a master pushes its own to the group owner's DXU on every
 * deploy. The peer is group owner; its DXU listens at this host's wlan0 address, on the port of
 * this phone's DXU (both phones' DXUs use the same port).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectPolicyTest {

    static final String PEER = "02:00:00:AB:CD:EF";

    final Context app = RuntimeEnvironment.getApplication();
    List<Integer> statuses;
    DxuStandIn dxu;
    DxuStandIn peerDxu;

    @Before
    public void setUp() throws Exception {
        DeviceStandIn.setUp(app);
        dxu = new DxuStandIn(app);
        dxu.start();
        InetAddress peerAddress = InetAddress.getByName(WiFi.getIpAddress("wlan0"));
        peerDxu = new DxuStandIn(app, false);
        peerDxu.start(peerAddress, dxu.getPort());
        WifiP2pStandIn.addPeer(PEER, peerAddress);
        statuses = deployStatuses();
        // Direct keeps its channel and peer across tests while Robolectric resets the p2p service
        Direct.setConnectedDevice(null);
        ReflectionHelpers.setStaticField(Direct.class, "mChannel", null);
    }

    @After
    public void stop() {
        Connection.findById("wifi_direct").stop(); // leaves the group: no connected peer for later tests
        idle();
        peerDxu.stop();
        dxu.stop();
    }

    ActivityController<Tap2Deploy> launch(boolean master) {
        ActivityController<Tap2Deploy> c = TestPhone.launch(master, "wifi_direct");
        Manager.resetConnections(); // policies of an earlier test hold that test's activity
        return c;
    }

    static Configuration settings(String deviceName) {
        Configuration doc = new Configuration();
        doc.getValues().add(new StringValue("DeviceName", deviceName));
        return doc;
    }

    static String deviceName(DxuStandIn dxu) {
        return ((StringValue) dxu.getDocument().getValues().get(0)).getValue();
    }

    @Test
    public void masterPushesWlan0MacAndPort() throws Exception {
        launch(true);
        String mac = WiFi.getMacAddress();
        assertFalse(mac.isEmpty());
        assertEquals(new JSONObject().put("m", mac).put("r", dxu.getPort()).toString(), pushedJson());
    }

    @Test
    public void slaveTapConnectsToMasterAndPullsItsSettings() throws Exception {
        peerDxu.setDocument(settings("Till 8"));
        ActivityController<Tap2Deploy> slave = launch(false);

        tap(slave, NfcTagStandIn.pushIntent(jsonMessage("{\"m\":\"" + PEER + "\",\"r\":" + dxu.getPort() + "}")));
        waitFor(() -> !statuses.isEmpty());

        assertEquals("[" + Connection.STATUS_RECEIVE_COMPLETE + "]", statuses.toString());
        assertEquals("Till 8", deviceName(dxu));
    }

    /** A connect request the service refuses, e.g. for a peer out of range, fails the receive. */
    @Test
    public void slaveReportsRefusedConnect() throws Exception {
        ActivityController<Tap2Deploy> slave = launch(false);
        ((ShadowWifiP2pManager) Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE)))
                .setNextActionFailure(WifiP2pManager.ERROR);

        tap(slave, NfcTagStandIn.pushIntent(jsonMessage("{\"m\":\"02:00:00:12:34:56\",\"r\":" + dxu.getPort() + "}")));
        waitFor(() -> !statuses.isEmpty());
        assertEquals("[" + Connection.STATUS_RECEIVE_FAILED + "]", statuses.toString());
    }

    /** The client and the server each run again when started a second time. */
    @Test
    public void clientAndServerRunOnEveryStart() throws Exception {
        peerDxu.setDocument(settings("Till 8"));
        launch(false);
        WifiP2pStandIn.formGroup(PEER);
        idle();

        DirectClient client = Direct.createClient();
        DirectServer server = Direct.createServer();
        for (int i = 1; i <= 2; i++) {
            client.start();
            waitFor(() -> statuses.size() == 1);
            server.start();
            waitFor(() -> statuses.size() == 2);
            assertEquals("[" + Connection.STATUS_RECEIVE_COMPLETE + ", " + Connection.STATUS_SEND_COMPLETE + "]", statuses.toString());
            statuses.clear();
        }
    }

    @Test
    public void masterPushesSettingsToGroupOwnerOnEveryDeploy() throws Exception {
        dxu.setDocument(settings("Till 8"));
        launch(true);

        pushedJson();
        NFC.onNdefPushComplete(null);
        WifiP2pStandIn.formGroup(PEER); // the slave's connect request
        waitFor(() -> statuses.size() == 1);
        assertEquals("Till 8", deviceName(peerDxu));

        peerDxu.setDocument(settings("Till 9"));
        pushedJson();
        NFC.onNdefPushComplete(null);
        waitFor(() -> statuses.size() == 2);
        assertEquals("[" + Connection.STATUS_SEND_COMPLETE + ", " + Connection.STATUS_SEND_COMPLETE + "]", statuses.toString());
        assertEquals("Till 8", deviceName(peerDxu));
    }
}
