package com.belnozo.tap2deploy.wifi;

import android.app.Activity;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ConnectionPolicy;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Profiler;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of a {@link ConnectionPolicy} interface to connect two devices
 * using Wi-Fi Direct.
 */
public class DirectPolicy extends ConnectionPolicy
{
//////////////////////////////////////////////////////////////////////////////
////////////////////////////VARS//////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Used for initializing the connection policy identifiers.
     */
    private final Activity mActivity;

    /**
     * The client for the current p2p connection.<br>
     * <b>NULL</b> if no connection is active, not the group owner, or stopping.
     */
    private DirectClient mClient;

    /**
     * The server for the current p2p connection.<br>
     * <b>NULL</b> if no connection is active, the group owner, or stopping.
     */
    private DirectServer mServer;

//////////////////////////////////////////////////////////////////////////////
////////////////////////////LIFECYCLE/////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Stored the Activity across the app, so we can simply ask it other relevant
     * methods involving our app.
     *
     * @param activity Reference to the activity that will be passed to Tech.
     */
    public DirectPolicy(Activity activity)
    {
        mActivity = activity;

        id = mActivity.getString(R.string.tech_wifi_direct);
        name = mActivity.getString(R.string.wifi_direct);
    }

    @Override
    public NdefMessage createNdefMessage()
    {
        NdefMessage msg = null;

        if (WiFi.enable(true) && Direct.getChannel() != null) {
            //We're on, compile the info
            String mac = WiFi.getMacAddress();

            if (mac != null && !mac.isEmpty()) {
                JSONObject json = new JSONObject();
                try {
                    json.put("m", mac);
                    json.put("r", DxuConfig.getDxuHttpPort(mActivity));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                //Set discovery now that we have all the necessary info to do
                //so
                Direct.setDiscovery(true);

                msg = new NdefMessage(new NdefRecord[] {
                    NFC.createMimeRecord("application/json", json.toString())
                });
            }

        } else {
            //Wifi can't be enabled or there is no p2p channel, just
            //do nothing
            Log.d("Unable to turn on Wifi radio");
        }
        return msg;
    }

    @Override
    public boolean isSupported()
    {
        return Direct.isSupported() && WiFi.isSupported();
    }

    @Override
    public boolean isAvailable()
    {
        return Direct.isSupported() && WiFi.isSupported();
    }

//////////////////////////////////////////////////////////////////////////////
////////////////////////////PUBLIC METHODS////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean canConnectTo(NfcMessage msg)
    {
        boolean ret = false;
        NdefRecord[] jsons = msg.findRecordsByType("application/json");
        
        if (jsons == null || jsons.length == 0) {
            //No pairing info in this message
        } else {
            String json = new String(jsons[0].getPayload(), Charset.forName("US-ASCII"));

            PairingInfo masterInfo = new PairingInfo(json);

            //Set discovery now that we have all the necessary info to do
            //so
            Direct.setDiscovery(true);

            ret = masterInfo.isDirectInfoAvailable();
        }
        return ret;
    }

    @Override
    public void send(NdefMessage msg)
    {
        Connection.sendStatus(Connection.ACTION_LOADING, Connection.STATUS_LOADING);
        sendSync();
    }

    @Override
    public byte[] receive(NfcMessage msg)
    {
        NdefRecord[] jsons = msg.findRecordsByType("application/json");
        if (jsons == null || jsons.length == 0) {
            //No pairing info in this message
            
        } else {
            String json = new String(jsons[0].getPayload(), Charset.forName("US-ASCII"));
            Log.d("Nfc string is: "+json);

            PairingInfo masterInfo = new PairingInfo(json);

            Log.d(id+" is attempting to connect to "+masterInfo.toJson()+".");

            receiveSync(masterInfo);
        }
        return null;
    }

    @Override
    public void stop()
    {
        stopSync();
    }

    /**
     * Wait for the p2p connection and start the server once connected.
     */
    private synchronized void sendSync()
    {
        if (mClient != null) {
            mClient.stop();
            mClient = null;
        }

        Direct.setConnectionListener(new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                if (Direct.isConnected()) {
                    Direct.setConnectionListener(null);
                    if (mServer != null) {
                        mServer.stop();
                    }
                    mServer = Direct.createServer();
                    Connection.sendStatus(Connection.ACTION_LOADING, Connection.STATUS_LOADING);

                    startTimeout();
                    Profiler.sendStart(name);
                    if (!Direct.isGroupOwner()) {
                        mServer.start();
                    }
                } else {
                    Log.e("Error, not connected to create Wi-Fi Direct server.");
                }
            }
        });
    }

    /**
     * Connect to the device described by the pairing info and start the
     * client once connected.
     */
    private synchronized void receiveSync(PairingInfo masterInfo)
    {
        //Just check and make sure that we know where the other side of
        //this transaction is located
        if (!masterInfo.isDirectInfoAvailable()) {
            Log.d("No connection available for Wifi Direct.");
            return;
        }

        //Stop the server in case it is active
        if (mServer != null) {
            mServer.stop();
        }

        Direct.setConnectionListener(new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                if (Direct.isConnected()) {
                    Direct.setConnectionListener(null);
                    if (mClient != null) {
                        mClient.stop();
                    }
                    Connection.sendStatus(Connection.ACTION_LOADING, Connection.STATUS_LOADING);

                    startTimeout();
                    Profiler.sendStart(name);
                    if (!Direct.isGroupOwner()) {
                        mClient = Direct.createClient();
                        mClient.start();
                    }
                } else {
                    Log.e("Error, not connected to create Wi-Fi Direct client.");
                }
            }
        });

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = masterInfo.getMac();
        config.wps.setup = WpsInfo.PBC;
        Direct.connect(config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                Log.d("Success");
            }

            @Override
            public void onFailure(int reason) {
                Log.d("Failure: " + reason);
                // No connection will come: the receive ends here.
                stopSync();
                Connection.sendDeployError(true);
            }
        });
    }

    /**
     * Clear all stored values.
     */
    private synchronized void stopSync()
    {
        stopTimeout();

        Direct.setConnectionListener(null);

        if (mServer != null) {
            mServer.stop();
        }
        if (mClient != null) {
            mClient.stop();
            mClient = null;
        }

        Direct.disconnect();
    }
}
