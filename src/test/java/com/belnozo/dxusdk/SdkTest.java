package com.belnozo.dxusdk;

import static com.belnozo.tap2deploy.TestPhone.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.InvalidParameterException;
import com.belnozo.dxu.xmlengine.Serialization;
import com.belnozo.dxu.xmlengine.XMLParser;
import com.belnozo.dxu.xmlengine.commons.Commons;
import com.belnozo.dxu.xmlengine.values.BooleanValue;
import com.belnozo.dxu.xmlengine.values.EnumValue;
import com.belnozo.dxu.xmlengine.values.Pwd2Value;
import com.belnozo.dxu.xmlengine.values.StringValue;
import com.belnozo.dxu.xmlengine.values.Value;
import com.belnozo.dxu.xmlengine.views.Page;
import com.belnozo.dxusdk.utility.XmlUtility;
import com.belnozo.standin.DxuStandIn;
import com.belnozo.tap2deploy.settings.DxuComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdkTest {

    /**
     * Robolectric builds the manifest receivers at every start, and DxuComponent() reads the
     * context a DxuComponent(Context) keeps once XmlUtility has set the parser: make one as the app does.
     */
    @Before
    public void appStarted() {
        // The new instance is not kept anywhere; only the act of constructing it matters.
        new DxuComponent(RuntimeEnvironment.getApplication());
    }

    static String template() {
        // Serializes the current global template, turns double quotes into single ones and removes
        // whitespace that lies only between a '>' and the next '<', so the expected XML can be
        // written inline: for example, <a x="1"> followed by a newline, two spaces and <b/>
        // becomes <a x='1'><b/>.
        return Serialization.fromConfig(XMLParser.getTemplate()).replace('"', '\'').replaceAll(">\\s+<", "><");
    }

    @Test
    public void xmlUtilityBuildsTemplate() {
        // Clearing first keeps nodes configured by another test out of the expected template.
        XMLParser.clearConfiguration();
        // Every add call below names ROOT as its page, and the expected pages section lists their
        // views in the order they are added.
        XMLParser.configure(new Page("ROOT", "Plug-in"));
        XmlUtility.addPasswordNode("pwd", "Password", "p0", "ROOT");
        XmlUtility.addSHA512PasswordNode("sha", "Admin", "", "ROOT");
        // The expected output shows the limit 8 as maxLen='8', while the next call, which gives no
        // limit, gets maxLen='2147483647'.
        XmlUtility.addStringNode("name", "Name", "n0", "ROOT", 8);
        XmlUtility.addStringNode("note", "Note", "", "ROOT");
        XmlUtility.addBooleanNode("flag", "Flag", true, "ROOT");
        // The expected output pairs the node with a directory with a fileview, and the next one,
        // whose directory is null, with directory='' and an editview.
        XmlUtility.addBase64Node("logo", "Logo", "", "ROOT", "/sdcard");
        XmlUtility.addBase64Node("blob", "Blob", "QQ==", "ROOT", null);
        // By the expected output, true gives a sliderview, an expression gives a sliderview with
        // that expr, and no flag gives a spinview with step 1. i4 and i5 give no range, so they
        // carry no min or max.
        XmlUtility.addIntegerNode("i1", "I1", 5, 0, 10, "ROOT", true);
        XmlUtility.addIntegerNode("i2", "I2", 5, 0, 10, "ROOT", "x*2");
        XmlUtility.addIntegerNode("i3", "I3", 5, 0, 10, "ROOT");
        XmlUtility.addIntegerNode("i4", "I4", 5, "ROOT");
        XmlUtility.addIntegerNode("i5", "I5", 5, "ROOT", true);
        // This call makes both the enum param and a commons block of its own, where "Off" and "On"
        // take the values 0 and 1 from their positions.
        XmlUtility.addCommonsAndEnumNode("mode", "Mode", "modes", 1, new String[] { "Off", "On" }, "ROOT");
        Commons commons = new Commons();
        // With a start value the names are numbered from it: lo gets 10 and hi gets 11, and the
        // second string of each pair becomes the label. Likewise sizes, starting at 5, gives s 5
        // and m 6.
        XmlUtility.addSharedEnum(commons, "levels", 10, new String[][] { { "lo", "Low" }, { "hi", "High" } });
        XmlUtility.addSharedEnum(commons, "sizes", 5, new String[] { "s", "m" });
        // When values are given they are used as they stand (5 and 9) instead of being counted
        // from a start, with or without the shared label.
        XmlUtility.addSharedEnum(commons, "codes", "Codes", new String[] { "a", "b" }, new int[] { 5, 9 });
        XmlUtility.addSharedEnum(commons, "bits", new String[] { "x" }, new int[] { 7 });
        // Configuring this second Commons adds a second commons element after the one made for
        // "modes".
        XMLParser.configure(commons);
        // Refers to the shared "levels" entry by name; the default 10 is the first value of that
        // range.
        XmlUtility.addEnumNode("level", "Level", "levels", 10, "ROOT");
        // A null fourth argument gives a plain arrayparam with no unique element; a field array
        // becomes a unique element listing those fields.
        XmlUtility.addTableNode("users", "Users", "user", null, "ROOT");
        XmlUtility.addTableNode("hosts", "Hosts", "host", null, "ROOT", new String[] { "ip" });
        // A struct is serialized as an arrayparam too and differs only in its view, a structview
        // instead of a tableview.
        XmlUtility.addStructNode("proxy", "Proxy", "server", null, "ROOT", new String[] { "host", "port" });

        // The order is params in the order they were added, then each commons block in the order
        // it was configured, then the pages.
        assertEquals("<configuration><params>"
                + "<pwdparam label='Password' name='pwd' default='p0'/>"
                + "<sha512param label='Admin' name='sha' default=''/>"
                + "<strparam label='Name' name='name' default='n0' maxLen='8'/>"
                + "<strparam label='Note' name='note' default='' maxLen='2147483647'/>"
                + "<boolparam label='Flag' name='flag' default='true'/>"
                + "<base64param label='Logo' name='logo' directory='/sdcard'><default></default></base64param>"
                + "<base64param label='Blob' name='blob' directory=''><default>QQ==</default></base64param>"
                + "<intparam label='I1' name='i1' default='5' min='0' max='10'/>"
                + "<intparam label='I2' name='i2' default='5' min='0' max='10'/>"
                + "<intparam label='I3' name='i3' default='5' min='0' max='10'/>"
                + "<intparam label='I4' name='i4' default='5'/><intparam label='I5' name='i5' default='5'/>"
                + "<enumparam label='Mode' name='mode' default='1' ref='modes'/>"
                + "<enumparam label='Level' name='level' default='10' ref='levels'/>"
                + "<arrayparam label='Users' name='users' ref='user'/>"
                + "<arrayparam label='Hosts' name='hosts' ref='host'><unique><field id='ip'/></unique></arrayparam>"
                + "<arrayparam label='Proxy' name='proxy' ref='server'>"
                + "<unique><field id='host'/><field id='port'/></unique></arrayparam></params>"
                + "<commons><shared ref='modes'><enum name='Off' value='0'/><enum name='On' value='1'/></shared></commons>"
                + "<commons><shared ref='levels'><range start='10'>"
                + "<enum name='lo' value='10' label='Low'/><enum name='hi' value='11' label='High'/></range></shared>"
                + "<shared ref='sizes'><range start='5'><enum name='s' value='5'/><enum name='m' value='6'/></range></shared>"
                + "<shared ref='codes' label='Codes'><enum name='a' value='5'/><enum name='b' value='9'/></shared>"
                + "<shared ref='bits'><enum name='x' value='7'/></shared></commons>"
                + "<pages><page id='ROOT' label='Plug-in'><pwdview ref='pwd'/><sha512view ref='sha'/>"
                + "<editview ref='name'/><editview ref='note'/><checkview ref='flag'/><fileview ref='logo'/>"
                + "<editview ref='blob'/><sliderview ref='i1'/><sliderview ref='i2' expr='x*2'/>"
                + "<spinview ref='i3' step='1'/><spinview ref='i4' step='1'/><sliderview ref='i5'/>"
                + "<comboview ref='mode'/><comboview ref='level'/><tableview ref='users'/>"
                + "<tableview ref='hosts'/><structview ref='proxy'/></page></pages></configuration>", template());
        // Leaves the global template empty for the tests that follow.
        XMLParser.clearConfiguration();
    }

    @Test
    public void sharedEnumLengthMismatchLeavesRootUnchanged() {
        Commons root = new Commons();
        // A valid entry goes in first, so the snapshot holds a shared entry and any part of a
        // failed add would show up as a change.
        XmlUtility.addSharedEnum(root, "ok", new String[] { "a" }, new int[] { 1 });
        XMLParser.clearConfiguration();
        XMLParser.configure(root);
        String before = template();
        // Three names against two values must throw; the second call checks the overload with a
        // label, where values outnumber names.
        assertThrows(InvalidParameterException.class,
                () -> XmlUtility.addSharedEnum(root, "bad", new String[] { "a", "b", "c" }, new int[] { 1, 2 }));
        assertThrows(InvalidParameterException.class,
                () -> XmlUtility.addSharedEnum(root, "bad", "Bad", new String[] { "a" }, new int[] { 1, 2 }));
        // An equal template proves that neither failed call left anything behind.
        assertEquals(before, template());
        XMLParser.clearConfiguration();
    }

    static String describe(Configuration c) {
        StringBuilder s = new StringBuilder();
        // Each value becomes "Class ref=value;", for example "BooleanValue KioskMode=true;". Only
        // the four types tested here are handled; any other Value type reaches the last cast and
        // throws ClassCastException.
        for (Value v : c.getValues()) {
            s.append(v.getClass().getSimpleName()).append(' ').append(v.getRef()).append('=').append(
                    v instanceof StringValue ? ((StringValue) v).getValue()
                    : v instanceof BooleanValue ? ((BooleanValue) v).isValue()
                    : v instanceof EnumValue ? ((EnumValue) v).getValue()
                    : ((Pwd2Value) v).getValue()).append(';');
        }
        return s.toString();
    }

    @Test
    public void serializationRoundTrip() {
        Configuration c = new Configuration();
        // The angle brackets, ampersand and quotes check that escaping survives the round trip
        // unchanged.
        c.getValues().add(new StringValue("DeviceName", "Counter <3> & \"A\""));
        c.getValues().add(new BooleanValue("KioskMode", true));
        c.getValues().add(new EnumValue("Level", 11));
        c.getValues().add(new Pwd2Value("AdminPwd", "s3cret"));
        String xml = Serialization.fromConfig(c);
        // The serialized XML must not hold the password in plain text, yet it must come back as
        // s3cret after toConfig below.
        assertFalse(xml.contains("s3cret"));
        assertEquals("StringValue DeviceName=Counter <3> & \"A\";BooleanValue KioskMode=true;"
                + "EnumValue Level=11;Pwd2Value AdminPwd=s3cret;", describe(Serialization.toConfig(xml)));
        // Text that is not XML, and a lone value element with no enclosing settings document, must
        // give null rather than throw.
        assertNull(Serialization.toConfig("not a settings document"));
        assertNull(Serialization.toConfig("<str ref='a' value='b'/>"));
    }

    @Test
    public void componentTalksToDxu() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DxuStandIn dxu = new DxuStandIn(app);
        dxu.start();
        try {
            Component.register(app, "com.example.plugin.Action");
            idle();
            assertEquals(app.getPackageName(), dxu.getPluginPackage());
            assertEquals("com.example.plugin.Action", dxu.getPluginReceiver());

            Configuration template = new Configuration();
            template.getValues().add(new StringValue("t", "1"));
            Configuration settings = new Configuration();
            settings.getValues().add(new BooleanValue("b", true));
            settings.getValues().add(new Pwd2Value("p", "pw"));
            Component.sendTemplate(app, template);
            Component.sendSettings(app, settings);
            idle();
            // Both configurations are compared through describe, so the type, ref and value of
            // each entry must survive the trip to DXU.
            assertEquals(describe(template), describe(dxu.getPluginTemplate()));
            assertEquals(describe(settings), describe(dxu.getPluginSettings()));

            final List<Intent> got = new ArrayList<Intent>();
            // Collects what DXU sends to the plugin's action; the test then reads the settings
            // extra from the first intent received.
            app.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    got.add(intent);
                }
            }, new IntentFilter("com.example.plugin.Action"), Context.RECEIVER_EXPORTED);
            dxu.applySettings(settings);
            idle();
            assertEquals(describe(settings), describe(Component.getConfigData(app,
                    got.get(0).getStringExtra(Component.DXU_EXTRA_SETTINGS))));

            Component.unregister(app, "com.example.plugin.Action");
            idle();
            assertNull(dxu.getPluginReceiver());

            final List<Intent> started = new ArrayList<Intent>();
            // Overriding startActivity records the intent without launching anything, so the
            // activity side of deployStatus can be checked next to its broadcast.
            Component.deployStatus(new ContextWrapper(app) {
                @Override
                public void startActivity(Intent intent) {
                    started.add(new Intent(intent)); // Android sends a copy to the activity
                }
            }, Component.DEPLOY_CONFIG, 50, 1, 3, "copying");
            // Robolectric records every broadcast sent; the last one is the one deployStatus just
            // sent.
            Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
            assertEquals("com.belnozo.dxu.DeployStatus", started.get(0).getComponent().getClassName());
            assertNull(broadcast.getComponent()); // one naming the activity would reach no receiver
            // The activity intent and the broadcast must carry the same action, progress, task
            // count and message.
            for (Intent i : new Intent[] { started.get(0), broadcast }) {
                assertEquals(Component.DXU_ACTION_DEPLOY_STATUS, i.getAction());
                assertEquals(50, i.getIntExtra(Component.DXU_EXTRA_PROGRESS, -1));
                assertEquals(3, i.getIntExtra(Component.DXU_EXTRA_TASK_COUNT, -1));
                assertEquals("copying", i.getStringExtra(Component.DXU_EXTRA_MESSAGE));
            }
        } finally {
            dxu.stop();
        }
    }

    @Test
    public void dxuConfigReadsDxuSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(DxuConfig.DEVICE_HTTP_PORT, DxuConfig.getDxuHttpPort(app)); // no DXU installed
        DxuStandIn dxu = new DxuStandIn(app);
        dxu.start();
        try {
            assertEquals(dxu.getPort(), DxuConfig.getDxuHttpPort(app));
            assertNull(DxuConfig.getLastPairingIp(app));
            assertEquals(DxuConfig.PC_UDP_PORT, DxuConfig.getLastPairingPort(app));
            assertEquals(DxuConfig.SERVICE_PORT, DxuConfig.getServicePort(app));
            assertEquals(DxuConfig.DEVICE_VNC_PORT, DxuConfig.getDxuVncPort(app));
            // With no pairing port set, a primary UDP port of 4000 is used for the last pairing
            // port and for both discovery ports.
            dxu.setSetting("PrimaryDeviceUdpPort", 4000);
            assertEquals(4000, DxuConfig.getLastPairingPort(app));
            assertEquals(4000, DxuConfig.getDxuDiscoveryPort(app));
            assertEquals(4000, DxuConfig.getPcDiscoveryPort(app));
            dxu.setSetting(DxuStandIn.KEY_PAIRING_IP, "10.0.0.9");
            dxu.setSetting(DxuStandIn.KEY_PAIRING_PORT, 3460);
            dxu.setSetting(DxuStandIn.KEY_MANIFEST, "manifest.xml");
            dxu.setSetting(DxuStandIn.KEY_SERVICE_PORT, 4454);
            dxu.setSetting("DeviceVncServerPort", 5901);
            assertEquals("10.0.0.9", DxuConfig.getLastPairingIp(app));
            // Once an explicit pairing port is set, 3460 takes the place of the 4000 from the UDP
            // port setting.
            assertEquals(3460, DxuConfig.getLastPairingPort(app));
            assertEquals("manifest.xml", DxuConfig.getDeployManifest(app));
            assertEquals(4454, DxuConfig.getServicePort(app));
            assertEquals(5901, DxuConfig.getDxuVncPort(app));
        } finally {
            dxu.stop();
        }
    }
}
