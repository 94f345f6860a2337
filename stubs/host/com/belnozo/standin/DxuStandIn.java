/*
 * Stand-in for DXU, the maker's device utility app that hosts Tap2Deploy as a plug-in: its
 * settings that DxuConfig reads (package com.belnozo.dxu, preferences "settings"), its HTTP
 * settings service on a loopback port or a given address (GET /getSettings, POST
 * /uploadSettings), and its side of the broadcasts (plug-in protocol of Component, UPDATE_WIFI and
 * PAIR of PairingConfig). Used by tests and the start; not shipped.
 */
package com.belnozo.standin;

import static org.robolectric.Shadows.shadowOf;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belnozo.dxu.xmlengine.Configuration;
import com.belnozo.dxu.xmlengine.Serialization;
import com.belnozo.dxusdk.Component;
import com.belnozo.dxusdk.PairingConfig;
import com.belnozo.dxusdk.model.ConfigData;
import com.belnozo.dxusdk.model.WifiConfig;
import com.belnozo.dxusdk.utility.EncryptorDecryptor;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DxuStandIn {

    /** Name of DXU's preferences that DxuConfig reads */
    public static final String PREFERENCES = "settings";

    // DXU settings keys read by DxuConfig
    public static final String KEY_HTTP_PORT = "PrimaryHttpPort";
    public static final String KEY_PAIRING_IP = "LastPairingIp";
    public static final String KEY_PAIRING_PORT = "LastPairingPort";
    public static final String KEY_MANIFEST = "DeployManifest";
    public static final String KEY_SERVICE_PORT = "ServicePort";

    /** Extra of the UPDATE_WIFI answer telling that Wi-Fi is off */
    public static final String EXTRA_WIFI_STATUS = "wifistatus";

    private final Context mContext;
    private final boolean mPublished;

    private HttpServer mServer = null;
    private ExecutorService mExecutor = null;

    /** The settings document it holds, served by getSettings and replaced by uploadSettings */
    private Configuration mDocument = new Configuration();
    /** Its own settings (PrimaryHttpPort, LastPairingIp ...) */
    private final Map<String, Object> mSettings = new LinkedHashMap<String, Object>();

    // The registered plug-in and what it sent
    private String mPluginPackage = null;
    private String mPluginReceiver = null;
    private String mPluginKey = null;
    private Configuration mPluginTemplate = null;
    private Configuration mPluginSettings = null;

    private final List<Intent> mReceived = new ArrayList<Intent>();
    private final List<String> mRequests = new ArrayList<String>();

    /**
     * The phone's own DXU: it publishes its settings where DxuConfig reads them and takes the
     * plug-in's broadcasts.
     */
    public DxuStandIn(Context context) {
        this(context, true);
    }

    /**
     * @param published true for the phone's own DXU (settings visible to the app, takes the
     *            app's broadcasts); false for another device's DXU, reached only over HTTP
     */
    public DxuStandIn(Context context, boolean published) {
        mContext = context.getApplicationContext();
        mPublished = published;
    }

    public synchronized void start() throws IOException {
        start(InetAddress.getLoopbackAddress(), 0);
    }

    /** Serves at address and port (0: a free one), as another device's DXU on its own address. */
    public synchronized void start(InetAddress address, int port) throws IOException {
        mExecutor = Executors.newCachedThreadPool();
        mServer = HttpServer.create(new InetSocketAddress(address, port), 0);
        mServer.createContext("/getSettings", this::getSettings);
        mServer.createContext("/uploadSettings", this::uploadSettings);
        mServer.setExecutor(mExecutor);
        mServer.start();

        mSettings.put(KEY_HTTP_PORT, getPort());
        if (mPublished) {
            publish();
            IntentFilter filter = new IntentFilter(Component.DXU_BROADCAST_RECEIVER_ACTION);
            mContext.registerReceiver(mPluginReceiverIn, filter, Context.RECEIVER_EXPORTED);
        }
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
        if (mPublished) {
            try {
                mContext.unregisterReceiver(mPluginReceiverIn);
            } catch (IllegalArgumentException e) {
                // not registered
            }
        }
    }

    /** The loopback port of its HTTP service. */
    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** host:port of its HTTP service, as the app's DxuHttpClient takes it. */
    public String getServer() {
        return "127.0.0.1:" + getPort();
    }

    // The settings document

    /** Seeds the document that getSettings serves. */
    public synchronized void setDocument(Configuration document) {
        mDocument = document;
    }

    /** The document it holds now: what was seeded or last uploaded. */
    public synchronized Configuration getDocument() {
        return mDocument;
    }

    // DXU's own settings

    public synchronized void setSetting(String key, String value) {
        mSettings.put(key, value);
        publish();
    }

    public synchronized void setSetting(String key, int value) {
        mSettings.put(key, value);
        publish();
    }

    /** A setting (String or Integer), or null when unset. */
    public synchronized Object getSetting(String key) {
        return mSettings.get(key);
    }

    @SuppressLint("WorldReadableFiles")
    private void publish() {
        if (!mPublished) {
            return;
        }
        SharedPreferences.Editor editor = dxuPreferences().edit();
        for (Map.Entry<String, Object> e : mSettings.entrySet()) {
            if (e.getValue() instanceof Integer) {
                editor.putInt(e.getKey(), (Integer) e.getValue());
            } else {
                editor.putString(e.getKey(), (String) e.getValue());
            }
        }
        editor.commit();
    }

    @SuppressLint("WorldReadableFiles")
    private SharedPreferences dxuPreferences() {
        installPackage();
        try {
            Context dxu = mContext.createPackageContext(Component.DXU_PACKAGE, Context.CONTEXT_IGNORE_SECURITY);
            return dxu.getSharedPreferences(PREFERENCES, Context.MODE_WORLD_READABLE);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Installs package com.belnozo.dxu, targeting an SDK that still allows world-readable preferences. */
    private void installPackage() {
        PackageManager pm = mContext.getPackageManager();
        try {
            pm.getPackageInfo(Component.DXU_PACKAGE, 0);
            return;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed yet
        }
        PackageInfo info = new PackageInfo();
        info.packageName = Component.DXU_PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = Component.DXU_PACKAGE;
        info.applicationInfo.targetSdkVersion = 23;
        info.applicationInfo.dataDir = new File(mContext.getDataDir().getParentFile(), Component.DXU_PACKAGE).getPath();
        shadowOf(pm).installPackage(info);
    }

    // HTTP service

    private void getSettings(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        record(exchange);
        boolean valuesOnly = query != null && query.contains("valuesOnly=true");
        Configuration answer;
        synchronized (this) {
            answer = mDocument;
            if (valuesOnly) {
                answer = new Configuration();
                answer.getValues().addAll(mDocument.getValues());
            }
        }
        reply(exchange, Serialization.fromConfig(answer));
    }

    private void uploadSettings(HttpExchange exchange) throws IOException {
        record(exchange);
        String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Configuration c = Serialization.toConfig(text);
        if (c == null) {
            reply(exchange, "<result><error>Settings document not readable</error></result>");
            return;
        }
        synchronized (this) {
            mDocument = c;
        }
        reply(exchange, "<result>OK</result>");
    }

    private synchronized void record(HttpExchange exchange) {
        mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
    }

    /** The HTTP requests served, as "METHOD /path?query". */
    public synchronized List<String> getRequests() {
        return new ArrayList<String>(mRequests);
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // Broadcasts from the plug-in

    private final BroadcastReceiver mPluginReceiverIn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPluginBroadcast(intent);
        }
    };

    private synchronized void onPluginBroadcast(Intent intent) {
        mReceived.add(intent);
        String action = intent.getStringExtra(Component.DXU_EXTRA_ACTION);
        if (Component.DXU_ACTION_REGISTER.equals(action)) {
            mPluginPackage = intent.getStringExtra(Component.DXU_EXTRA_PACKAGE);
            mPluginReceiver = intent.getStringExtra(Component.DXU_EXTRA_RECEIVER);
            mPluginKey = intent.getStringExtra(Component.DXU_EXTRA_CIPHER);
        } else if (Component.DXU_ACTION_UNREGISTER.equals(action)) {
            if (mPluginReceiver != null && mPluginReceiver.equals(intent.getStringExtra(Component.DXU_EXTRA_RECEIVER))) {
                mPluginReceiver = null;
            }
        } else if (Component.DXU_ACTION_GET_TEMPLATE.equals(action)) {
            mPluginTemplate = decrypt(intent.getStringExtra(Component.DXU_EXTRA_TEMPLATE));
        } else if (Component.DXU_ACTION_GET_SETTINGS_XML.equals(action)) {
            mPluginSettings = decrypt(intent.getStringExtra(Component.DXU_EXTRA_SETTINGS));
        } else if (PairingConfig.DXU_ACTION_UPDATE_WIFI.equals(action)) {
            answerUpdateWifi(intent.getStringExtra(Component.DXU_EXTRA_PACKAGE));
        } else if (PairingConfig.DXU_ACTION_PAIR.equals(action)) {
            pair(new Gson().fromJson(intent.getStringExtra(PairingConfig.DXU_EXTRA_PAIRING_DATA), ConfigData.class));
        }
    }

    private Configuration decrypt(String text) {
        if (mPluginKey == null) {
            return null;
        }
        return Serialization.toConfig(EncryptorDecryptor.decrypt(text, mPluginKey));
    }

    /**
     * Answers UPDATE_WIFI with the phone's current network (none when not connected), or a
     * wifistatus error when Wi-Fi is off.
     */
    private void answerUpdateWifi(String pkg) {
        Intent answer = new Intent(pkg + ".UPDATE_WIFI");
        answer.setPackage(pkg);

        WifiManager wm = DeviceStandIn.wifi(mContext);
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WifiInfo info = wm.getConnectionInfo();
        WifiConfiguration wc = null;
        if (net != null && net.isConnected() && info != null) {
            wc = DeviceStandIn.findNetwork(mContext, DeviceStandIn.unquote(info.getSSID()));
        }
        if (!wm.isWifiEnabled()) {
            answer.putExtra(EXTRA_WIFI_STATUS, "Wi-Fi off");
        } else {
            ConfigData data = new ConfigData();
            if (wc != null) {
                data.wifi = new WifiConfig();
                data.wifi.ssid = DeviceStandIn.unquote(wc.SSID);
                if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                    data.wifi.sec = 2;
                    data.wifi.pwd = DeviceStandIn.unquote(wc.preSharedKey);
                } else if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                        || wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                    data.wifi.sec = 3;
                    data.wifi.pwd = wc.enterpriseConfig.getPassword();
                } else if (wc.wepKeys[0] != null) {
                    data.wifi.sec = 1;
                    data.wifi.pwd = DeviceStandIn.unquote(wc.wepKeys[0]);
                } else {
                    data.wifi.sec = 0;
                }
            }
            answer.putExtra(PairingConfig.DXU_EXTRA_PAIRING_DATA, new Gson().toJson(data));
        }
        mContext.sendBroadcast(answer);
    }

    /** Pairs with the DXU endpoint and joins the network of data, either part may be null. */
    private void pair(ConfigData data) {
        if (data == null) {
            return;
        }
        if (data.dxu != null && data.dxu.ip != null) {
            mSettings.put(KEY_PAIRING_IP, data.dxu.ip);
            mSettings.put(KEY_PAIRING_PORT, data.dxu.port);
            if (data.dxu.manifest != null) {
                mSettings.put(KEY_MANIFEST, data.dxu.manifest);
            }
            publish();
        }
        if (data.wifi != null && data.wifi.ssid != null) {
            WifiManager wm = DeviceStandIn.wifi(mContext);
            WifiConfiguration wc = DeviceStandIn.newNetwork(data.wifi.ssid, data.wifi.pwd,
                    data.wifi.sec == null ? 0 : data.wifi.sec);
            WifiConfiguration known = DeviceStandIn.findNetwork(mContext, data.wifi.ssid);
            int netId;
            if (known != null) {
                wc.networkId = known.networkId;
                netId = wm.updateNetwork(wc);
            } else {
                netId = wm.addNetwork(wc);
            }
            wm.enableNetwork(netId, true);
            DeviceStandIn.join(mContext, netId);
        }
    }

    // Broadcasts to the plug-in

    /** Asks plug-ins to register (the Registration broadcast DXU sends when it starts). */
    public void sendRegistration() {
        Intent intent = new Intent(Component.DXU_BROADCAST_REGISTER_ACTION);
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /** Asks the registered plug-in for its settings template (answered with GET_TEMPLATE). */
    public void requestTemplate() {
        mContext.sendBroadcast(toPlugin(Component.DXU_ACTION_GET_TEMPLATE));
    }

    /** Asks the registered plug-in for its current values (answered with GET_SETTINGS_XML). */
    public void requestSettings() {
        mContext.sendBroadcast(toPlugin(Component.DXU_ACTION_GET_SETTINGS));
    }

    /** Hands settings to the registered plug-in, encrypted with its key. */
    public void applySettings(Configuration settings) {
        Intent intent = toPlugin(Component.DXU_ACTION_APPLY_SETTINGS);
        intent.putExtra(Component.DXU_EXTRA_SETTINGS,
                EncryptorDecryptor.encrypt(Serialization.fromConfig(settings), getPluginKey()));
        mContext.sendBroadcast(intent);
    }

    private synchronized Intent toPlugin(String action) {
        Intent intent = new Intent(mPluginReceiver);
        intent.setPackage(mPluginPackage);
        intent.putExtra(Component.DXU_EXTRA_ACTION, action);
        return intent;
    }

    // What it received

    /** The broadcasts it took from the plug-in, in order. */
    public synchronized List<Intent> getReceived() {
        return new ArrayList<Intent>(mReceived);
    }

    public synchronized String getPluginPackage() {
        return mPluginPackage;
    }

    /** The receiver action of the last REGISTER (null after UNREGISTER). */
    public synchronized String getPluginReceiver() {
        return mPluginReceiver;
    }

    /** The key of the last REGISTER. */
    public synchronized String getPluginKey() {
        return mPluginKey;
    }

    /** The template of the last GET_TEMPLATE answer, decrypted. */
    public synchronized Configuration getPluginTemplate() {
        return mPluginTemplate;
    }

    /** The values of the last GET_SETTINGS_XML answer, decrypted. */
    public synchronized Configuration getPluginSettings() {
        return mPluginSettings;
    }
}
