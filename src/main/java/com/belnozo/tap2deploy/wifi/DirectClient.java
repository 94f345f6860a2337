package com.belnozo.tap2deploy.wifi;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.DxuHttpClient;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Profiler;

import java.nio.charset.Charset;

/**
 * Used for syncing between Wifi Direct peers.
 */
public class DirectClient
{
//////////////////////////////////////////////////////////////////////////////
//////////////////////////////VARS////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Used for interacting with the HTTP service.
     */
    private final Context mContext;

    /**
     * Tells whether this object has marked itself as complete, or if a
     * call to {@link #stop()} has cancelled it.
     */
    private boolean mCancel = false;

//////////////////////////////////////////////////////////////////////////////
////////////////////////LIFECYCLE///////////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Standard constructor, stores the context for interacting with the
     * HTTP service.
     *
     * @param context Standard context to access java services with.
     */
    public DirectClient(Context context)
    {
        mContext = context;
    }

//////////////////////////////////////////////////////////////////////////////
/////////////////////////PUBLIC METHODS////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Begin the HTTP communications with the group owner.
     */
    public synchronized void start()
    {
        mCancel = false;
        startImpl();
    }

    private void startImpl()
    {
        // Each start runs the pull on a new thread.
        new Thread(mPullThread).start();
    }

    /**
     * Cancel the HTTP communications with the server.
     */
    public synchronized void stop()
    {
        mCancel = true;
    }

//////////////////////////////////////////////////////////////////////////////
///////////////////PRIVATE INTERNAL METHODS////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Thread launched on client connection establishment that handles the
     * communication with the remote and the local HTTP services.
     *
     * Requests the connection info to get the group owner's address, pulls
     * the settings from the group owner with a GetSettings and uploads them
     * to the local HTTP service with an UploadSettings.
     */
    private Runnable mPullThread = new Runnable()
    {
        @Override
        public void run()
        {
            Profiler.sendStart("Direct");
            Direct.requestConnectionInfo(new WifiP2pManager.ConnectionInfoListener() {
                @Override
                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                    if (mCancel || !info.groupFormed || info.isGroupOwner) {
                        onFail();
                        return;
                    }
                    new DxuHttpClient.GetSettings(info.groupOwnerAddress.getHostAddress() + ":" +
                            DxuConfig.getDxuHttpPort(mContext), true,
                            Settings.getBoolean("include_binaries", false)) {
                        @Override
                        public void done(byte[] response) {
                            if (mCancel || response == null ||
                                    DxuHttpClient.containsError(new String(response, Charset.forName("US-ASCII")))) {
                                onFail();
                                return;
                            }
                            new DxuHttpClient.UploadSettings("127.0.0.1:" +
                                    DxuConfig.getDxuHttpPort(mContext), response) {
                                @Override
                                public void done(byte[] response) {
                                    if (response == null ||
                                            DxuHttpClient.containsError(new String(response, Charset.forName("US-ASCII")))) {
                                        onFail();
                                        return;
                                    }
                                    Connection.sendDeployComplete(true);
                                }
                            };
                        }
                    };
                }
            });
        }
    };

    /**
     * Stops communication after failure.
     */
    private void onFail()
    {
        mCancel = false;
        Connection.sendDeployError(true);
        Profiler.sendFail();
        Direct.disconnect();
    }
}
