/*
 * Checks WifiAccessPoint on a Robolectric platform whose ConnectivityManager shadow reports
 * tethering as unsupported. The access point is built over the app context with a radio button,
 * then probed for support and asked to start and stop a hotspot. It is also fed AP state
 * broadcasts, which should disable the button while the hotspot is enabling and re-enable it once
 * enabled. Wi-Fi must stay on throughout. A second instance, over a context with no Wi-Fi service,
 * checks the fallback answer.
 */
package com.belnozo.tap2deploy.wifi;

import static com.belnozo.tap2deploy.TestPhone.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiAccessPointTest.NoTethering.class)
public class WifiAccessPointTest {

    /** Robolectric's TetheringManager waits forever for its service: the platform answers no. */
    @Implements(ConnectivityManager.class)
    public static class NoTethering extends ShadowConnectivityManager {
        @Implementation
        protected boolean isTetheringSupported() {
            // The answer is fixed, so the call returns at once instead of reaching Robolectric's
            // TetheringManager.
            return false;
        }
    }

    @Test
    public void hotspotCallsReportFalseWherePlatformLacksThem() {
        Context app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on before the hotspot calls, so the later checks show the calls leave
        // it on.
        wifi.setWifiEnabled(true);
        RadioButton button = new RadioButton(app);
        WifiAccessPoint ap = new WifiAccessPoint(app, button);

        assertFalse(ap.isSupported());
        WifiConfiguration conf = new WifiConfiguration();
        // The SSID is wrapped in quotes, the form the platform keeps.
        conf.SSID = "\"Hotspot\"";
        assertFalse(ap.startAp(conf)); // SDK 35 has no setWifiApEnabled
        assertTrue(wifi.isWifiEnabled());

        // The action and extra names are read from the instance itself, so the broadcast matches
        // what it listens for.
        apState(app, ap, ap.WIFI_AP_STATE_ENABLING);
        assertFalse(button.isEnabled());
        apState(app, ap, ap.WIFI_AP_STATE_ENABLED);
        assertTrue(button.isEnabled());

        ap.stopAp();
        assertTrue(wifi.isWifiEnabled());

        Context noWifi = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the Wi-Fi service is hidden; every other service passes through to the app
                // context.
                return Context.WIFI_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        // A null button is enough here because only isSupported is called.
        assertTrue(new WifiAccessPoint(noWifi, null).isSupported()); // can't ask: taken as supported
    }

    private static void apState(Context app, WifiAccessPoint ap, int state) {
        app.sendBroadcast(new Intent(ap.WIFI_AP_STATE_CHANGED_ACTION).putExtra(ap.EXTRA_WIFI_AP_STATE, state));
        // Runs pending work so the broadcast has been handled before the caller checks the button.
        idle();
    }
}
