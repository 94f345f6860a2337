/*
 * Turns the device into a Wi-Fi hotspot by calling hidden WifiManager and ConnectivityManager
 * members through reflection. The constructor resolves the hidden AP constants and Method handles
 * once. startAp turns off client Wi-Fi, remembering its SSID, and enables the AP. A receiver
 * tracks AP state and disables the RadioButton during transitions. stopAp disables the AP and
 * restores Wi-Fi, and a one-shot receiver reconnects to the remembered network once Wi-Fi is
 * enabled again. Expected order: construct, startAp, stopAp.
 */
package com.belnozo.tap2deploy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.RadioButton;

import com.belnozo.tap2deploy.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class WifiAccessPoint {
    WifiManager mWifiManager;
    Context context;
    RadioButton mButton;
    /**
     * SSID as returned by getConnectionInfo, compared directly with WifiConfiguration.SSID when
     * reconnecting.
     */
    String oldWifiSsid;
    /**
     * Set in the constructor and overwritten by each startAp; stopAp uses it to decide whether to
     * restore Wi-Fi.
     */
    boolean wasWifiEnabled;
    ConnectivityManager connectivityManager;
    /**
     * One-shot receiver: on the first ENABLED state it unregisters itself and reconnects to the
     * remembered network. The unregister is guarded because it throws IllegalArgumentException if
     * the receiver is already unregistered.
     */
    public BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    try {
                        context.unregisterReceiver(this);
                    } catch (IllegalArgumentException e) {
                    }

                    for (WifiConfiguration conf : mWifiManager.getConfiguredNetworks()) {
                        if (conf.SSID.equals(oldWifiSsid)) {
                            mWifiManager.enableNetwork(conf.networkId, true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Forwards AP state changes; a missing state extra defaults to the FAILED value.
     */
    public BroadcastReceiver wifiApReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(WIFI_AP_STATE_CHANGED_ACTION)) {
                int state = intent.getIntExtra(EXTRA_WIFI_AP_STATE, WIFI_AP_STATE_FAILED);
                handleWifiApStateChanged(state);
            }
        }
    };

    /**
     * Hidden constants read by reflection; they keep their default null or 0 if the lookup fails.
     */
    String WIFI_AP_STATE_CHANGED_ACTION;
    String EXTRA_WIFI_AP_STATE;

    int WIFI_AP_STATE_DISABLING;
    int WIFI_AP_STATE_DISABLED;
    int WIFI_AP_STATE_ENABLING;
    int WIFI_AP_STATE_ENABLED;
    int WIFI_AP_STATE_FAILED;

    /**
     * Looked up in order within one try, so a missing method leaves it and every later handle null
     * while earlier ones stay set.
     */
    Method isTetheringSupported = null;
    Method setWifiApEnabled = null;
    Method getWifiApState = null;
    Method isWifiApEnabled = null;
    Method getWifiApConfiguration = null;
    Method setWifiApConfiguration = null;


    public WifiAccessPoint(Context c, RadioButton button) {
        context = c;

        // A fallback RadioButton ensures state updates always have a non-null target.
        mButton = button != null ? button : new RadioButton(c);
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        if (mWifiManager == null) {
            Log.w("WiFi not available on this device!");
            // Returning early leaves connectivityManager, the constants and the Method handles
            // unset.
            return;
        }

        connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);

        wasWifiEnabled = mWifiManager.isWifiEnabled();

        try {
            // These are static fields, so the instance passed to get is ignored.
            WIFI_AP_STATE_CHANGED_ACTION = (String) WifiManager.class.getField("WIFI_AP_STATE_CHANGED_ACTION").get(mWifiManager);
            EXTRA_WIFI_AP_STATE = (String) WifiManager.class.getField("EXTRA_WIFI_AP_STATE").get(mWifiManager);

            WIFI_AP_STATE_DISABLING = (int) WifiManager.class.getField("WIFI_AP_STATE_DISABLING").get(mWifiManager);
            WIFI_AP_STATE_DISABLED = (int) WifiManager.class.getField("WIFI_AP_STATE_DISABLED").get(mWifiManager);
            WIFI_AP_STATE_ENABLING = (int) WifiManager.class.getField("WIFI_AP_STATE_ENABLING").get(mWifiManager);
            WIFI_AP_STATE_ENABLED = (int) WifiManager.class.getField("WIFI_AP_STATE_ENABLED").get(mWifiManager);
            WIFI_AP_STATE_FAILED = (int) WifiManager.class.getField("WIFI_AP_STATE_FAILED").get(mWifiManager);
        } catch (NoSuchFieldException nsfException) {
            nsfException.printStackTrace();
        } catch (IllegalArgumentException iaException) {
            iaException.printStackTrace();
        } catch (IllegalAccessException iaException) {
            iaException.printStackTrace();
        }

        try {
            isTetheringSupported = ConnectivityManager.class.getDeclaredMethod("isTetheringSupported");
            setWifiApEnabled = WifiManager.class.getDeclaredMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
            getWifiApState = WifiManager.class.getDeclaredMethod("getWifiApState");
            isWifiApEnabled = WifiManager.class.getDeclaredMethod("isWifiApEnabled");
            getWifiApConfiguration = WifiManager.class.getDeclaredMethod("getWifiApConfiguration");
            setWifiApConfiguration = WifiManager.class.getDeclaredMethod("setWifiApConfiguration", WifiConfiguration.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            Log.w("Can't find a method!");
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();
        }



    }

    /**
     * Returns the platform answer. An exception thrown inside the call gives false, while a
     * missing method or an access or argument failure is logged and treated as supported.
     */
    public boolean isSupported() {
        try {
            if (isTetheringSupported != null)
                return (boolean) isTetheringSupported.invoke(connectivityManager);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return false;
        }

        Log.i("Can't call 'isTetheringSupported' but consider it supported for compatibility");
        return true;
    }

    public boolean startAp(WifiConfiguration config) {
        try {
            // Registered before enabling so the ENABLING and ENABLED states reach the RadioButton;
            // an IllegalArgumentException is ignored.
            context.registerReceiver(wifiApReceiver,
                    new IntentFilter(WIFI_AP_STATE_CHANGED_ACTION));
        } catch (IllegalArgumentException e) {
        }


        if (setWifiApEnabled == null) {
            return false;
        } else {
            Log.d("Starting AP...");

            try {
                // Takes a snapshot of the Wi-Fi state and SSID before turning client Wi-Fi off;
                // stopAp relies on both.
                wasWifiEnabled = mWifiManager.isWifiEnabled();
                if (wasWifiEnabled) {
                    oldWifiSsid = mWifiManager.getConnectionInfo().getSSID();
                    Log.d("Turning off wifi");
                    mWifiManager.setWifiEnabled(false);
                }
                boolean apEnabled = (boolean) setWifiApEnabled.invoke(mWifiManager, config, true);
                if (apEnabled) {
                    Log.d("Enabling AP");
                    return true;
                } else {
                    Log.d("Can't enable AP");
                }
            } catch (IllegalArgumentException ie) {
                ie.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            // No hotspot came up, so client Wi-Fi is turned back on if startAp turned it off.
            if (wasWifiEnabled) {
                enableOldNetwork();
            }
        }
        return false;
    }

    public  void stopAp() {
        Log.d("Stopping AP...");
        try {
            // The RadioButton is re-enabled in finally, whatever the unregister does, because
            // no further AP state updates will arrive.
            context.unregisterReceiver(wifiApReceiver);
        } catch (IllegalArgumentException e) {
        } finally {
            mButton.setEnabled(true);
        }

        if (setWifiApEnabled != null) {
            try {
                int apState = (int) getWifiApState.invoke(mWifiManager);
                // Skips disabling when the AP is already off or going off.
                if (apState == WIFI_AP_STATE_DISABLED || apState == WIFI_AP_STATE_DISABLING) {
                    Log.d("AP already off");
                }
                else {
                    // An empty configuration is passed because only the false flag matters for
                    // disabling.
                    boolean apDisabled = (boolean) setWifiApEnabled.invoke(mWifiManager, new WifiConfiguration(), false);
                    if (apDisabled) {
                        Log.d("Disabling AP");
                        if (wasWifiEnabled) {
                            Log.d("Re-enabling WiFi");
                            enableOldNetwork();
                        }
                        else
                        {
                            mWifiManager.setWifiEnabled(false);
                        }
                    } else {
                        Log.d("Can't disable AP");
                    }
                }
            } catch (IllegalArgumentException ie) {
                ie.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns Wi-Fi on and registers wifiReceiver, which reconnects to the remembered network once
     * the ENABLED broadcast arrives.
     */
    private void enableOldNetwork(){
        mWifiManager.setWifiEnabled(true);
        // Registration is skipped only when the remembered SSID is an empty string.
        if (oldWifiSsid == null || oldWifiSsid.length() != 0) {
            context.registerReceiver(wifiReceiver, new IntentFilter(
                    WifiManager.WIFI_STATE_CHANGED_ACTION));
        }
    }

    /**
     * Disables the RadioButton during ENABLING and DISABLING and enables it for settled, failed or
     * unknown states.
     */
    private  void handleWifiApStateChanged(int state) {
        if (state == WIFI_AP_STATE_ENABLING) {
            Log.d("Enabling");
            mButton.setEnabled(false);
        } else if (state == WIFI_AP_STATE_ENABLED) {
            Log.d("Enabled");
            mButton.setEnabled(true);
        } else if (state == WIFI_AP_STATE_DISABLING) {
            Log.d("Disabling");
            mButton.setEnabled(false);
        } else if (state == WIFI_AP_STATE_DISABLED) {
            Log.d("Disabled");
            mButton.setEnabled(true);
        } else {
            Log.d("Else");
            mButton.setEnabled(true);
        }
    }
}
