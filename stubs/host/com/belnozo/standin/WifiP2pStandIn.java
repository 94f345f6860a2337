/*
 * Stand-in for the phone's Wi-Fi Direct service, as a Robolectric shadow of WifiP2pManager.
 * Robolectric's own shadow leaves discoverPeers, requestPeers and cancelConnect to the real
 * framework code, which fails on the channel it creates (NullPointerException in
 * Channel.putListener); Direct calls discoverPeers on every pause. This one answers them as the
 * service does: discovery and cancel succeed, and the peers are the ones set here (none unless a
 * test sets some); it keeps the last connect request for tests to read. Applied to every test
 * and the start by shadows=com.belnozo.standin.WifiP2pStandIn in robolectric.properties. Not
 * shipped.
 */
package com.belnozo.standin;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.Collection;

@Implements(WifiP2pManager.class)
public class WifiP2pStandIn extends ShadowWifiP2pManager {

    private static final ArrayList<WifiP2pDevice> sPeers = new ArrayList<WifiP2pDevice>();
    private static WifiP2pConfig sLastConnect = null;

    /** The peers that discovery finds from now on. */
    public static synchronized void setPeers(Collection<WifiP2pDevice> peers) {
        sPeers.clear();
        sPeers.addAll(peers);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel c, final WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    /** The configuration of the last connect request (null before any). */
    public static synchronized WifiP2pConfig getLastConnect() {
        return sLastConnect;
    }

    @Implementation
    protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        synchronized (WifiP2pStandIn.class) {
            sLastConnect = config;
        }
        super.connect(c, config, listener);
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
            sLastConnect = null;
        }
    }
}
