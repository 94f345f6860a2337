/*
 * Registers callbacks with UpdateWifiReceiver, then has PairingConfig ask DXU for Wi-Fi info three
 * times, with DxuStandIn answering by broadcast. The first request runs with Wi-Fi off, so the
 * answer carries wifistatus instead of pairing data. The next two requests run while the phone is
 * connected to Home. The expected list holds exactly one entry per distinct callback.
 */
package com.belnozo.tap2deploy.wifi;

import static com.belnozo.tap2deploy.TestPhone.idle;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.belnozo.dxusdk.PairingConfig;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** DXU's UPDATE_WIFI answer reaches every waiting callback once; an error keeps them waiting. */
@RunWith(RobolectricTestRunner.class)
public class UpdateWifiReceiverTest {

    @Test
    public void wifiInfoReachesEachWaitingCallbackOnce() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceStandIn.setUp(app);
        DxuStandIn dxu = new DxuStandIn(app);
        dxu.start();
        try {
            final List<String> got = new ArrayList<String>();
            WiFi.RequestWifiInfo first = info -> got.add("1 " + info.toJson());
            WiFi.RequestWifiInfo second = info -> got.add("2 " + info.toJson());
            UpdateWifiReceiver.addWifiCallback(first);
            UpdateWifiReceiver.addWifiCallback(second);
            // Registering first a second time must not make it fire twice.
            UpdateWifiReceiver.addWifiCallback(first);

            WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            wm.setWifiEnabled(false);
            PairingConfig.tap2DeployUpdateWifi(app); // Wi-Fi off: DXU answers with wifistatus
            idle();
            assertEquals(0, got.size());

            wm.setWifiEnabled(true);
            DeviceStandIn.connectWifi(app, "Home", "secret1", 2);
            PairingConfig.tap2DeployUpdateWifi(app);
            idle();
            // A second answer after the callbacks have fired must leave got unchanged.
            PairingConfig.tap2DeployUpdateWifi(app);
            idle();
            assertEquals("[1 {\"s\":\"Home\",\"w\":\"secret1\",\"x\":2}, 2 {\"s\":\"Home\",\"w\":\"secret1\",\"x\":2}]",
                    got.toString());
        } finally {
            // Stopping in finally keeps the HTTP server and receiver from outliving a failed
            // assertion.
            dxu.stop();
        }
    }
}
