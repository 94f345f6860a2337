/*
 * Drives TagWriterAdvanced's list of key/value rows, each a StringPair in R.id.pair_list with key,
 * value, key-picker and delete views. Rows are filled by hand and written encrypted to a tapped
 * tag, and the same rows become the text/json message NFC.createNdefMessage builds. A written
 * tag's rows can be loaded back with its password or overwritten. The helpers reach rows by child
 * position in the ListView, then run the looper after clicks.
 */
package com.belnozo.tap2deploy;

import static com.belnozo.tap2deploy.TestPhone.clickLatest;
import static com.belnozo.tap2deploy.TestPhone.idle;
import static com.belnozo.tap2deploy.TestPhone.jsonMessage;
import static com.belnozo.tap2deploy.TestPhone.password;
import static com.belnozo.tap2deploy.TestPhone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.ListView;

import com.belnozo.dxusdk.utility.EncryptorDecryptor;
import com.belnozo.standin.DeviceStandIn;
import com.belnozo.standin.NfcTagStandIn;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.util.StringPair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

/** The advanced tag writer's rows, written to a tag, edited from one, pushed to a device. */
@RunWith(RobolectricTestRunner.class)
public class TagWriterAdvancedTest {

    ActivityController<TagWriterAdvanced> c;
    /**
     * Looked up once after setup; edit and click index its children.
     */
    ListView list;

    @Before
    public void setUp() {
        DeviceStandIn.setUp(RuntimeEnvironment.getApplication());
        c = Robolectric.buildActivity(TagWriterAdvanced.class).setup();
        list = (ListView) c.get().findViewById(R.id.pair_list);
        idle();
    }

    @Test
    public void rowsAreWrittenAsJsonAndPushed() {
        click(0, R.id.pair_pick_key);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "SSID"
        idle();
        assertEquals("s", edit(0, R.id.pair_key).getText().toString());
        edit(0, R.id.pair_value).setText("Lab");
        // Three more rows make four in all; row 2 is left blank.
        for (int i = 0; i < 3; i++) {
            c.get().findViewById(R.id.nfc_write_add_field).performClick();
            idle();
        }
        edit(1, R.id.pair_key).setText("w");
        edit(1, R.id.pair_value).setText("labpass");
        // A "w" key switches its value field to password input, while the "s" row keeps no
        // variation.
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, edit(1, R.id.pair_value).getInputType() & InputType.TYPE_MASK_VARIATION);
        assertEquals(0, edit(0, R.id.pair_value).getInputType() & InputType.TYPE_MASK_VARIATION);
        edit(3, R.id.pair_key).setText("r");
        edit(3, R.id.pair_value).setText("99");
        // Deleting row 3 drops it from the adapter, including the "r" key it held; the blank row 2
        // stays and prints as "= ".
        click(3, R.id.pair_delete); // row 2 stays empty
        assertEquals("s=Lab w=labpass = ", rows());

        NfcTagStandIn tag = NfcTagStandIn.create(true);
        tap(c, tag.tapIntent());
        c.get().findViewById(R.id.nfc_write_ok).performClick();
        idle();
        // The password prompt follows OK; the blank row is left out of the JSON, which decrypts
        // with pw1.
        password("pw1");
        assertEquals("{\"s\":\"Lab\",\"w\":\"labpass\"}", EncryptorDecryptor.decrypt(payload(tag.getMessage(), "application/json"), "pw1"));

        // With a null argument, createNdefMessage builds the same rows as unencrypted JSON of type
        // text/json.
        assertEquals("{\"s\":\"Lab\",\"w\":\"labpass\"}", payload(NFC.createNdefMessage(null), "text/json"));
    }

    @Test
    public void writtenTagIsEditedWithItsPasswordOrOverwritten() {
        // The tag starts with an encrypted JSON record, so a tap offers Edit or Overwrite.
        String enc = EncryptorDecryptor.encrypt("{\"s\":\"Office\",\"i\":\"10.0.0.9\"}", "pw1");
        NfcTagStandIn tag = NfcTagStandIn.create(jsonMessage(enc), true);

        tap(c, tag.tapIntent());
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Edit
        password("wrong");
        // A wrong password loads nothing, and the list resets to one blank row.
        assertEquals("= ", rows());
        tap(c, tag.tapIntent());
        clickLatest(AlertDialog.BUTTON_POSITIVE); // Edit
        password("pw1");
        assertEquals("s=Office i=10.0.0.9 ", rows());

        // Row 1 is the "i" row, and its new value is what the overwrite must carry.
        edit(1, R.id.pair_value).setText("10.0.0.10");
        PreferenceManager.getDefaultSharedPreferences(c.get()).edit().putString("tag_password", "pw2").commit();
        tap(c, tag.tapIntent());
        clickLatest(AlertDialog.BUTTON_NEGATIVE); // Overwrite, with the setting's password
        // The new payload opens with pw2 from the setting, not pw1 the tag was read with, and
        // holds the edited IP.
        assertEquals("{\"s\":\"Office\",\"i\":\"10.0.0.10\"}", EncryptorDecryptor.decrypt(payload(tag.getMessage(), "application/json"), "pw2"));
    }

    /** Re-created by the framework, e.g. on rotation, the screen starts over without the open key picker. */
    @Test
    public void recreationDropsOpenKeyPicker() {
        click(0, R.id.pair_pick_key);
        c.recreate();
        idle();
        // After recreation, the picker fragment is restored under its tag but has no dialog, so
        // nothing is shown.
        DialogFragment picker = (DialogFragment) c.get().getFragmentManager().findFragmentByTag(StringPickerDialog.DIALOG_NAME);
        assertNull(picker.getDialog());
    }

    /**
     * Indexes the ListView's child views, which match adapter positions only while the list is not
     * scrolled.
     */
    EditText edit(int row, int id) {
        return (EditText) list.getChildAt(row).findViewById(id);
    }

    /**
     * Runs the looper after the click so any dialog or list change it causes is done.
     */
    void click(int row, int id) {
        list.getChildAt(row).findViewById(id).performClick();
        idle();
    }

    /**
     * Joins each adapter item as "key=value " in order; a blank row gives "= ".
     */
    String rows() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringPair p = (StringPair) list.getAdapter().getItem(i);
            b.append(p.first).append('=').append(p.second).append(' ');
        }
        return b.toString();
    }

    /**
     * Requires exactly one record of the given type and returns its payload as US-ASCII text.
     */
    static String payload(NdefMessage m, String type) {
        assertEquals(1, m.getRecords().length);
        NdefRecord r = m.getRecords()[0];
        assertEquals(type, new String(r.getType(), StandardCharsets.US_ASCII));
        return new String(r.getPayload(), StandardCharsets.US_ASCII);
    }
}
