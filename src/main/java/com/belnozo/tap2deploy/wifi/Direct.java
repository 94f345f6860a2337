package com.belnozo.tap2deploy.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.belnozo.tap2deploy.util.IManager;
import com.belnozo.tap2deploy.util.Log;

/**
 * Manager for the Wi-Fi peer to peer module.
 */
public class Direct implements IManager
{
//////////////////////////////////////////////////////////////////////////////
///////////////////////////STATIC VARS////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Used to use the WiFi p2p service.
     */
    private static Context mContext = null;

    /**
     * Used to use the p2p manager service.
     */
    private static WifiP2pManager mManager = null;

    /**
     * Used for connecting applications to the p2p framework.
     */
    private static WifiP2pManager.Channel mChannel = null;

    /**
     * Used for listening to Wi-Fi p2p broadcasts.
     */
    private static IntentFilter mFilter = null;

    /**
     * A listener for channel disconnection events.
     */
    private static WifiP2pManager.ChannelListener mChannelListener
            = new WifiP2pManager.ChannelListener()
    {
        @Override
        public void onChannelDisconnected()
        {
            clearChannel();
        }
    };

    /**
     * The device info of this device.
     */
    private static WifiP2pDevice mDevice = null;

    /**
     * The device info of the currently connected device.
     */
    private static WifiP2pDevice mConDev = null;

/**/////////////////////////////Listeners//////////////////////////////////////

    /**
     * A listener for connection info changes.
     */
    private static WifiP2pManager.ConnectionInfoListener mWaitConnectionListener = null;

    /**
     * Connected peers notifier.
     */
    private static WifiP2pManager.PeerListListener mPeerConnectedListener
            = new WifiP2pManager.PeerListListener()
    {
        @Override
        public void onPeersAvailable(WifiP2pDeviceList peers)
        {
            for (WifiP2pDevice dev : peers.getDeviceList()) {
                switch (dev.status) {
                    case WifiP2pDevice.CONNECTED:
                        setConnectedDevice(dev);
                        return;
                    case WifiP2pDevice.INVITED:
                        setConnectedDevice(dev);
                        return;
                }
            }
            //We are not connected
            setConnectedDevice(null);
        }
    };

    /**
     * Used to listen for specific actions from Wifi.
     */
    private static BroadcastReceiver mP2pReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //Ignore broadcasts while there is no manager
            if (mManager != null) {
                String action = intent.getAction();
                
                if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
                    int enabled = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
                            WifiP2pManager.WIFI_P2P_STATE_DISABLED);

                    if (enabled == WifiP2pManager.WIFI_P2P_STATE_ENABLED
                            && mWaitConnectionListener != null) {
                        mManager.requestConnectionInfo(getChannel(),
                                mWaitConnectionListener);
                    }

                } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    if (null != mChannel) {
                        mManager.requestPeers(getChannel(), mPeerConnectedListener);
                    }

                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                    if (null != mChannel) {
                        mManager.requestPeers(getChannel(), mPeerConnectedListener);
                    }

                } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                    WifiP2pDevice dev = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    setDevice(dev);
                }
            }
        }
    };

//////////////////////////////////////////////////////////////////////////////
////////////////////////////LIFECYCLES////////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Activity context)
    {
        if (mFilter == null) {
            mFilter = new IntentFilter();
            // Indicates a change in the Wi-Fi P2P status.
            mFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
            // Indicates a change in the list of available peers.
            mFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            // Indicates the state of Wi-Fi P2P connectivity has changed.
            mFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            // Indicates this device's details have changed.
            mFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        }
        
        onActivityResumed(context);
    }

    @Override
    public void onActivityResumed(Activity context)
    {
        try {
            //Make sure we don't ever get two of these receivers
            if (mContext != null) {
                mContext.unregisterReceiver(mP2pReceiver);
            }
        } catch (IllegalArgumentException e) {}
        mContext = context;

        mContext.registerReceiver(mP2pReceiver, mFilter);

        if (mManager == null) {
            mManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        }
    }

    @Override
    public void onActivityPaused()
    {
        try {
            //Make sure we don't ever get two of these receivers
            if (mContext != null) {
                mContext.unregisterReceiver(mP2pReceiver);
            }
        } catch (IllegalArgumentException e) {}

        disconnect();
    }

//////////////////////////////////////////////////////////////////////////////
////////////////////////////PUBLIC METHODS////////////////////////////////////
//////////////////////////////////////////////////////////////////////////////

    /**
     * Start peer discovery.
     *
     * @param status Unused, discovery is always started.
     */
    public static void setDiscovery(boolean status)
    {
        if (mManager != null) {
            mManager.discoverPeers(getChannel(), new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess()
                {

                }

                @Override
                public void onFailure(int reason)
                {
                    Log.e("Wi-Fi direct error discovering peers: "+reason);
                }
            });
        }
    }

    /**
     * Determines if wifi direct is supported on this device.
     *
     * @return Wi-Fi p2p manager != null
     */
    public static boolean isSupported()
    {
        return mManager != null;
    }

    /**
     * Create a client instance to initiate a connection.
     *
     * @return DirectClient
     */
    public static DirectClient createClient()
    {
        return new DirectClient(mContext);
    }

    /**
     * Create a server instance to initiate a connection.
     *
     * @return DirectServer
     */
    public static DirectServer createServer()
    {
        return new DirectServer(mContext);
    }

    /**
     * Get the currently connected channel. If there isn't one it will
     * create one for the connection state listeners.
     *
     * @return WifiP2pManager.Channel
     */
    public synchronized static WifiP2pManager.Channel getChannel()
    {
        if (mChannel == null && mManager != null) {
            mChannel = mManager.initialize(mContext, Looper.getMainLooper(), mChannelListener);
        }

        return mChannel;
    }

    /**
     * Set the channel to null to trigger buildup of a new one if necessary.
     */
    private synchronized static void clearChannel()
    {
        mChannel = null;
    }

    /**
     * Talk to the system's mManager service and request connected peers.
     *
     * @param peerListListener
     */
    public static void requestPeers(WifiP2pManager.PeerListListener peerListListener)
    {
        if (null != mManager) {
            mManager.requestPeers(getChannel(), peerListListener);
        }
    }

    /**
     * Clear a pre-existing group.
     *
     * @param actionListener
     */
    public synchronized static void removeGroup(WifiP2pManager.ActionListener actionListener)
    {
        if (mManager != null && mChannel != null) {
            mManager.removeGroup(mChannel, actionListener);
            mChannel = null;
        }
    }

    /**
     * Cancel a connection with the system's mManager manager.
     */
    public synchronized static void cancel(WifiP2pManager.ActionListener actionListener)
    {
        if (mManager != null && mChannel != null) {
            mManager.cancelConnect(mChannel, actionListener);
            mChannel = null;
        }
    }

    /**
     * Request information about the current group.
     *
     * @param groupInfoListener Listener receiving the group info.
     */
    public static void requestGroupInfo(WifiP2pManager.GroupInfoListener groupInfoListener)
    {
        if (null != mManager) {
            mManager.requestGroupInfo(getChannel(), groupInfoListener);
        }
    }

    /**
     * Connect to a device using WiFi-P2p configuration.
     *
     * @param config WiFi-P2p configuration object.
     * @param actionListener Listener for connection steps.
     */
    public static void connect(WifiP2pConfig config, WifiP2pManager.ActionListener actionListener)
    {
        if (null != mManager) {
            mManager.connect(getChannel(), config, actionListener);
            requestPeers(mPeerConnectedListener);
        }
    }

    /**
     * Request information about the current connection.
     *
     * @param connectionListener Listener receiving the connection info.
     */
    public static void requestConnectionInfo(WifiP2pManager.ConnectionInfoListener connectionListener)
    {
        if (null != mManager) {
            mManager.requestConnectionInfo(getChannel(), connectionListener);
        }
    }

    /**
     * @return True if the connection status is CONNECTED.
     */
    public synchronized static boolean isConnected()
    {
        boolean ret = mConDev != null && mConDev.status == WifiP2pDevice.CONNECTED;
        Log.d("Is connected ? "+ret);
        return mConDev != null && mConDev.status == WifiP2pDevice.CONNECTED;
    }

    /**
     * @return True if connected and the connected device is not the group
     * owner, or if this device is the group owner.
     */
    public synchronized static boolean isGroupOwner()
    {
        Log.d("Is owner ? "+((mConDev != null && isConnected() && !mConDev.isGroupOwner())
            || (mDevice != null && mDevice.isGroupOwner())));
        return (mConDev != null && isConnected() && !mConDev.isGroupOwner())
            || (mDevice != null && mDevice.isGroupOwner());
    }

    /**
     * Let the world know how this device's connection is affecting it.
     *
     * @param device The p2p info of this device.
     */
    private synchronized static void setDevice(WifiP2pDevice device)
    {
        mDevice = device;
        //Query actual result from the service, let it use histeresis from
        //event burst
        requestPeers(mPeerConnectedListener);
    }

    /**
     * Let the world know who we are connected to.
     *
     * @param status How this device is interacting with other devices.
     */
    public synchronized static void setConnectedDevice(WifiP2pDevice status)
    {
        if (status == null) {
            mConDev = null;

        } else {
            switch (status.status) {
                case WifiP2pDevice.CONNECTED:
                    mConDev = status;
                    if (mWaitConnectionListener != null) {
                        requestConnectionInfo(mWaitConnectionListener);
                    }
                    break;
                case WifiP2pDevice.AVAILABLE:
                    mConDev = status;
                    break;
                case WifiP2pDevice.INVITED:
                case WifiP2pDevice.FAILED:
                case WifiP2pDevice.UNAVAILABLE:
                default:
                    mConDev = null;
            }
        }
    }

    /**
     * Clear a pre-existing group, and reset discovery.
     */
    public synchronized static void disconnect()
    {
        setDiscovery(false);
        if (mConDev == null) {
            return;

        } else if (mChannel == null) {
            //Since there isn't a valid channel to use to do this, just clear it
            mConDev = null;
            return;

        } else {
            //For both connection types
            WifiP2pManager.ActionListener chClearActionListener = new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    mChannel = null;
                    mConDev = null;
                }

                @Override
                public void onFailure(int reason) {
                    Log.d("DirectManager disconnect error");
                }
            };

            switch (mConDev.status) {
                case WifiP2pDevice.CONNECTED:
                    mManager.removeGroup(mChannel, chClearActionListener);
                    break;
                case WifiP2pDevice.AVAILABLE:
                    mManager.cancelConnect(mChannel, chClearActionListener);
                    break;
                case WifiP2pDevice.INVITED:
                case WifiP2pDevice.FAILED:
                case WifiP2pDevice.UNAVAILABLE:
                default:
                    //Do nothing!
            }
        }
    }

    public synchronized static void setConnectionListener(WifiP2pManager.ConnectionInfoListener onConnectedInfoListener)
    {
        mWaitConnectionListener = onConnectedInfoListener;
        if (isConnected() && mWaitConnectionListener != null) {
            requestConnectionInfo(mWaitConnectionListener);
        }
    }

    public synchronized static int deviceStatus()
    {
        return mDevice == null ? WifiP2pDevice.UNAVAILABLE
                : mDevice.status;
    }
}
