/*
 * Wi-Fi connection policy for NFC deployment. On the sending side it builds a beacon NDEF message
 * whose JSON carries this phone's wlan0 address, the DXU HTTP port and, when known, the Wi-Fi
 * credentials. On the receiving side it reads the first application/json record, turns it into
 * PairingInfo and hands that to a new WifiClient. At most one client is held: startSync stops the
 * previous client before creating another, and stop ends the current one.
 */
package com.belnozo.tap2deploy.wifi;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ConnectionPolicy;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.Profiler;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiPolicy extends ConnectionPolicy {

    private WifiClient mClient = null;

    private Activity mActivity;

    public WifiPolicy(Activity activity) {
        id = activity.getString(R.string.tech_wifi);
        name = activity.getString(R.string.wifi);
        mActivity = activity;
    }

    @Override
    public NdefMessage createNdefMessage() {
        // Stays null on failure, so callers get null when no address is found or JSON building
        // throws.
        NdefMessage m = null;

        JSONObject json = new JSONObject();
        PairingInfo pi = WiFi.getCurrentWifiInfo();

        try {
            String addr = WiFi.getIpAddress("wlan0"); // TODO: without hardcoding wlan0?
            int port = DxuConfig.getDxuHttpPort(mActivity);

            // With no wlan0 address the peer could not reach this device, so a deploy error is
            // sent and no message is built.
            if (addr != null) {
                json.put("d", addr);
                json.put("r", port);

                // Optionally add Wifi info to the beacon message
                if (pi != null && pi.isWifiInfoAvailable()) {
                    // Key s holds the SSID, w the password and x the security type; d and r above
                    // hold the address and port.
                    json.put("s", pi.getWifiSsid());
                    json.put("w", pi.getWifiPassword());
                    json.put("x", pi.getWifiSecurity());
                }
            } else {
                Connection.sendDeployError(false);
                return m;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return m;
        }
        NdefRecord r = NFC.createMimeRecord("application/json", json.toString());
        m = new NdefMessage(new NdefRecord[]{r});

        return m;
    }

    @Override
    public boolean isSupported() {
        return WiFi.isSupported();
    }

    @Override
    public boolean isAvailable() {
        // Reports the same value as isSupported, without checking whether Wi-Fi is switched on.
        return isSupported(); // XXX: maybe actually check if it is on?
    }

    @Override
    public boolean canConnectTo(NfcMessage msg) {
        boolean connectable = false;
        NdefRecord[] matchingRecords = msg.findRecordsByType("application/json");
        if (matchingRecords != null) {
            // Only the first matching record is examined.
            String payload = new String(matchingRecords[0].getPayload(), Charset.forName("US-ASCII"));
            PairingInfo payloadConn = payloadConnection(payload);
            if (payloadConn != null) {
                // payloadConnection already returns null when device info is missing, so any
                // non-null result here counts as connectable.
                connectable = payloadConn.isDeviceInfoAvailable();
            }
        }
        return connectable;
    }

    @Override
    public void send(NdefMessage msg) {
        // Nothing is transferred on this side; start and completion are reported back to back.
        Profiler.sendStart(this.name);
        Connection.sendDeployComplete(false);
        Profiler.sendComplete();
    }

    @Override
    public byte[] receive(NfcMessage msg) {
        Profiler.sendStart(this.name);

        NdefRecord[] matchingRecords = msg.findRecordsByType("application/json");
        if (matchingRecords != null) {

            String payload = new String(matchingRecords[0].getPayload(), Charset.forName("US-ASCII"));
            PairingInfo payloadConn = payloadConnection(payload);
            if (payloadConn != null) {
                startSync(payloadConn);
            }
        }
        // Always null, because WifiClient fetches and uploads the configuration asynchronously
        // rather than returning it.
        return null;
    }

    @Override
    public void stop() {
        stopSync();
    }

    private synchronized void startSync(PairingInfo conn) {
        // Stops any earlier client so a previous sync ends before the new one starts.
        stopImpl();
        mClient = WiFi.createClient(conn);
        Connection.sendStatus(Connection.ACTION_LOADING, Connection.STATUS_LOADING);
        mClient.start();
    }

    private synchronized void stopSync() {
        stopImpl();
    }

    private void stopImpl() {
        if (mClient != null) {
            mClient.stop();
            mClient = null;
        }
    }

    /**
     * Tries three readings of the payload in order and returns the first whose device info is
     * available, or null if none is. The readings are the raw text, then the payload passed
     * through Glob with the tag_password setting, then Glob with the connection password, or an
     * empty string when there is none.
     */
    private PairingInfo payloadConnection(String payload) {
        PairingInfo payloadConn = new PairingInfo(payload);
        if (!payloadConn.isDeviceInfoAvailable()) {
            payloadConn = new PairingInfo(new Glob(Settings.getString("tag_password", null)).set(payload, false).get());
            if (!payloadConn.isDeviceInfoAvailable()) {
                String password = Connection.getPassword() == null ? "" : Connection.getPassword().get();
                payload = new Glob(password).set(payload, false).get();
                payloadConn = new PairingInfo(payload);
                if (!payloadConn.isDeviceInfoAvailable()) {
                    payloadConn = null;
                }
            }
        }
        return payloadConn;
    }
}
