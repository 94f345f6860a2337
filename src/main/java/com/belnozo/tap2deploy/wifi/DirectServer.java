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
public class DirectServer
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
    public DirectServer(Context context)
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
        // Each start runs the push on a new thread.
        new Thread(mPushThread).start();
    }

    /**
     * Cancel the HTTP communications with the client.
     */
    public synchronized void stop()
    {
        mCancel = true;
    }

//////////////////////////////////////////////////////////////////////////////
///////////////////INTERNAL PRIVATE METHODS////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Thread that is launched on connection in order to retrieve the
     * locally stored settings and then push them to the group owner's
     * HTTP service over Wifi Direct.
     */
    private Runnable mPushThread = new Runnable() {
        @Override
        public void run() {
            Profiler.sendStart("Direct");
            new DxuHttpClient.GetSettings("127.0.0.1:" +
                    DxuConfig.getDxuHttpPort(mContext), true,
                    Settings.getBoolean("include_binaries", false)) {
                @Override
                public void done(byte[] response)
                {
                    if (mCancel || response == null ||
                            DxuHttpClient.containsError(new String(response, Charset.forName("US-ASCII")))) {
                        onFail();
                        return;
                    }
                    Direct.requestConnectionInfo(new WifiP2pManager.ConnectionInfoListener() {
                        @Override
                        public void onConnectionInfoAvailable(WifiP2pInfo info) {
                            if (!info.groupFormed || info.isGroupOwner || mCancel) {
                                onFail();
                                return;
                            }
                            new DxuHttpClient.UploadSettings(info.groupOwnerAddress.getHostAddress() + ":" +
                                    DxuConfig.getDxuHttpPort(mContext), response) {
                                @Override
                                public void done(byte[] response) {
                                    mCancel = false;
                                    if (response == null ||
                                            DxuHttpClient.containsError(new String(response, Charset.forName("US-ASCII")))) {
                                        onFail();
                                        return;
                                    }
                                    Connection.sendDeployComplete(false);
                                    Profiler.sendComplete();
                                }
                            };
                        }
                    });
                }
            };
        }
    };

    /**
     * Stops communication after failure.
     */
    private void onFail()
    {
        mCancel = false;
        Connection.sendDeployError(false);
        Profiler.sendFail();
        Direct.disconnect();
    }
}
