/*
 * Checks the rules behind the screens. It covers PairingInfo's setters, availability checks and
 * JSON round trip, and JsonWriter's choice between a static password and the tag_password setting.
 * It also covers Connection's registry returning the first usable policy, and
 * NFC.createMimeRecord's type checks. Tests that change process-wide state, the static password
 * and the registered policies, restore it in finally blocks so later tests start from the same
 * state.
 */
package com.belnozo.tap2deploy;

import static org.junit.Assert.*;

import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.preference.PreferenceManager;

import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ConnectionPolicy;
import com.belnozo.tap2deploy.nfc.JsonWriter;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.wifi.PairingInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.MalformedURLException;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void pairingInfoSettersAndAvailability() throws Exception {
        PairingInfo p = new PairingInfo();
        // An SSID made only of two quote characters counts as no network, so Wi-Fi info is
        // unavailable.
        p.setWifiSsid("\"\"");
        assertFalse(p.isWifiInfoAvailable());
        p.setWifiSsid("Home");
        assertTrue(p.isWifiInfoAvailable());
        p.setWifiPassword("secret1");
        assertFalse(p.isWifiInfoAvailable()); // open network with a password
        p.setWifiSecurity("WPA-PSK");
        // The name "WPA-PSK" is stored as security code 2.
        assertEquals(2, p.getWifiSecurity());
        assertTrue(p.isWifiInfoAvailable());
        // Both a negative code and an unknown name are ignored, so the earlier value 2 survives.
        p.setWifiSecurity(-1);
        p.setWifiSecurity("bogus");
        assertEquals(2, p.getWifiSecurity());
        p.setWifiSecurity("IEEE8021X");
        // "IEEE8021X" maps to code 3.
        assertEquals(3, p.getWifiSecurity());
        p.setWifiPassword("");
        assertFalse(p.isWifiInfoAvailable()); // secured network without a password
        p.setWifiPassword("secret1");

        // An octet above 255 throws MalformedURLException and stores no IP, so pairing info stays
        // unavailable.
        assertThrows(MalformedURLException.class, () -> p.setDxuIp("300.1.1.1"));
        assertFalse(p.isPairingInfoAvailable());
        p.setDxuIp("192.168.1.5");
        p.setDxuPort("3453");
        // A non-numeric and a negative port are both ignored; the 3453 set from the string
        // survives.
        p.setDxuPort("abc");
        p.setDxuPort(-1);
        assertEquals(3453, p.getDxuPort());
        assertTrue(p.isPairingInfoAvailable());
        // A MAC with three octets throws; direct info needs a full six-octet MAC plus a device
        // port.
        assertThrows(MalformedURLException.class, () -> p.setMac("00:11:22"));
        assertFalse(p.isDirectInfoAvailable());
        p.setMac("00:11:22:aa:bb:cc");
        p.setDevicePort("4000");
        assertTrue(p.isDirectInfoAvailable());
        // MAC and device port are not enough for device info.
        assertFalse(p.isDeviceInfoAvailable());
        // "yes" is not read as true: binaries become present but false.
        p.setBinaries("yes");
        assertTrue(p.isBinaryAvailable());
        assertFalse(p.isBinaries());
        // An empty manifest counts as absent, so the JSON below has no manifest key.
        p.setManifest("");
        assertFalse(p.isManifestAvailable());

        JSONObject json = p.toJsonObject();
        // Only fields that were set appear, under one-letter keys in the order s, w, x, i, p, m,
        // r, b; security is a number, and the ports are numbers.
        assertEquals("{\"s\":\"Home\",\"w\":\"secret1\",\"x\":3,\"i\":\"192.168.1.5\",\"p\":3453,"
                + "\"m\":\"00:11:22:aa:bb:cc\",\"r\":4000,\"b\":false}", json.toString());
        // Parsing the JSON back and serializing it again must give the identical string.
        PairingInfo back = new PairingInfo(json.toString());
        assertEquals(json.toString(), back.toJson());
    }

    @Test
    public void jsonWriterPasswordFallbacks() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // JsonWriter reads the tag_password setting through Settings, which needs the context set
        // first.
        Settings.setContext(app);
        JSONObject json = new JSONObject().put("s", "Home").put("x", 2);
        try {
            // With neither a static password nor the setting, toString returns the plain JSON, and
            // fromString parses it directly.
            JsonWriter.setPassword(null);
            String plain = JsonWriter.toString(json);
            assertEquals(json.toString(), plain);
            assertEquals("Home", JsonWriter.fromString(plain).getString("s"));

            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tag_password", "pw1").commit();
            // The setting alone turns on encryption: the SSID no longer appears in the output, yet
            // fromString still decrypts it.
            String bySetting = JsonWriter.toString(json);
            assertFalse(bySetting.contains("Home"));
            assertEquals("Home", JsonWriter.fromString(bySetting).getString("s"));

            PreferenceManager.getDefaultSharedPreferences(app).edit().remove("tag_password").commit();
            // With the setting removed, the static password does the encryption instead.
            JsonWriter.setPassword(new Glob().generate().set("pw2"));
            String byStatic = JsonWriter.toString(json);
            assertFalse(byStatic.contains("Home"));
            assertEquals("Home", JsonWriter.fromString(byStatic).getString("s"));
            // a setting that doesn't fit falls back to the static password
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tag_password", "pw1").commit();
            assertEquals("Home", JsonWriter.fromString(byStatic).getString("s"));

            JsonWriter.setPassword(new Glob().generate().set("wrong"));
            // Neither the pw1 setting nor the new static password decrypts the text, so fromString
            // returns null rather than throwing.
            assertNull(JsonWriter.fromString(byStatic));
        } finally {
            // Clearing the static password keeps later tests in the unencrypted case.
            JsonWriter.setPassword(null);
        }
    }

    /**
     * Stub policy whose enabled, supported and reachable flags are fixed by the constructor, so a
     * test can make each check in getPolicyForRemote pass or fail; id and name share one value.
     */
    static class TestPolicy extends ConnectionPolicy {
        final boolean supported, reachable;

        TestPolicy(String name, boolean enabled, boolean supported, boolean reachable) {
            this.id = name;
            this.name = name;
            this.enabled = enabled;
            this.supported = supported;
            this.reachable = reachable;
        }

        @Override public boolean isSupported() { return supported; }
        /**
         * Always available, so only the three constructor flags decide whether the policy is
         * usable.
         */
        @Override public boolean isAvailable() { return true; }
        @Override public boolean canConnectTo(NfcMessage msg) { return reachable; }
        @Override public NdefMessage createNdefMessage() { return null; }
        @Override public void send(NdefMessage m) { }
        @Override public byte[] receive(NfcMessage msg) { return null; }
        @Override public void stop() { }
    }

    @Test
    public void policyForRemoteIsFirstUsable() {
        // The registry is shared process-wide, so it is saved here and re-registered in finally.
        ConnectionPolicy[] saved = Connection.getAvailablePolicies();
        Connection.clearPolicy();
        try {
            TestPolicy first = new TestPolicy("first", true, true, true);
            Connection.registerPolicy(new TestPolicy("disabled", false, true, true));
            Connection.registerPolicy(new TestPolicy("unsupported", true, false, true));
            Connection.registerPolicy(new TestPolicy("unreachable", true, true, false));
            Connection.registerPolicy(first);
            Connection.registerPolicy(new TestPolicy("second", true, true, true));
            // Registration order decides: the disabled, unsupported and unreachable policies come
            // first and are skipped, and the first usable one wins over the later "second".
            assertSame(first, Connection.getPolicyForRemote(null));
            Connection.unregisterPolicy(first);
            // After the winner is unregistered, the next usable policy in order is returned.
            assertEquals("second", Connection.getPolicyForRemote(null).getName());
            Connection.clearPolicy();
            // An empty registry yields null.
            assertNull(Connection.getPolicyForRemote(null));
        } finally {
            Connection.clearPolicy();
            for (ConnectionPolicy p : saved) {
                Connection.registerPolicy(p);
            }
        }
    }

    @Test
    public void mimeRecordChecks() {
        // A null type throws NullPointerException, not IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> NFC.createMimeRecord(null, "{}"));
        // An empty type, a missing type before the slash and a missing subtype are each rejected.
        for (String bad : new String[] { "", "/json", "text/" }) {
            assertThrows(bad, IllegalArgumentException.class, () -> NFC.createMimeRecord(bad, "{}"));
        }
        // The type is trimmed, lower-cased and stripped of parameters: " Application/JSON;
        // charset=UTF-8" becomes "application/json", while the payload is stored as given.
        NdefRecord r = NFC.createMimeRecord(" Application/JSON; charset=UTF-8", "{}");
        assertEquals(NdefRecord.TNF_MIME_MEDIA, r.getTnf());
        assertEquals("application/json", new String(r.getType()));
        assertEquals("{}", new String(r.getPayload()));
    }
}
