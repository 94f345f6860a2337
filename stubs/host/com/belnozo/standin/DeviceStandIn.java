/*
 * Stand-in for the phone's hardware and platform state in Robolectric: the NFC feature and
 * adapter, Wi-Fi switched on, and the platform side of joining a Wi-Fi network (the current
 * connection and the android.net.wifi.STATE_CHANGE broadcast). Tests that pause an activity also
 * need the Wi-Fi Direct service of WifiP2pStandIn (a shadow, so applied by @Config, not here).
 * Used by tests and the start; not shipped.
 */
package com.belnozo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceStandIn {

    /**
     * A phone with NFC (adapter on) and Wi-Fi (switched on, not connected). Call before the
     * activity starts.
     */
    public static void setUp(Context context) {
        Context app = context.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
        if (nfc != null) {
            shadowOf(nfc).setEnabled(true);
        }
        wifi(app).setWifiEnabled(true);
    }

    /** Makes the phone connected to ssid (added to the configured networks when new). */
    public static void connectWifi(Context context, String ssid, String pwd, int sec) {
        WifiManager wm = wifi(context);
        WifiConfiguration wc = findNetwork(context, ssid);
        int netId;
        if (wc == null) {
            netId = wm.addNetwork(newNetwork(ssid, pwd, sec));
        } else {
            netId = wc.networkId;
        }
        wm.enableNetwork(netId, true);
        join(context, netId);
    }

    /**
     * Makes the configured network netId the current connection and sends the broadcast the
     * platform sends when it is connected; like the platform's, it is sticky, so a receiver
     * registered later gets it at once.
     */
    public static void join(Context context, int netId) {
        Context app = context.getApplicationContext();
        WifiConfiguration wc = shadowOf(wifi(app)).getWifiConfiguration(netId);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(unquote(wc.SSID));
        shadowOf(info).setNetworkId(netId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi(app)).setConnectionInfo(info);

        NetworkInfo net = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, net);
        shadowOf(cm).setActiveNetworkInfo(net);

        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        changed.putExtra(WifiManager.EXTRA_NETWORK_INFO, net);
        changed.putExtra(WifiManager.EXTRA_WIFI_INFO, info);
        app.sendStickyBroadcast(changed);
    }

    /** The configured network named ssid, or null. */
    public static WifiConfiguration findNetwork(Context context, String ssid) {
        for (WifiConfiguration wc : wifi(context).getConfiguredNetworks()) {
            if (ssid.equals(unquote(wc.SSID))) {
                return wc;
            }
        }
        return null;
    }

    /**
     * A network configuration as the platform keeps it: quoted SSID and passphrase; sec as
     * PairingInfo numbers it (0 open, 1 WEP, 2 WPA-PSK, 3 WPA-EAP).
     */
    public static WifiConfiguration newNetwork(String ssid, String pwd, int sec) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = quote(ssid);
        switch (sec) {
        case 1:
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.wepKeys[0] = quote(pwd);
            break;
        case 2:
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wc.preSharedKey = quote(pwd);
            break;
        case 3:
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            wc.enterpriseConfig.setPassword(pwd);
            break;
        default:
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            break;
        }
        return wc;
    }

    static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    static String quote(String s) {
        return s == null ? null : "\"" + s + "\"";
    }

    static String unquote(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
