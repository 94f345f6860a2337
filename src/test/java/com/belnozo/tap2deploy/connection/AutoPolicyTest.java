/*
 * Tests the "auto" connection tech, which picks Wi-Fi or Bluetooth each time a message is built or
 * received. launch enables Bluetooth with a fixed address, clears WiFi's cached WifiManager and
 * starts the activity with tech "auto". The master tests then change the Wi-Fi state and inspect
 * the message NFC.createNdefMessage would push at that moment. The slave test runs a full receive
 * from a second DxuStandIn over loopback. Which tech was chosen is judged only from the MIME type
 * of the first record.
 */
package com.belnozo.tap2deploy.connection;

import static com.belnozo.tap2deploy.TestPhone.deployStatuses;
import static com.belnozo.tap2deploy.TestPhone.tap;
import static com.belnozo.tap2deploy.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.TestPhone;
import com.belnozo.tap2deploy.nfc.NFC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.List;

/**
 * With the automatic tech a master pushes Wi-Fi when its Wi-Fi is connected, else Bluetooth;
 * a slave takes Wi-Fi when the message carries device info, even beside a Bluetooth record. (The
 * Bluetooth fallback of a slave is BluetoothDeployTest's slave, which also goes through AutoPolicy.)
 */
@RunWith(RobolectricTestRunner.class)
public class AutoPolicyTest {

    /**
     * Compared against the first record's MIME type to tell a Bluetooth message apart from any
     * other.
     */
    static final String OOB = "application/vnd.bluetooth.ep.oob";

    final Context app = RuntimeEnvironment.getApplication();

    /**
     * The cached WifiManager is cleared before the start, so WiFi picks up this test's manager and
     * not one held from an earlier test's activity.
     */
    ActivityController<Tap2Deploy> launch(boolean master) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:AA:BB:CC");
        TestPhone.forgetWifiManager();
        return TestPhone.launch(master, "auto");
    }

    /**
     * Returns false for null, so "no message" never counts as Bluetooth; records after the first
     * are ignored.
     */
    static boolean isBluetooth(NdefMessage m) {
        return m != null && OOB.equals(m.getRecords()[0].toMimeType());
    }

    @Test
    public void masterPicksWifiWhenConnectedElseBluetooth() {
        DeviceStandIn.setUp(app);
        launch(true);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        // Each createNdefMessage call decides again, so one launch covers three states: Wi-Fi off,
        // on without a network, and connected.
        wifi.setWifiEnabled(false);
        assertTrue("Wi-Fi off", isBluetooth(NFC.createNdefMessage(null)));
        wifi.setWifiEnabled(true);
        assertTrue("Wi-Fi on, no network", isBluetooth(NFC.createNdefMessage(null)));
        // Once Wi-Fi is connected to "Lab", the auto master stops choosing Bluetooth.
        DeviceStandIn.connectWifi(app, "Lab", "labpass1", 2);
        // WifiPolicy's message: its JSON record, or null on a host without wlan0
        assertFalse("Wi-Fi connected", isBluetooth(NFC.createNdefMessage(null)));
    }

    /** A phone without Bluetooth turns Wi-Fi on instead; with no network yet there is no message. */
    @Test
    public void masterWithoutBluetoothTurnsWifiOn() {
        DeviceStandIn.setUp(app);
        // Bluetooth is reported unsupported before the start, and the cached WifiManager is
        // cleared as launch would do.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        TestPhone.forgetWifiManager();
        TestPhone.launch(true, "auto");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

        // Wi-Fi is turned off just before the message is built. The asserts show that the call
        // returns no message and turns Wi-Fi back on as a side effect.
        wifi.setWifiEnabled(false);
        assertNull(NFC.createNdefMessage(null));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void slavePrefersWifiWhenMessageCarriesDeviceInfo() throws Exception {
        DeviceStandIn.setUp(app);
        // The slave's Wi-Fi is already on "Lab", the network named in the pushed JSON.
        DeviceStandIn.connectWifi(app, "Lab", "labpass1", 2);
        DxuStandIn slaveDxu = new DxuStandIn(app);
        // The second DxuStandIn, built with false, serves the document the slave pulls; its port
        // goes into the JSON.
        DxuStandIn masterDxu = new DxuStandIn(app, false);
        slaveDxu.start();
        masterDxu.start();
        try {
            Configuration doc = new Configuration();
            doc.getValues().add(new StringValue("DeviceName", "Till 5"));
            masterDxu.setDocument(doc);
            List<Integer> statuses = deployStatuses();
            ActivityController<Tap2Deploy> slave = launch(false);

            // Points the slave at the master's DXU by loopback address and port, along with the
            // network and password for "Lab".
            String json = "{\"d\":\"127.0.0.1\",\"r\":" + masterDxu.getPort() + ",\"s\":\"Lab\",\"w\":\"labpass1\",\"x\":2}";
            // A Bluetooth record comes first and its payload is arbitrary. The document ending up
            // in slaveDxu shows that the JSON record still won.
            NdefMessage push = new NdefMessage(new NdefRecord[] {
                    NFC.createMimeRecord(OOB, new byte[] { 8, 0, 1, 2, 3, 4, 5, 6 }),
                    NFC.createMimeRecord("application/json", json) });
            tap(slave, NfcTagStandIn.pushIntent(push));
            waitFor(() -> !statuses.isEmpty());

            assertEquals("[" + Connection.STATUS_RECEIVE_COMPLETE + "]", statuses.toString());
            assertEquals("Till 5", ((StringValue) slaveDxu.getDocument().getValues().get(0)).getValue());
        } finally {
            masterDxu.stop();
            slaveDxu.stop();
        }
    }
}
