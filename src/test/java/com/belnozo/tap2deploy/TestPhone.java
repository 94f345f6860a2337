package com.belnozo.tap2deploy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.values.Value;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.wifi.WiFi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the tests do to the phone: run its main looper, start the app, tap it, read what it reports. */
public final class TestPhone {

    private TestPhone() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done (AsyncTasks post to it from their own threads), for at most 10 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end;) {
            idle();
            Thread.sleep(20);
        }
    }

    /** The statuses of the deploy_finish broadcasts from now on. */
    public static List<Integer> deployStatuses() {
        return statuses(Connection.ACTION_DEPLOY_FINISH);
    }

    /** The statuses of the app's broadcasts of action from now on. */
    public static List<Integer> statuses(String action) {
        final List<Integer> statuses = new ArrayList<Integer>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(Connection.EXTRA_STATUS, -1));
            }
        }, new IntentFilter(action));
        return statuses;
    }

    /** Starts Tap2Deploy as the launcher does. */
    public static ActivityController<Tap2Deploy> launch() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<Tap2Deploy> c = Robolectric.buildActivity(Tap2Deploy.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, Tap2Deploy.class.getName())).setup();
        idle();
        return c;
    }

    /** Starts Tap2Deploy as the launcher does, as master or slave with the given connection tech. */
    public static ActivityController<Tap2Deploy> launch(boolean master, String tech) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("deploy_master", master).putString("connection_tech", tech).commit();
        return launch();
    }

    /** WiFi keeps the WifiManager of the first activity it saw, which may be an earlier test's. */
    public static void forgetWifiManager() {
        ReflectionHelpers.setStaticField(WiFi.class, "androidWifiManager", null);
    }

    /** An NFC intent as Android delivers it to the resumed activity: pause, onNewIntent, resume. */
    public static void tap(ActivityController<?> c, Intent nfc) {
        c.pause().newIntent(nfc).resume();
        idle();
    }

    /** Clicks a button of the dialog shown last. */
    public static void clickLatest(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** Types text into the PasswordDialog shown last and accepts it. */
    public static void password(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editPassword)).setText(text);
        d.findViewById(R.id.btnAccept).performClick();
        idle();
    }

    /** The card in front of the main content. */
    public static Fragment card(Activity activity) {
        idle();
        return activity.getFragmentManager().findFragmentById(R.id.main_content);
    }

    public static NdefMessage jsonMessage(String json) {
        return new NdefMessage(new NdefRecord[] { NFC.createMimeRecord("application/json", json) });
    }

    /** The text of the JSON record a master pushes first. */
    public static String pushedJson() {
        NdefRecord r = NFC.createNdefMessage(null).getRecords()[0];
        assertEquals("application/json", r.toMimeType());
        return new String(r.getPayload(), StandardCharsets.US_ASCII);
    }

    /** The names of the values of a settings document. */
    public static List<String> refs(Configuration c) {
        List<String> refs = new ArrayList<String>();
        for (Value v : c.getValues()) {
            refs.add(v.getRef());
        }
        return refs;
    }
}
