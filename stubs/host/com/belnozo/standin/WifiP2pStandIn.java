/*
 * Stand-in for the phone's Wi-Fi Direct service, as a Robolectric shadow of WifiP2pManager.
 * Robolectric's own shadow leaves discoverPeers, requestPeers and cancelConnect to the real
 * framework code, which fails on the channel it creates (NullPointerException in
 * Channel.putListener); Direct calls discoverPeers on every pause. This one answers them as the
 * service does: discovery and cancel succeed, and the peers are the ones added here (none unless a
 * test adds some). A connect request to an added peer forms a group with that peer as its owner,
 * as formGroup does when a peer's request forms it: the peer turns connected, the connection info
 * gives the group owner's address, and WIFI_P2P_CONNECTION_CHANGED_ACTION goes out. Applied to
 * every test and the start by shadows=com.belnozo.standin.WifiP2pStandIn in
 * robolectric.properties. Not shipped.
 */
package com.belnozo.standin;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@Implements(WifiP2pManager.class)
public class WifiP2pStandIn extends ShadowWifiP2pManager {

    private static final ArrayList<WifiP2pDevice> sPeers = new ArrayList<WifiP2pDevice>();
    private static final Map<String, InetAddress> sAddresses = new HashMap<String, InetAddress>();
    private static WifiP2pInfo sInfo = new WifiP2pInfo();

    /** A peer that discovery finds from now on, available and able to own a group, at address. */
    public static synchronized void addPeer(String mac, InetAddress address) {
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = mac;
        peer.status = WifiP2pDevice.AVAILABLE;
        peer.groupCapability = 1; // group owner
        sPeers.add(peer);
        sAddresses.put(mac, address);
    }

    /** A group forms with the added peer mac as its owner. */
    public static void formGroup(String mac) {
        synchronized (WifiP2pStandIn.class) {
            for (int i = 0; i < sPeers.size(); i++) {
                if (sPeers.get(i).deviceAddress.equals(mac)) {
                    WifiP2pDevice connected = new WifiP2pDevice(sPeers.get(i));
                    connected.status = WifiP2pDevice.CONNECTED;
                    sPeers.set(i, connected);
                }
            }
            sInfo = new WifiP2pInfo();
            sInfo.groupFormed = true;
            sInfo.groupOwnerAddress = sAddresses.get(mac);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel c, final WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        super.connect(c, config, listener);
        synchronized (WifiP2pStandIn.class) {
            if (sAddresses.containsKey(config.deviceAddress)) {
                new Handler(Looper.getMainLooper()).post(() -> formGroup(config.deviceAddress));
            }
        }
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel c, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers;
        synchronized (WifiP2pStandIn.class) {
            peers = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(sPeers));
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(peers));
        }
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel c, final WifiP2pManager.ConnectionInfoListener listener) {
        final WifiP2pInfo info;
        synchronized (WifiP2pStandIn.class) {
            info = new WifiP2pInfo(sInfo);
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onConnectionInfoAvailable(info));
        }
    }

    private static void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        synchronized (WifiP2pStandIn.class) {
            sPeers.clear();
            sAddresses.clear();
            sInfo = new WifiP2pInfo();
        }
    }
}
