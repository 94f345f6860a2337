/*
 * Plays DXU's side of the plug-in protocol against DxuComponent in one test whose steps build on
 * each other, with a DxuStandIn recording every intent the app sends. The order runs from
 * registration on first launch, to registration again when DXU asks, then the settings template,
 * then the current preferences reported as settings, and last a settings document applied and read
 * back from the stored preferences. registrations counts the register intents received; values
 * flattens a settings document into ref=value pairs for one string comparison.
 */
package com.belnozo.tap2deploy.settings;

import static com.belnozo.tap2deploy.TestPhone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.Serialization;
import com.belnozo.dxu.xmlengine.values.BooleanValue;
import com.belnozo.dxu.xmlengine.values.EnumValue;
import com.belnozo.dxu.xmlengine.values.Pwd2Value;
import com.belnozo.dxu.xmlengine.values.Value;
import com.belnozo.dxusdk.Component;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.tap2deploy.Tap2Deploy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The DXU plug-in protocol of DxuComponent, with the DXU stand-in playing DXU. */
@RunWith(RobolectricTestRunner.class)
public class DxuComponentTest {

    /**
     * Only intents whose DXU_EXTRA_ACTION is the register action are counted; any other traffic is
     * ignored.
     */
    static int registrations(DxuStandIn dxu) {
        int n = 0;
        for (Intent i : dxu.getReceived()) {
            if (Component.DXU_ACTION_REGISTER.equals(i.getStringExtra(Component.DXU_EXTRA_ACTION))) {
                n++;
            }
        }
        return n;
    }

    /**
     * Handles only boolean, enum and Pwd2 values; anything else is cast to Pwd2Value and throws.
     * Two values give, for example, "deploy_master=true connection_tech=2", with the trailing
     * space trimmed.
     */
    static String values(Configuration c) {
        StringBuilder s = new StringBuilder();
        for (Value v : c.getValues()) {
            s.append(v.getRef()).append('=').append(v instanceof BooleanValue ? ((BooleanValue) v).isValue()
                    : v instanceof EnumValue ? ((EnumValue) v).getValue() : ((Pwd2Value) v).getValue()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void registersAndAnswersDxu() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        DxuStandIn dxu = new DxuStandIn(app);
        dxu.start();
        try {
            Robolectric.buildActivity(Tap2Deploy.class).setup();
            idle();
            // The second launch is not the first one, so it must not register again, and the count
            // stays 1.
            Robolectric.buildActivity(Tap2Deploy.class).setup(); // not the first launch
            idle();
            assertEquals(1, registrations(dxu));
            // DXU asking for registration makes the app register once more (count 2) and name
            // SettingsAction as its receiver.
            dxu.sendRegistration();
            idle();
            assertEquals(2, registrations(dxu));
            assertEquals("com.belnozo.tap2deploy.SettingsAction", dxu.getPluginReceiver());

            dxu.requestTemplate();
            idle();
            String template = Serialization.fromConfig(dxu.getPluginTemplate());
            // The template is checked by substring: four page ids and the name of each of the five
            // settings.
            for (String part : new String[] { "T2D_PAGE_DEPLOY", "T2D_PAGE_CONNECTION", "T2D_PAGE_WRITER",
                    "T2D_PAGE_SECURITY", "name=\"deploy_master\"", "name=\"connection_tech\"",
                    "name=\"wait_length\"", "name=\"tag_writer_confirm\"", "name=\"tag_password\"" }) {
                assertTrue(part, template.contains(part));
            }

            // wait_length and tag_writer_confirm are left unset here and are reported below as 1
            // and true; "bt" is reported as enum 2.
            prefs.edit().putBoolean("deploy_master", true).putString("connection_tech", "bt")
                    .putString("tag_password", "pw1").commit();
            dxu.requestSettings();
            idle();
            assertEquals("deploy_master=true connection_tech=2 wait_length=1 tag_writer_confirm=true tag_password=pw1",
                    values(dxu.getPluginSettings()));

            // Applying stores connection_tech 4 as "wifi_direct" and wait_length 0 as "short", and
            // also writes timeout 30000, a key this document does not contain.
            Configuration apply = new Configuration();
            apply.getValues().add(new BooleanValue("deploy_master", false));
            apply.getValues().add(new EnumValue("connection_tech", 4));
            apply.getValues().add(new EnumValue("wait_length", 0));
            apply.getValues().add(new BooleanValue("tag_writer_confirm", false));
            apply.getValues().add(new Pwd2Value("tag_password", "pw2"));
            dxu.applySettings(apply);
            idle();
            assertEquals("false wifi_direct short 30000 false pw2", prefs.getBoolean("deploy_master", true) + " "
                    + prefs.getString("connection_tech", null) + " " + prefs.getString("wait_length", null) + " "
                    + prefs.getString("timeout", null) + " " + prefs.getBoolean("tag_writer_confirm", true) + " "
                    + prefs.getString("tag_password", null));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the DXU's server running.
            dxu.stop();
        }
    }
}
