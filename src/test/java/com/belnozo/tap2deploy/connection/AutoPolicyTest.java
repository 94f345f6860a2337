package com.belnozo.tap2deploy.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.wifi.WiFi;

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
 * Job 7: with the automatic tech a master pushes Wi-Fi when its Wi-Fi is connected, else Bluetooth;
 * a slave takes Wi-Fi when the message carries device info, even beside a Bluetooth record. (The
 * Bluetooth fallback of a slave is BluetoothDeployTest's slave, which also goes through AutoPolicy.)
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPolicyTest {

    static final String OOB = "application/vnd.bluetooth.ep.oob";

    final Context app = RuntimeEnvironment.getApplication();

    ActivityController<Tap2Deploy> launch(boolean master) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("deploy_master", master)
                .putString("connection_tech", "auto").commit();
        // WiFi keeps the WifiManager of the first activity it saw, which may be an earlier test's
        ReflectionHelpers.setStaticField(WiFi.class, "androidWifiManager", null);
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Tap2Deploy.class.getName())).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static boolean isBluetooth(NdefMessage m) {
        return m != null && OOB.equals(m.getRecords()[0].toMimeType());
    }

    @Test
    public void masterPicksWifiWhenConnectedElseBluetooth() {
        DeviceStandIn.setUp(app);
        launch(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        wifi.setWifiEnabled(false);
        assertTrue("Wi-Fi off", isBluetooth(NFC.createNdefMessage(null)));
        wifi.setWifiEnabled(true);
        assertTrue("Wi-Fi on, no network", isBluetooth(NFC.createNdefMessage(null)));
        DeviceStandIn.connectWifi(app, "Lab", "labpass1", 2);
        // WifiPolicy's message: its JSON record, or null on a host without wlan0
        assertFalse("Wi-Fi connected", isBluetooth(NFC.createNdefMessage(null)));
    }

    @Test
    public void slavePrefersWifiWhenMessageCarriesDeviceInfo() throws Exception {
        DeviceStandIn.setUp(app);
        DeviceStandIn.connectWifi(app, "Lab", "labpass1", 2);
        DxuStandIn slaveDxu = new DxuStandIn(app);
        DxuStandIn masterDxu = new DxuStandIn(app, false);
        slaveDxu.start();
        masterDxu.start();
        try {
            Configuration doc = new Configuration();
            doc.getValues().add(new StringValue("DeviceName", "Till 5"));
            masterDxu.setDocument(doc);
            final List<Integer> statuses = new ArrayList<Integer>();
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    statuses.add(intent.getIntExtra(Connection.EXTRA_STATUS, -1));
                }
            }, new IntentFilter(Connection.ACTION_DEPLOY_FINISH));
            ActivityController<Tap2Deploy> slave = launch(false);

            String json = "{\"d\":\"127.0.0.1\",\"r\":" + masterDxu.getPort() + ",\"s\":\"Lab\",\"w\":\"labpass1\",\"x\":2}";
            NdefMessage push = new NdefMessage(new NdefRecord[] {
                    NFC.createMimeRecord(OOB, new byte[] { 8, 0, 1, 2, 3, 4, 5, 6 }),
                    NFC.createMimeRecord("application/json", json) });
            slave.pause().newIntent(NfcTagStandIn.pushIntent(push)).resume();
            for (long end = System.currentTimeMillis() + 10000; statuses.isEmpty() && System.currentTimeMillis() < end;) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }

            assertEquals("[" + Connection.STATUS_RECEIVE_COMPLETE + "]", statuses.toString());
            assertEquals("Till 5", ((StringValue) slaveDxu.getDocument().getValues().get(0)).getValue());
        } finally {
            masterDxu.stop();
            slaveDxu.stop();
        }
    }
}
