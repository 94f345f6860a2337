package com.belnozo.tap2deploy.wifi;

import static com.belnozo.tap2deploy.TestPhone.deployStatuses;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static com.belnozo.tap2deploy.TestPhone.jsonMessage;
import static com.belnozo.tap2deploy.TestPhone.pushedJson;
import static com.belnozo.tap2deploy.TestPhone.statuses;
import static com.belnozo.tap2deploy.TestPhone.tap;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.nfc.NdefMessage;

import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.TestPhone;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NFC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A pushed message or a provisioning tag with {i, p} and {s, w, x} makes DXU pair with
 * that PC and join that network; a master with the pairing tech beams DXU's last pairing and its
 * current network.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingPolicyTest {

    final Context app = RuntimeEnvironment.getApplication();
    DxuStandIn dxu;

    ActivityController<Tap2Deploy> launch(boolean master) {
        TestPhone.forgetWifiManager();
        return TestPhone.launch(master, "dxu_pairing");
    }

    @After
    public void stopDxu() {
        dxu.stop();
    }

    @Test
    public void slavePairsAndJoinsNetworkFromPushOrTag() throws Exception {
        DeviceStandIn.setUp(app);
        dxu = new DxuStandIn(app);
        dxu.start();
        ActivityController<Tap2Deploy> slave = launch(false);

        // The checks below expect i and p to become DXU's LastPairingIp and LastPairingPort, and
        // s, w and x=2 to make the phone join the WPA-PSK network Office.
        NdefMessage push = jsonMessage("{\"i\":\"192.168.5.10\",\"p\":3455,\"s\":\"Office\",\"w\":\"office123\",\"x\":2}");
        tap(slave, NfcTagStandIn.pushIntent(push));
        assertEquals("192.168.5.10:3455", dxu.getSetting(DxuStandIn.KEY_PAIRING_IP) + ":" + dxu.getSetting(DxuStandIn.KEY_PAIRING_PORT));
        assertEquals("Office", WiFi.getCurrentWifiNetwork());

        // a secured network without its password is left out: DXU pairs but stays on Office
        NfcTagStandIn tag = NfcTagStandIn.create(jsonMessage("{\"i\":\"10.0.0.7\",\"p\":3460,\"s\":\"Guest\",\"x\":2}"), false);
        tap(slave, tag.tapIntent());
        assertEquals("10.0.0.7:3460", dxu.getSetting(DxuStandIn.KEY_PAIRING_IP) + ":" + dxu.getSetting(DxuStandIn.KEY_PAIRING_PORT));
        assertEquals("Office", WiFi.getCurrentWifiNetwork());
    }

    @Test
    public void masterBeamsDxuPairingAndCurrentNetwork() throws Exception {
        DeviceStandIn.setUp(app);
        // The phone is already on Depot 9 (WPA-PSK, sec 2) before launch, so the master has a
        // current network to beam.
        DeviceStandIn.connectWifi(app, "Depot 9", "depotpass", 2);
        dxu = new DxuStandIn(app);
        dxu.start();
        // setSetting publishes into DXU's "settings" preferences straight away, so the seeded
        // pairing is readable before the app launches.
        dxu.setSetting(DxuStandIn.KEY_PAIRING_IP, "192.168.5.10");
        dxu.setSetting(DxuStandIn.KEY_PAIRING_PORT, 3455);
        // Both listeners are set up before launch, so they capture any status sent from launch on.
        List<Integer> deploys = deployStatuses();
        List<Integer> pairings = statuses(Connection.ACTION_PAIRING_FINISH);
        launch(true);

        // The pushed message combines two sources: i and p come from DXU's seeded pairing, and s,
        // w and x come from the connected network.
        assertEquals("{\"i\":\"192.168.5.10\",\"p\":3455,\"s\":\"Depot 9\",\"w\":\"depotpass\",\"x\":2}", pushedJson());
        // Calls the push-complete callback directly with no event; idle() then lets the resulting
        // status reach the listeners.
        NFC.onNdefPushComplete(null);
        idle();
        // Push complete must report only a pairing finish and no deploy status.
        assertEquals("[" + Connection.STATUS_PAIR_COMPLETE + "]", pairings.toString());
        assertEquals("[]", deploys.toString());
    }
}
