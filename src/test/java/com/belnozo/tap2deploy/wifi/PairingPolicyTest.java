package com.belnozo.tap2deploy.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NFC;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 9: a pushed message or a provisioning tag with {i, p} and {s, w, x} makes DXU pair with
 * that PC and join that network; a master with the pairing tech beams DXU's last pairing and its
 * current network.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingPolicyTest {

    final Context app = RuntimeEnvironment.getApplication();
    DxuStandIn dxu;

    ActivityController<Tap2Deploy> launch(boolean master) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("deploy_master", master)
                .putString("connection_tech", "dxu_pairing").commit();
        // WiFi keeps the WifiManager of the first activity it saw, which may be an earlier test's
        ReflectionHelpers.setStaticField(WiFi.class, "androidWifiManager", null);
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Tap2Deploy.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static NdefMessage json(String text) {
        return new NdefMessage(new NdefRecord[] { NFC.createMimeRecord("application/json", text) });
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

        NdefMessage push = json("{\"i\":\"192.168.5.10\",\"p\":3455,\"s\":\"Office\",\"w\":\"office123\",\"x\":2}");
        slave.pause().newIntent(NfcTagStandIn.pushIntent(push)).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("192.168.5.10:3455", dxu.getSetting(DxuStandIn.KEY_PAIRING_IP) + ":" + dxu.getSetting(DxuStandIn.KEY_PAIRING_PORT));
        assertEquals("Office", WiFi.getCurrentWifiNetwork());

        // a secured network without its password is left out: DXU pairs but stays on Office
        NfcTagStandIn tag = NfcTagStandIn.create(json("{\"i\":\"10.0.0.7\",\"p\":3460,\"s\":\"Guest\",\"x\":2}"), false);
        slave.pause().newIntent(tag.tapIntent()).resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("10.0.0.7:3460", dxu.getSetting(DxuStandIn.KEY_PAIRING_IP) + ":" + dxu.getSetting(DxuStandIn.KEY_PAIRING_PORT));
        assertEquals("Office", WiFi.getCurrentWifiNetwork());
    }

    @Test
    public void masterBeamsDxuPairingAndCurrentNetwork() throws Exception {
        DeviceStandIn.setUp(app);
        DeviceStandIn.connectWifi(app, "Depot 9", "depotpass", 2);
        dxu = new DxuStandIn(app);
        dxu.start();
        dxu.setSetting(DxuStandIn.KEY_PAIRING_IP, "192.168.5.10");
        dxu.setSetting(DxuStandIn.KEY_PAIRING_PORT, 3455);
        final List<Integer> statuses = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(Connection.EXTRA_STATUS, -1));
            }
        }, new IntentFilter(Connection.ACTION_DEPLOY_FINISH));
        launch(true);

        NdefRecord r = NFC.createNdefMessage(null).getRecords()[0];
        assertEquals("application/json", r.toMimeType());
        assertEquals("{\"i\":\"192.168.5.10\",\"p\":3455,\"s\":\"Depot 9\",\"w\":\"depotpass\",\"x\":2}",
                new String(r.getPayload(), "US-ASCII"));
        NFC.onNdefPushComplete(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[" + Connection.STATUS_SEND_COMPLETE + "]", statuses.toString());
    }
}
