/*
 * Exercises the tag card of Tap2Deploy writing the provisioning record. Each test joins the device
 * to Wi-Fi "Office" through DeviceStandIn and starts a DxuStandIn whose settings supply the
 * pairing IP, ports and manifest. It then opens the tag card from the menu or the plug-in intent,
 * taps a writable NfcTagStandIn and clicks through the dialogs. The written tag must hold one
 * application/json MIME record, read back by onlyJsonRecord. The flows cover confirming,
 * overriding when pairing is missing, no network leading to Wi-Fi settings, writing without
 * confirmation, and plug-in extras replacing the current network.
 */
package com.belnozo.tap2deploy;

import static com.belnozo.tap2deploy.TestPhone.clickLatest;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static com.belnozo.tap2deploy.TestPhone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.belnozo.dxusdk.utility.EncryptorDecryptor;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.standin.NfcTagStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.nio.charset.StandardCharsets;

/** The provisioning tag on the tag card, its confirm setting and the plug-in extras. */
@RunWith(RobolectricTestRunner.class)
public class TagFragmentTest {

    Context app;
    DxuStandIn dxu;
    /**
     * A fresh writable blank tag for each test, since JUnit builds a new instance per test method.
     */
    NfcTagStandIn tag = NfcTagStandIn.create(true);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DeviceStandIn.setUp(app);
        // Security code 2 is the "x":2 expected in every payload below.
        DeviceStandIn.connectWifi(app, "Office", "officepass", 2);
        dxu = new DxuStandIn(app);
        // Started before each test's activity is built and stopped in tearDown.
        dxu.start();
    }

    @After
    public void tearDown() {
        dxu.stop();
    }

    @Test
    public void tapWritesNetworkPairingAndManifestEncrypted() {
        // With a service port set, the JSON "p" carries 4000 rather than the pairing port 3455,
        // and "q" carries the manifest; without a service port, "p" is the pairing port, as the
        // no-confirm test shows.
        dxu.setSetting(DxuStandIn.KEY_PAIRING_IP, "192.168.1.20");
        dxu.setSetting(DxuStandIn.KEY_PAIRING_PORT, 3455);
        dxu.setSetting(DxuStandIn.KEY_MANIFEST, "kiosk.xml");
        dxu.setSetting(DxuStandIn.KEY_SERVICE_PORT, 4000);
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class).setup();
        shadowOf(c.get()).clickMenuItem(R.id.item_write_tag);
        idle();
        ((EditText) c.get().findViewById(R.id.edit_createtag_password)).setText("s3cret");

        tap(c, tag.tapIntent());
        // The tap only opens the confirm dialog; nothing is written before Write.
        assertNull(tag.getMessage());
        ShadowChoreographer.setPaused(true); // no frames: the status colour does not fade
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Write

        String payload = onlyJsonRecord();
        assertEquals("{\"s\":\"Office\",\"w\":\"officepass\",\"x\":2,\"i\":\"192.168.1.20\",\"p\":4000,\"q\":\"kiosk.xml\"}",
                EncryptorDecryptor.decrypt(payload, "s3cret"));
        ImageView ui = (ImageView) c.get().findViewById(R.id.write_background);
        // A successful write turns the card's write indicator green.
        assertEquals(R.drawable.background_green, shadowOf(ui.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutDxuPairingOverrideWritesWifiOnly() {
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class).setup();
        shadowOf(c.get()).clickMenuItem(R.id.item_write_tag);
        idle();

        tap(c, tag.tapIntent());
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Write
        assertEquals(app.getString(R.string.dxu_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertNull(tag.getMessage());
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Override

        // Override writes only the Wi-Fi keys s, w and x.
        assertEquals("{\"s\":\"Office\",\"w\":\"officepass\",\"x\":2}", onlyJsonRecord());
    }

    /** Also after the first tap's dialog was cancelled with the back key. */
    @Test
    public void withoutNetworkOffersWifiSettings() {
        // Removing the Wi-Fi network info leaves the card with no network to write.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class).setup();
        shadowOf(c.get()).clickMenuItem(R.id.item_write_tag);
        idle();

        tap(c, tag.tapIntent());
        AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the first dialog must not stop the next tap from building a new one.
        cancelled.cancel();
        idle();
        tap(c, tag.tapIntent());
        assertNotSame(cancelled, ShadowAlertDialog.getLatestAlertDialog());
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Write
        assertEquals(app.getString(R.string.goto_wifi_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickLatest(AlertDialog.BUTTON_POSITIVE); // OK
        // OK on that dialog starts the system Wi-Fi settings action.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(c.get()).getNextStartedActivity().getAction());
        assertNull(tag.getMessage());
    }

    /** Override when the network is gone by then offers the Wi-Fi settings and writes nothing. */
    @Test
    public void overrideWithoutNetworkOffersWifiSettings() {
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class).setup();
        shadowOf(c.get()).clickMenuItem(R.id.item_write_tag);
        idle();

        tap(c, tag.tapIntent());
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Write
        assertEquals(app.getString(R.string.dxu_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The network is dropped between the dxu_not_found dialog and Override, so the result
        // shows the network is checked again when Override is pressed.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Override
        assertEquals(app.getString(R.string.goto_wifi_settings),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(tag.getMessage());
    }

    /** With tag_writer_confirm off the tag is written at once. */
    @Test
    public void confirmOffWritesWithoutDialog() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tag_writer_confirm", false).commit();
        dxu.setSetting(DxuStandIn.KEY_PAIRING_IP, "192.168.1.20");
        dxu.setSetting(DxuStandIn.KEY_PAIRING_PORT, 3455);
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class).setup();
        shadowOf(c.get()).clickMenuItem(R.id.item_write_tag);
        idle();

        tap(c, tag.tapIntent());
        // No dialog is created at all; the tap writes at once, and "p" is the pairing port because
        // no service port is set.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("{\"s\":\"Office\",\"w\":\"officepass\",\"x\":2,\"i\":\"192.168.1.20\",\"p\":3455}", onlyJsonRecord());
    }

    /** The PLUGIN launch's extras, not the current network, go to the tapped tag. */
    @Test
    public void pluginLaunchWritesItsExtras() {
        // Extras arrive as strings: "x" "2" and "p" "3456" become numbers, and the URL-encoded
        // "lab%20pass" is written as "lab pass".
        Intent plugin = new Intent(Tap2Deploy.TAP_2_DEPLOY_PLUGIN_ACTION).setClassName(app, Tap2Deploy.class.getName())
                .putExtra("s", "Lab").putExtra("w", "lab%20pass").putExtra("x", "2")
                .putExtra("i", "10.0.0.5").putExtra("p", "3456");
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class, plugin).setup();
        idle();

        tap(c, tag.tapIntent());
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Write
        assertEquals("{\"s\":\"Lab\",\"w\":\"lab pass\",\"x\":2,\"i\":\"10.0.0.5\",\"p\":3456}", onlyJsonRecord());
    }

    /**
     * Requires exactly one MIME record of type application/json and returns its payload as
     * US-ASCII; throws NullPointerException if the tag was never written.
     */
    String onlyJsonRecord() {
        NdefMessage m = tag.getMessage();
        assertEquals(1, m.getRecords().length);
        NdefRecord r = m.getRecords()[0];
        assertEquals(NdefRecord.TNF_MIME_MEDIA, r.getTnf());
        assertEquals("application/json", new String(r.getType(), StandardCharsets.US_ASCII));
        return new String(r.getPayload(), StandardCharsets.US_ASCII);
    }
}
