/*
 * Checks what Tap2Deploy does at start when NFC is present but switched off. With the default
 * shadow the adapter ends up enabled and no other activity is started. With RefusingNfcAdapter,
 * whose enable returns false, the activity starts the system wireless settings instead. adapterOff
 * runs before each activity is built, so the check made at start sees NFC off.
 */
package com.belnozo.tap2deploy.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.belnozo.tap2deploy.Tap2Deploy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcSwitchTest {

    /** A device whose NFC switch refuses to turn on. */
    @Implements(NfcAdapter.class)
    public static class RefusingNfcAdapter extends ShadowNfcAdapter {
        /**
         * Enabling always reports failure and leaves the adapter off, which forces the fallback to
         * the wireless settings.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    @Test
    public void nfcOffIsSwitchedOnAtStart() {
        adapterOff();
        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class).setup().get();
        // Reads the app's static NFC.nfcAdapter, the adapter it switched on; no other activity may
        // have been started.
        assertTrue(NFC.nfcAdapter.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(shadows = RefusingNfcAdapter.class)
    public void refusedSwitchOpensWirelessSettings() {
        adapterOff();
        Tap2Deploy activity = Robolectric.buildActivity(Tap2Deploy.class).setup().get();
        assertEquals("android.settings.WIRELESS_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static void adapterOff() {
        Context app = RuntimeEnvironment.getApplication();
        // The package manager reports the NFC feature while the default adapter is disabled, the
        // state both tests start from.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
    }
}
