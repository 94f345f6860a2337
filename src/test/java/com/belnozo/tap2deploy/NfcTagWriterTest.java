/*
 * Checks the dialog that NFC.writeNdefTag puts up inside TagWriterAdvanced, and what lands on a
 * NfcTagStandIn tag. With confirmation on, a tap only updates the dialog and the Write button
 * writes the text record. With tag_writer_confirm false, a tap writes at once: a read-only tag
 * leaves the dialog open and a writable one closes it. Each step that commits fragments or shows
 * dialogs is followed by idle() so the looper has run before the assertions.
 */
package com.belnozo.tap2deploy;

import static com.belnozo.tap2deploy.TestPhone.idle;
import static com.belnozo.tap2deploy.TestPhone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.nfc.NdefRecord;
import android.preference.PreferenceManager;

import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.nfc.NFC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

/** NFC.writeNdefTag shows NfcTagWriter, which writes the text to the tag in the field. */
@RunWith(RobolectricTestRunner.class)
public class NfcTagWriterTest {

    /**
     * Controller for the host activity, kept so a test can call recreate() as on a configuration
     * change.
     */
    ActivityController<TagWriterAdvanced> c;

    @Before
    public void setUp() {
        DeviceStandIn.setUp(RuntimeEnvironment.getApplication());
        c = Robolectric.buildActivity(TagWriterAdvanced.class).setup();
        idle();
    }

    /** Also when the framework re-creates the dialog, e.g. on rotation; the text reads back from the tag. */
    @Test
    public void writesTextAfterWriteWhenConfirming() {
        NFC.writeNdefTag("hello tag");
        idle();
        // The dialog is already showing when the activity is re-created, so the assertions below
        // act on the dialog restored after recreation.
        c.recreate();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Write stays disabled until a tag has been tapped.
        assertFalse(d.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        NfcTagStandIn tag = NfcTagStandIn.create(true);
        tap(c, tag.tapIntent());
        // A blank writable tag sets the title to tag_writer_found_empty, and the tap alone writes
        // nothing.
        assertEquals(c.get().getString(R.string.tag_writer_found_empty), shadowOf(d).getTitle());
        assertNull(tag.getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        NdefRecord r = tag.getMessage().getRecords()[0];
        assertEquals(NdefRecord.createTextRecord("en", "hello tag"), r);
        // After the write succeeds, the dialog fragment is removed, so its tag no longer resolves.
        assertNull(c.get().getFragmentManager().findFragmentByTag("TagWriterDialog"));

        // A second tap reads the tag back, and NFC.getNfcMessage yields the same text, so the
        // record round-trips.
        tap(c, tag.tapIntent());
        assertEquals("hello tag", NFC.getNfcMessage().getBody());
    }

    @Test
    public void withoutConfirmationWritesOnTapAndWaitsAfterAFailedWrite() {
        // Turning confirmation off makes the next tap write without waiting for the Write button.
        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putBoolean("tag_writer_confirm", false).commit();
        NFC.writeNdefTag("{\"s\":\"Lab\"}", "application/json");
        idle();

        // create(false) gives a read-only tag; the write fails, the tag stays empty, and the
        // dialog stays added, waiting for another tag.
        NfcTagStandIn readOnly = NfcTagStandIn.create(false);
        tap(c, readOnly.tapIntent());
        assertNull(readOnly.getMessage());
        assertTrue(c.get().getFragmentManager().findFragmentByTag("TagWriterDialog").isAdded());

        NfcTagStandIn tag = NfcTagStandIn.create(true);
        tap(c, tag.tapIntent());
        NdefRecord r = tag.getMessage().getRecords()[0];
        // The second argument to writeNdefTag becomes the record's MIME type, and the text is
        // stored unchanged as the payload.
        assertEquals("application/json", new String(r.getType(), StandardCharsets.US_ASCII));
        assertEquals("{\"s\":\"Lab\"}", new String(r.getPayload(), StandardCharsets.US_ASCII));
        assertNull(c.get().getFragmentManager().findFragmentByTag("TagWriterDialog"));
    }
}
