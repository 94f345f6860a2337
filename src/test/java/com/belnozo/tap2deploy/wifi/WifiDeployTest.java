package com.belnozo.tap2deploy.wifi;

import static com.belnozo.tap2deploy.TestPhone.deployStatuses;
import static com.belnozo.tap2deploy.TestPhone.jsonMessage;
import static com.belnozo.tap2deploy.TestPhone.launch;
import static com.belnozo.tap2deploy.TestPhone.password;
import static com.belnozo.tap2deploy.TestPhone.refs;
import static com.belnozo.tap2deploy.TestPhone.tap;
import static com.belnozo.tap2deploy.TestPhone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.values.BooleanValue;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.dxusdk.utility.EncryptorDecryptor;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;
import com.belnozo.tap2deploy.TestPhone;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.settings.DxuComponent;
import com.belnozo.tap2deploy.util.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A slave on the master's Wi-Fi network gets the master's {d, r, s, w, x} by NFC push,
 * pulls the master DXU's settings, drops the Wi-Fi network value and uploads the rest to its own
 * DXU, then reports the receive as complete. An encrypted message opens with the password typed
 * in PasswordDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDeployTest {

    @Test
    public void slaveReceivesMasterSettingsOverWifi() throws Exception {
        deploy("Lab", null, null);
    }

    /** A password typed in PasswordDialog opens the message though the tag password setting holds another. */
    @Test
    public void typedPasswordOpensMessageBesideOtherTagPassword() throws Exception {
        deploy("Lab", "Quay#5521", "Kelp-0307");
    }

    /** A slave on another network pulls once DXU has joined the master's, not on the network it was on. */
    @Test
    public void slaveOnAnotherNetworkPullsAfterDxuJoinsMasters() throws Exception {
        deploy("Cafe", null, null);
    }

    void deploy(String phoneNetwork, String tagPassword, String typed) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceStandIn.setUp(app);
        DeviceStandIn.connectWifi(app, phoneNetwork, "labpass1", 2);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tag_password", tagPassword).commit();

        DxuStandIn slaveDxu = new DxuStandIn(app);
        DxuStandIn masterDxu = new DxuStandIn(app, false);
        slaveDxu.start();
        masterDxu.start();
        try {
            Configuration master = new Configuration();
            master.getValues().add(new StringValue("DeviceName", "Counter 3"));
            master.getValues().add(new BooleanValue("KioskMode", true));
            master.getValues().add(new StringValue(DxuComponent.DXU_KEY_NETWORKS, "Lab"));
            masterDxu.setDocument(master);

            List<Integer> statuses = deployStatuses();
            TestPhone.forgetWifiManager();
            ActivityController<Tap2Deploy> slave = launch();
            Manager.resetConnections(); // policies of an earlier test hold that test's activity

            String json = "{\"d\":\"127.0.0.1\",\"r\":" + masterDxu.getPort()
                    + ",\"s\":\"Lab\",\"w\":\"labpass1\",\"x\":2}";
            if (typed != null) {
                json = EncryptorDecryptor.encrypt(json, typed);
            }
            tap(slave, NfcTagStandIn.pushIntent(jsonMessage(json)));
            if (typed != null) {
                password(typed);
            }
            waitFor(() -> !statuses.isEmpty());

            assertEquals("deploy_finish statuses", "[" + Connection.STATUS_RECEIVE_COMPLETE + "]", statuses.toString());
            assertEquals("[DeviceName, KioskMode]", refs(slaveDxu.getDocument()).toString());
            assertEquals("Counter 3", ((StringValue) slaveDxu.getDocument().getValues().get(0)).getValue());
            assertTrue(masterDxu.getRequests().toString(),
                    masterDxu.getRequests().get(0).startsWith("GET /getSettings?valuesOnly=true"));
        } finally {
            masterDxu.stop();
            slaveDxu.stop();
        }
    }
}
