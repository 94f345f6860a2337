/*
 * Runs a Wi-Fi deployment from a paired master device. start first makes sure the phone is on the
 * master's network; if it is not, it joins through PairingConfig and waits for a network-state
 * broadcast. It then fetches the master's configuration over HTTP, strips its Wi-Fi entries,
 * reserializes it and uploads it to the local DXU HTTP port. Each outcome is reported through
 * Connection and Profiler. start, stop and the result callbacks all lock on the instance, and
 * pullConfiguration calls stopImpl first so any earlier request or pending pairing receiver is
 * dropped before a new fetch.
 */
package com.belnozo.tap2deploy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.Serialization;
import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.dxusdk.PairingConfig;
import com.belnozo.dxusdk.model.WifiConfig;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.DxuHttpClient;
import com.belnozo.tap2deploy.settings.DxuComponent;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Profiler;

import java.nio.charset.Charset;

public class WifiClient {
    private Context mContext;
    private PairingInfo mMasterInfo;
    /**
     * SSID the pairing receiver expects after PairingConfig.pair. It is set only in startImpl and
     * cleared once the first non-sticky connected event arrives, whether or not that event
     * matches.
     */
    private String waitingForSsid = null;

    private DxuHttpClient.GetSettings mGetSettings = null;
    private DxuHttpClient.UploadSettings mUpSettings = null;

    public WifiClient(Context context, PairingInfo pInfo) {
        mContext = context;
        mMasterInfo = pInfo;
    }

    public synchronized void start() {
        startImpl();
    }

    public synchronized void stop() {
        stopImpl();
    }

    private void startImpl() {
        // Without the master's device address and port there is nothing to pull from, so the
        // deploy fails at once.
        if (mMasterInfo == null || !mMasterInfo.isDeviceInfoAvailable()) {
            Connection.sendDeployError(true);
            Profiler.sendFail("No device connection info available");
            return;
        }

        // If the phone is already on the master's SSID, pairing is skipped and the fetch starts
        // directly.
        String ssid = WiFi.getCurrentWifiNetwork();
        if (ssid != null && ssid.equals(mMasterInfo.getWifiSsid())) {
            pullConfiguration();
            return;
        }
        if (mMasterInfo.isWifiInfoAvailable()) {
            WifiConfig wc = new WifiConfig();
            wc.ssid = mMasterInfo.getWifiSsid();
            wc.pwd = mMasterInfo.getWifiPassword();
            wc.sec = mMasterInfo.getWifiSecurity();
            // Recorded before the receiver is registered so that the first connected event can be
            // compared against it.
            waitingForSsid = mMasterInfo.getWifiSsid();
            mContext.registerReceiver(wifiPairingReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            PairingConfig.pair(mContext, wc);
            return;
        }
        // Reached when the phone is on another network and the pairing info carries no Wi-Fi
        // credentials.
        Profiler.sendFail("Wifi not available");
    }

    private void stopImpl() {
        if (mUpSettings != null) {
            mUpSettings.cancel(true);
            mUpSettings = null;
        }
        if (mGetSettings != null) {
            mGetSettings.cancel(true);
            mGetSettings = null;
        }
        // Unregistering throws if the receiver was never registered or was already removed, as
        // when start went straight to pullConfiguration, so the exception is swallowed.
        try {
            mContext.unregisterReceiver(wifiPairingReceiver);
        } catch (RuntimeException e) {
            // ignore if this is already released
        }
    }

    private BroadcastReceiver mReceiverConnectedPullConfig = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pullConfiguration();
            try {
                mContext.unregisterReceiver(this);
            } catch (IllegalArgumentException ignore) {
                // Already unregistered.
            }
        }
    };

    private BroadcastReceiver wifiPairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // check network connection change; the state replayed at registration is the
            // network the phone was on before DXU was asked to join the master's
            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) && !isInitialStickyBroadcast()) {
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only a connected state settles the wait; other states leave the receiver
                // registered for later events.
                if (netInfo.isConnected()) {
                    String net = WiFi.getCurrentWifiNetwork();
                    // Any other network, including a null SSID, counts as a failed join.
                    if (waitingForSsid != null && waitingForSsid.equals(net)) {
                        Log.d("Connected to the right net");
                        pullConfiguration();
                    } else {
                        Connection.sendDeployError(true);
                        Profiler.sendFail();
                    }
                    waitingForSsid = null;
                    // When pullConfiguration reached stopImpl, this receiver is already
                    // unregistered, so IllegalArgumentException is expected here.
                    try {
                        mContext.unregisterReceiver(wifiPairingReceiver);
                    } catch (IllegalArgumentException ignore) {
                        // Already unregistered.
                    }
                }
            }
        }
    };

    /**
     * Set when the fetch begins; getDone subtracts it to report the transfer time in milliseconds.
     */
    private long startTransTime;

    private synchronized void pullConfiguration() {
        if (mMasterInfo == null || !mMasterInfo.isDeviceInfoAvailable()) {
            Connection.sendDeployError(true);
            Profiler.sendFail();
            return;
        }
        stopImpl();
        startTransTime = System.currentTimeMillis();
        // The target is "ip:port" from the pairing info. The second argument is always true and
        // the third follows the include_binaries setting, defaulting to false. The anonymous done
        // override routes the reply to getDone.
        mGetSettings = new DxuHttpClient.GetSettings(mMasterInfo.getDeviceIp() + ":" + mMasterInfo.getDevicePort(),
                true,
                Settings.getBoolean("include_binaries", false)) {
            public void done(byte[] result) {
                getDone(result);
            }
        };
    }

    private synchronized void getDone(byte[] result) {
        if (result == null) {
            Log.d("Null config");
            Connection.sendDeployError(true);
            Profiler.sendFail();
            return;
        }

        // The elapsed time is cast to int; for example, a start of 1000 and a current time of 3500
        // report 2500 ms together with the byte count.
        Profiler.sendTransfer((int) (System.currentTimeMillis() - startTransTime), result.length);
        // The reply is decoded as US-ASCII, so any non-ASCII bytes become replacement characters
        // before parsing.
        String conf = new String(result, Charset.forName("US-ASCII"));
        Configuration c = Serialization.toConfig(conf);
        if (c == null) {
            Connection.sendDeployError(true);
            Profiler.sendFail();
            return;
        }

        // clear wifi info first
        DxuComponent.removeWifi(c);

        // re-compose configuration
        conf = Serialization.fromConfig(c);

        // upload new configuration
        int dxuPort = DxuConfig.getDxuHttpPort(mContext);
        // The upload goes to this device's own DXU server on localhost; conf.getBytes() encodes
        // with the platform default charset.
        mUpSettings = new DxuHttpClient.UploadSettings("localhost:" + dxuPort, conf.getBytes()) {
            public void done(byte[] result) {
                upDone(result);
            }
        };
    }

    private synchronized void upDone(byte[] result) {
        if (result == null) {
            Connection.sendDeployError(true);
            Profiler.sendFail("Error in uploadSettings, result null");
            return;
        }

        String str = new String(result, Charset.forName("US-ASCII"));
        // A non-null reply can still report failure, so its text is checked before the deploy is
        // declared complete.
        if (DxuHttpClient.containsError(str)) {
            Log.e("Errors: " + str);
            Connection.sendDeployError(true);
            Profiler.sendFail("Error in uploadSettings, result contains error");
        } else {
            Connection.sendDeployComplete(true);
            Profiler.sendComplete();
        }
    }
}
