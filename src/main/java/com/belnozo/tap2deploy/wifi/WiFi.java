/*
 * Keeps process-wide Wi-Fi state in static fields and connects it to the DXU SDK for pairing. Each
 * activity resume stores the current activity as context and gets the WifiManager once. When the
 * connected SSID differs from the cached one, it asks the SDK for fresh Wi-Fi data and caches the
 * answer as JSON. Static helpers read the live SSID, IPv4 and MAC addresses, build PairingInfo
 * from bundles or the SDK's last pairing, and pass pairing data back to the SDK. Most helpers need
 * a resume to have run first, because mContext and androidWifiManager stay null until then.
 */
package com.belnozo.tap2deploy.wifi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.dxusdk.PairingConfig;
import com.belnozo.dxusdk.model.ConfigData;
import com.belnozo.dxusdk.model.DxuPairing;
import com.belnozo.dxusdk.model.WifiConfig;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.IManager;
import com.belnozo.tap2deploy.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WiFi implements IManager {
    /**
     * Stays null until the first resume; isSupported, isWifiEnabled and enable treat null as no
     * Wi-Fi.
     */
    private static WifiManager androidWifiManager = null;
    /**
     * Replaced on every resume with the latest activity, so SDK calls and system-service lookups
     * use the most recent one.
     */
    private static Context mContext = null;
    /**
     * Cached pairing info as JSON text, written only by the request callback in onActivityResumed
     * and rebuilt into a PairingInfo by getCurrentWifiInfo.
     */
    private static Glob mWifiInfo = new Glob().generate();
    /**
     * SSID that was current when the cache was last filled; resume compares it with the live SSID
     * to decide whether to refresh.
     */
    private static String mLastWifiSsid = null;
    /**
     * Matches six hex pairs joined by ':' or '-', e.g. "00:1A:2B:3C:4D:5E", or three groups of
     * four hex digits joined by any single character, e.g. "001a.2b3c.4d5e".
     */
    private static final String REGEX_MAC = "(?:^([0-9a-fA-F][0-9a-fA-F][:-]){5}([0-9a-fA-F][0-9a-fA-F])$|^([0-9a-fA-F]{4}.){2}([0-9a-fA-F]{4})$)";
    private static final String REGEX_IP = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";

    @Override
    public void onActivityCreated(Activity context) {
        onActivityResumed(context);
    }

    @Override
    public void onActivityResumed(Activity context) {
        mContext = context;
        if(androidWifiManager == null)
        {
            androidWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }
        // A refresh also happens whenever the live SSID is null, for example when Wi-Fi is off,
        // because equals(null) is false.
        if(mLastWifiSsid == null || !mLastWifiSsid.equals(WiFi.getCurrentWifiNetwork()))
        {
            requestCurrentWifiInfo(new RequestWifiInfo() {
                @Override
                public void onWifiInfo(PairingInfo wifiInfo) {
                    // Success caches both JSON and SSID; any other result clears both, so the next
                    // resume asks again.
                    if(wifiInfo != null && wifiInfo.isWifiInfoAvailable())
                    {
                        mWifiInfo.set(wifiInfo.toJson());
                        mLastWifiSsid = wifiInfo.getWifiSsid();
                    }
                    else
                    {
                        mWifiInfo.set(null);
                        mLastWifiSsid = null;
                    }
                }
            });
        }
    }

    @Override
    public void onActivityPaused() {

    }

    public static boolean isSupported()
    {
        return androidWifiManager != null;
    }

    public static WifiClient createClient(PairingInfo masterInfo) {
        return new WifiClient(mContext, masterInfo);
    }

    /**
     * Returns null when Wi-Fi is off, not connected, or the SSID is empty. mContext is only
     * reached once the manager is set, which means a resume has already run.
     */
    public static String getCurrentWifiNetwork() {
        if ((androidWifiManager != null) && (androidWifiManager.isWifiEnabled())) {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null && networkInfo.isConnected()) {
                WifiInfo info = androidWifiManager.getConnectionInfo();
                if ((info != null) && (info.getSSID() != null) && (info.getSSID().length() != 0)) {
                    return unquote(info.getSSID());
                }
            }
            Log.d("Network info not found in getCurrentWifiNetwork.");
        }
        return null;
    }

    /**
     * Strips one pair of surrounding quotes, then the regex removes any remaining leading or
     * trailing quote. "\"Office\"" becomes "Office". A two-character "\"\"" skips the first step
     * and the regex turns it into "".
     */
    private static String unquote(String val) {
        if (val == null) {
            return null;
        }
        if (val.length() > 2 && val.startsWith("\"") && val.endsWith("\"")) {
            val = val.substring(1, val.length() - 1);
        }
        return val.replaceAll("^\"|\"$", "");
    }

    public static PairingInfo getCurrentWifiInfo() {
        // Returns null while nothing is cached.
        if(mWifiInfo.isEmpty())
            return null;
        return new PairingInfo(mWifiInfo.get());
    }

    public interface RequestWifiInfo{
        public void onWifiInfo(PairingInfo wifiInfo);
    }

    /**
     * Registers the callback first, then asks the SDK to refresh Wi-Fi data; the result arrives
     * through the callback.
     */
    public static void requestCurrentWifiInfo(RequestWifiInfo requestCallback)
    {
        UpdateWifiReceiver.addWifiCallback(requestCallback);
        PairingConfig.tap2DeployUpdateWifi(mContext);
    }

    /**
     * Copies each bundle string into a JSON field, URL-decoding its value, so "My%20Net" becomes
     * "My Net". Null values become JSON null. If a decode throws, the loop stops and only the keys
     * copied so far are kept. A null bundle returns null.
     */
    public static PairingInfo getWifiInfo(Bundle bundle) {
        PairingInfo pairing = null;
        if (bundle == null) {
            Log.d("Wifi info bundle is not available.");
        } else {
            JSONObject json = new JSONObject();
            try {
                for (String k : bundle.keySet()) {
                    bundle.getString(k);
                    String data = bundle.getString(k, null);
                    if (data == null) {
                        json.putOpt(k, JSONObject.NULL);
                    } else {
                        json.putOpt(k, URLDecoder.decode(data, "UTF-8"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String dxuStr = json.toString();
            pairing = new PairingInfo(dxuStr);
        }
        return pairing;
    }

    /**
     * Returns the first IPv4 address on the named interface that passes isValidIp, or null if
     * enumeration fails or nothing matches.
     */
    public static String getIpAddress(String interfaceName) {
        Enumeration<NetworkInterface> networkInterfaces;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }
        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            if (networkInterface.getName().equals(interfaceName)) {
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress address : interfaceAddresses) {
                    String addressStr = address.getAddress().toString();
                    // Exclude IPv6 addresses
                    if (!address.getAddress().toString().contains(":")) {
                        while (addressStr.charAt(0) == '/')
                            addressStr = addressStr.substring(1);
                        if(isValidIp(addressStr))
                            return addressStr;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Never returns null: the result holds the DXU ip and port only when the SDK reports both,
     * with port -1 meaning none.
     */
    public static PairingInfo getDxuPairing()
    {
        PairingInfo pairing = new PairingInfo();
        try {
            String ip = DxuConfig.getLastPairingIp(mContext);
            int port = DxuConfig.getLastPairingPort(mContext);
            if (ip != null && port != -1) {
                pairing.setDxuIp(ip);
                pairing.setDxuPort(port);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return pairing;
    }

    /**
     * Passes the available DXU and Wi-Fi pairing data to DXU.
     */
    public static void pair(PairingInfo pairingInfo){
        // Each section of ConfigData is filled only when its data is available and is otherwise
        // left unset.
        ConfigData cd = new ConfigData();
        if(pairingInfo.isPairingInfoAvailable()) {
            cd.dxu = new DxuPairing();
            cd.dxu.ip = pairingInfo.getDxuIp();
            cd.dxu.port = pairingInfo.getDxuPort();
            cd.dxu.manifest = pairingInfo.getManifest();
        }
        if(pairingInfo.isWifiInfoAvailable()) {
            cd.wifi = new WifiConfig();
            cd.wifi.ssid = pairingInfo.getWifiSsid();
            cd.wifi.pwd = pairingInfo.getWifiPassword();
            cd.wifi.sec = pairingInfo.getWifiSecurity();
        }

        PairingConfig.pair(mContext, cd);
    }

    /**
     * Below API 23 it reads the MAC from WifiManager, which must already be set. From API 23 it
     * looks for an interface named "wlan0", ignoring case, and formats its bytes as uppercase hex
     * pairs. {0x00,0x1A} becomes "00:1A". Returns "" when there is no such interface, no hardware
     * address, or an error.
     */
    public static String getMacAddress(){
        String macAddress = "";
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            macAddress = androidWifiManager.getConnectionInfo().getMacAddress();
        }
        else
        {
            try {
                final String interfaceName = "wlan0";
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                    byte[] mac = intf.getHardwareAddress();
                    if(mac==null)
                        return "";

                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                    // Removes the trailing colon that the loop adds after the last byte.
                    if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                    return buf.toString();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return macAddress;
    }

    public static boolean isValidMac(String mac)
    {
        return mac != null && !mac.isEmpty() && mac.matches(REGEX_MAC);
    }

    public static boolean isValidIp(String ip)
    {
        return ip != null && !ip.isEmpty() && ip.matches(REGEX_IP);
    }

    public static boolean isWifiEnabled()
    {
        if(androidWifiManager == null)
        {
            return false;
        }
        return androidWifiManager.isWifiEnabled();
    }

    /**
     * Returns false when no manager is set, otherwise the platform's result.
     */
    public static boolean enable(boolean enable)
    {
        if(androidWifiManager == null)
        {
            return false;
        }
        return androidWifiManager.setWifiEnabled(enable);
    }
}
