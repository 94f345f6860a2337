/*
 * Lets the user build a list of key/value pairs and write them to an NFC tag as one JSON object,
 * using a password from the tag_password setting or from a dialog. onCreate fills the list adapter
 * with the keys and values of PairingInfo.params as choices, plus one blank row. adapterToJson
 * turns the rows back into JSON whenever a write or transmit happens. While resumed, the activity
 * is the registered NFC listener: a tag that already holds JSON asks the user to edit or
 * overwrite, and any other tag is written at once or after pressing Write. Status broadcasts and
 * transmit callbacks drive the WriteTagUi animation.
 */
package com.belnozo.tap2deploy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.belnozo.tap2deploy.nfc.JsonWriter;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcListener;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Manager;
import com.belnozo.tap2deploy.util.StringPair;
import com.belnozo.tap2deploy.wifi.PairingInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TagWriterAdvanced extends Activity implements View.OnClickListener, NfcListener {

    private PasswordDialog mPDialog;
    private WriteTagUi mUi;
    private Button mButtonWrite;
    /**
     * Backing list of rows shared with mAdapter; both are static and replaced with new instances
     * on every onCreate.
     */
    private static List<StringPair> mJsonPairs;
    private ListView mLstJsonParams;
    private static StringPairAdapter mAdapter;

    /**
     * Maps the STATUS extra of local com.belnozo.tap2deploy.TAG broadcasts to the animation: 0
     * shows success and 1 shows failure. Any other value, including the -1 default when the extra
     * is missing, changes nothing.
     */
    BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(NFC.EXTRA_STATUS, -1);
            switch (status) {
            case NFC.STATUS_SUCCESS:
                mUi.writingGood();
                break;
            case NFC.STATUS_FAILED:
                mUi.writingBad();
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tag_writer_advanced);
        Manager.onActivityCreated(this);

        mPDialog = new PasswordDialog();

        mUi = new WriteTagUi(findViewById(R.id.write_background));

        Button button = (Button) findViewById(R.id.nfc_write_add_field);
        button.setOnClickListener(this);
        mButtonWrite = (Button) findViewById(R.id.nfc_write_ok);
        mButtonWrite.setOnClickListener(this);

        mJsonPairs = new LinkedList<>();

        LinkedHashMap<String, String>jsonParams = PairingInfo.params;
        final Set<Map.Entry<String, String>> set = jsonParams.entrySet();

        // Copies the map entries into parallel arrays in the map's iteration order, so keys[i]
        // belongs with values[i]. For a LinkedHashMap that is insertion order.
        String[] keys = new String[set.size()];
        String[]values = new String[set.size()];
        Iterator<Map.Entry<String, String>> iter = set.iterator();

        int index = 0;
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            keys[index] = entry.getKey();
            values[index] = entry.getValue();
            index++;
        }

        mAdapter = new StringPairAdapter(this, mJsonPairs, keys, values);

        // Starts with one blank row so there is a field to fill in; rows left blank are skipped
        // when the JSON is built.
        mJsonPairs.add(new StringPair());

        mLstJsonParams = (ListView) findViewById(R.id.pair_list);
        mLstJsonParams.setAdapter(mAdapter);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d("Int act: " + getIntent().getAction());

        Manager.onActivityResumed(this);
        NFC.registerListener(this);
        NFC.enableForegroundDispatch();

        // Registered here and unregistered in onPause, so status updates reach the UI only while
        // this activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(mStatusReceiver,
                new IntentFilter(NFC.ACTION_TAG));

        NfcFragment.attachFragment(getFragmentManager());

        // A non-tag message received before this activity resumed loads its JSON into the list,
        // unless its body is null or empty.
        NfcMessage msg = NFC.getNfcMessage();
        if(msg != null && !msg.isTag()) {
            // skip messages with an empty body
            if (msg.getBody() != null && !msg.getBody().isEmpty()) {
                updateAdapter();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Manager.onActivityPaused();
        NFC.registerListener(null);
        NFC.disableForegroundDispatch();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mStatusReceiver);
        } catch (IllegalArgumentException exc) {
            // already unregistered
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        NFC.onNewIntent(this, intent);
    }

    /**
     * Shown when a scanned tag already carries a JSON body. Edit loads that content into the rows,
     * asking for a password if it cannot be read yet. Overwrite writes the current rows over it.
     */
    public void editTagDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tag_writer_found_written);
        builder.setMessage(R.string.tag_writer_edit);
        builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateAdapter();
            }
        });
        builder.setNegativeButton(R.string.overwrite, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                writeTag();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // After starting a write the button is disabled and relabelled to ask for a tap. Only
        // onReceiveNfcMessage enables it again, and only when write confirmation is on.
        case R.id.nfc_write_ok:
            writeTag();
            mButtonWrite.setText(R.string.tag_writer_tap);
            mButtonWrite.setEnabled(false);
            break;
        case R.id.nfc_write_add_field:
            // Adds an empty row; it stays out of the JSON until both its key and value are filled.
            mJsonPairs.add(new StringPair());
            mAdapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onReceiveNfcMessage(NfcMessage msg) {
        // Checks run in order. A non-empty body with a non-null application/json lookup means the
        // tag already has content, so the user chooses what to do. Otherwise, for a tag, the rows
        // are written only if they give at least one pair, either now or after pressing Write when
        // confirmation is required. Non-tag messages without JSON do nothing.
        JSONObject json = adapterToJson();
        if ((msg.getBody() != null && msg.getBody().length() > 0) &&
           msg.findRecordsByType("application/json") != null) {
            Log.v("Tag is not empty.");
            editTagDialog();
        } else if(msg.isTag()) {
            if (json != null && json.length() > 0) {
                boolean isOnWriteConfirm = NFC.getWriteConfirm();
                if (isOnWriteConfirm) {
                    mButtonWrite.setText(R.string.write);
                    mButtonWrite.setEnabled(true);
                } else {
                    writeTag();
                }

            } else {
                Log.i(R.string.tag_writer_all_empty);
            }
        }
    }

    @Override
    public NdefMessage onTransmitNfcMessage() {
        // Builds the outgoing NDEF message from the current rows. A null message shows the failure
        // animation, and the loading animation is started in both cases.
        NdefMessage ret;
        JSONObject json = adapterToJson();
        ret = JsonWriter.toMessage(json);
        if (ret == null) {
            mUi.writingBad();
        }
        mUi.writingLoading(true);
        return ret;
    }

    @Override
    public void onTransmitNfcMessageComplete() {
        mUi.writingGood();
    }

    /**
     * Replaces every row with the object's top-level keys, each value read with optString, so a
     * missing value becomes an empty string. A null object leaves the rows as they are and logs a
     * warning.
     */
    private void setAdapter(JSONObject json) {
        if (json != null) {
            Iterator<?> keyIterator = json.keys();
            String key;
            mAdapter.clear();

            while (keyIterator.hasNext()) {
                key = (String) keyIterator.next();
                mAdapter.add(new StringPair(key, json.optString(key, "")));
            }
            mAdapter.notifyDataSetChanged();
        } else {
            Log.w("Tag json or password invalid.", true);
        }
    }

    /**
     * Rows missing either a key or a value are skipped. A repeated key keeps the later row's value
     * because put overwrites, for example rows (ssid, lab), (ssid, empty), (ssid, office) give
     * {"ssid":"office"}. On JSONException the pairs added so far are returned. The result is never
     * null.
     */
    private JSONObject adapterToJson() {
        StringPair tmp;
        JSONObject json = new JSONObject();
        try {
            for(int i = 0; i < mAdapter.getCount(); i++) {
                tmp = mAdapter.getItem(i);
                if(tmp.first != null && tmp.first.length() > 0 &&
                   tmp.second != null && tmp.second.length() > 0) {
                    json.put(tmp.first, tmp.second);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Uses the JSON that JsonWriter has already read. If there is none or it is empty, the
     * password dialog is shown and mSetAdapterCallback repeats the read with the entered password.
     */
    private void updateAdapter() {
        JSONObject msg = JsonWriter.getMessageJson();
        if (msg != null && msg.length() != 0)
            setAdapter(msg);
        else
            mPDialog.setCallback(mSetAdapterCallback).show(getFragmentManager());
    }

    private void writeTag() {
        // A non-empty tag_password setting lets the write go ahead with no prompt. Otherwise the
        // password dialog collects one and mWriteCallback does the write.
        Glob pass = new Glob().generate().set(Settings.getString("tag_password", null));
        if (pass.get() != null && !pass.isEmpty()) {
            Tag t = NFC.getNfcTag();
            JSONObject json = adapterToJson();
            // Writes to the tag last reported by NFC; a list with no complete pairs only logs a
            // message.
            if (json != null && json.length() != 0)
                  JsonWriter.writeJson(t, json);
            else
                Log.i(R.string.tag_writer_all_empty);
        } else
            mPDialog.setCallback(mWriteCallback).show(getFragmentManager());
    }

    /**
     * Sets the entered password on JsonWriter for this one read and clears it afterwards, so later
     * operations do not reuse it. A null or empty result leaves the rows unchanged and shows
     * nothing.
     */
    private PasswordDialog.Callback mSetAdapterCallback = new PasswordDialog.Callback() {
        @Override
        public void onPasswordSelected(Glob password) {
            JsonWriter.setPassword(password);
            JSONObject msg = JsonWriter.getMessageJson();
            if (msg != null) {
                if (msg.length() > 0)
                    setAdapter(msg);
            }
            JsonWriter.setPassword(null);
        }
     };

    /**
     * Same steps for writing: set the password, write the current rows to the last tag, clear the
     * password. With no complete pairs nothing is written and no message is shown.
     */
    private PasswordDialog.Callback mWriteCallback = new PasswordDialog.Callback() {
        @Override
        public void onPasswordSelected(Glob password) {
            JsonWriter.setPassword(password);
            Tag t = NFC.getNfcTag();
            JSONObject json = adapterToJson();
            if (json != null && json.length() > 0)
                JsonWriter.writeJson(t, json);
            JsonWriter.setPassword(null);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.item_write_tag:
           // Goes back to Tap2Deploy with the plugin action. CLEAR_TOP removes the activities
           // above an existing instance, and the plugin action makes it flip to its back card when
           // it resumes.
           Intent intent = new Intent(this, Tap2Deploy.class);
           intent.setAction(Tap2Deploy.TAP_2_DEPLOY_PLUGIN_ACTION);
           intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
           startActivity(intent);
            break;
        case R.id.item_settings:
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            break;

        case R.id.item_about:
            new AboutDialog().show(getFragmentManager(), "AboutDialog");
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Links the AbsAnimation states to a single view, the write background, under the id WRITE;
     * getUi returns null for any other id.
     */
    class WriteTagUi extends AbsAnimation {

        private final static int WRITE         = 0;

        ImageView writeBackground;

        public WriteTagUi(View root) {
            super(TagWriterAdvanced.this.getApplicationContext());
            // The root passed in must itself be an ImageView, because it is cast directly.
            this.writeBackground = (ImageView) root;
        }

        public void writingGood() {
            super.setUiGood(WRITE);
        }

        public void writingBad() {
            super.setUiBad(WRITE);
        }

        public void writingLoading(boolean start) {
            super.setUiLoading(WRITE, start);
        }

        @Override
        public ImageView getUi(int ui) {
            ImageView ret;
            switch(ui) {
            case WRITE:
                ret = this.writeBackground;
                break;
            default:
                ret = null;
            }
            return ret;
        }
    }
}
