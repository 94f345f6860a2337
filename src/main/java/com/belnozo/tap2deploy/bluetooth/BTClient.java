/*
 * Connects as an RFCOMM client to the device named in Bluetooth handover data and hands the
 * socket's input stream to a ReceiveFileThread. If the adapter is already on, start() launches the
 * client thread at once. Otherwise it registers btReceiver and enables the adapter, and the thread
 * starts when STATE_ON arrives. ClientThread creates the socket in its constructor, retries
 * connect up to a configured count with pauses, then starts the receiver under its own lock unless
 * it was cancelled. stop() cancels the thread and unregisters the receiver, and the receive
 * callback calls stop once a file has arrived; setup, connect and transfer times are reported to
 * Profiler.
 */
package com.belnozo.tap2deploy.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ReceiveFileThread;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Profiler;

import java.io.IOException;
import java.io.InputStream;

/**
 * Handles BT connection to server acting as file disseminator.
 * 
 */
public class BTClient {
    private BluetoothAdapter mBluetoothAdapter;
    private Context mContext;
    private BluetoothDevice mBluetoothDevice;
    /**
     * Whether the adapter was already on at start(); reported together with the setup time.
     */
    private boolean mWasEnabled = false;

    private ClientThread mThread = null;
    /**
     * Set in start(); base for the enable time and the setup time reported when the receiver
     * starts.
     */
    private long mStartSetupTime;
    /**
     * Set just before the receiver starts; onReceiveComplete reports the elapsed time from here.
     */
    private long mStartTransTime;
    
    /**
     * Default attempt count used when the "retrials" setting is absent.
     */
    private static final int MAX_RETRY = 15;
    /**
     * Milliseconds between connect attempts. With 15 attempts there are at most 14 pauses, so
     * about 70 s of sleeping before giving up.
     */
    private static final int RETRY_INTERVAL = 5 * 1000;
    
    public BTClient(final Context context,
            BluetoothAdapter bluetoothAdapter, 
            Bluetooth.BluetoothHandoverData data)
    {
        mContext = context;
        mBluetoothAdapter = bluetoothAdapter;
        // The handover data must be non-null, since its device is read here.
        mBluetoothDevice = data.device; 
    }
    
    /**
     * Does nothing when there is no adapter.
     */
    public synchronized void start() {
        if (mBluetoothAdapter != null) {
            mStartSetupTime = System.currentTimeMillis();
            
            // Need to enable BT
            mWasEnabled = mBluetoothAdapter.isEnabled();
            if (mWasEnabled) {
                // stop() first cancels any thread and unregisters a receiver left from an earlier
                // start that had to enable the adapter.
                stop();
                startThread();
            }else {
                // Need asynch call since this is a potentially time consuming process.
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // The receiver is registered before enable() so the STATE_ON broadcast cannot be
                // missed.
                mContext.registerReceiver(btReceiver, filter);
                
                // When enable() returns false only a warning is logged; the receiver stays
                // registered until stop().
                if (!mBluetoothAdapter.enable()) {
                    Log.w("Can't enable BT", true);
                }
            }
        }
    }

    public synchronized void stop() {
        if (mThread != null) {
            mThread.cancel();
            mThread = null;
        }
        
        // Unregister the BT state receiver if it was registered
        try {
            // Context.unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, which is the normal case after an already-enabled start.
            mContext.unregisterReceiver(btReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }
    }

    /**
     * Replaces the current thread; the old one is cancelled but not waited for.
     */
    public synchronized void startThread() {
        if (mThread != null) {
            mThread.cancel();
        }
        
        // The constructor creates the socket on the calling thread, before run starts.
        mThread = new ClientThread();
        mThread.start();
    }

    private class ClientThread extends Thread {
        private InputStream mStream = null;
        private ReceiveFileThread mSettingsThread;
        private BluetoothSocket mSocket;
        
        public ClientThread() {
            BluetoothSocket tmp = null;
            
            try {
                // Use a temporary object that is later assigned to mSocket
                long time = System.currentTimeMillis();
                // Uses the same service UUID that the server listens on.
                tmp = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(Bluetooth.UUID);
                Profiler.sendCustom("openClientSocket", System.currentTimeMillis()-time);
            } catch (IOException e) {
                // Without a socket run() has nothing to do: the receive fails here.
                Connection.sendDeployError(true);
                Profiler.sendFail();
            }
            // Stays null when creation failed; run then returns without connecting.
            mSocket = tmp;
        }
        
        /** Will cancel an in-progress connection, and close the socket */
        public synchronized void cancel() {
            // Clean up
            if (mSettingsThread != null) {
                // The receive thread is cancelled first, then the stream and socket are closed;
                // closing the socket also makes a blocking connect in run fail.
                mSettingsThread.cancel();
                mSettingsThread = null;
            }
            
            disconnect();
        }
        
        /**
         * Each field is nulled after closing, so repeated cancels skip what is already closed.
         */
        private void disconnect() {
            try {
                if (mStream != null) {
                    mStream.close();
                    mStream = null;
                }
                
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.w("BT client cannot disconnect, " + e.getMessage());
            }
            
        }
        
        public void run() {
            // Cancel discovery because it will slow down the connection
            mBluetoothAdapter.cancelDiscovery();
            
            // Local copy, because cancel can null mSocket from another thread while connect is
            // blocking.
            BluetoothSocket socketRef = mSocket;
            if (socketRef != null) {
                int retrials = 0;
                // The "retrials" setting is a string parsed as an integer, defaulting to
                // MAX_RETRY.
                int maxRetrial = Integer.valueOf(Settings.getString("retrials", 
                        String.valueOf(MAX_RETRY)));
                
                long time = System.currentTimeMillis();
                // The loop repeats only through the continue after a failed connect; every other
                // path returns.
                while (true) {
                    try {
                        // Connect the device through the socket. This will block
                        // until it succeeds or throws an exception
                        socketRef.connect();
                        Profiler.sendCustom("clientConnect", System.currentTimeMillis()-time);

                        // Connection success
                        Log.d("Retrial #" + retrials + " successful");
                        Log.d("Connected for transfer", true);
                        
                    } catch (IOException connectException) {
                        // Connection failed
                        if (mSocket != null) {
                            // A null mSocket means cancel closed the socket, so the failure is
                            // expected and the thread exits without reporting an error.
                            retrials++;
                            // With max 15: the first failure gives retrials 1 and a sleep, and so
                            // on; the 15th failure gives 15, which is not below 15, so it gives
                            // up.
                            if (retrials < maxRetrial) {
                                // Sleep for retrial interval
                                try {
                                    Thread.sleep(RETRY_INTERVAL);
                                } catch (InterruptedException e1) { }
                                
                                continue;
                            }
                            Log.w("Client connect failed after " + retrials + " tries");
                            Connection.sendDeployError(true);
                            Profiler.sendFail();
                            // stop() cancels this same thread and unregisters the state receiver.
                            BTClient.this.stop();
                        }
                        return;
                    }
                    
                    try {
                        final InputStream streamRef = socketRef.getInputStream();
                        // Kept in a field so cancel can close it.
                        mStream = streamRef;
                        
                        // Start transfer thread
                        ReceiveFileThread receiver = new ReceiveFileThread(
                                mContext,
                                streamRef,
                                new ReceiveFileThread.Callback() {
                                    
                                    // Once a file is received the whole client is stopped, which
                                    // closes the stream and socket.
                                    public void onReceiveFile(boolean success) {
                                        // Disconnect
                                        BTClient.this.stop();
                                    }

                                    @Override
                                    public void onReceiveComplete(boolean success) {
                                        // Report profiling
                                        Profiler.sendTransfer((int)(System.currentTimeMillis()- mStartTransTime),
                                                0);
                                    }
                                });
                        
                        // Update state and check for cancel before starting
                        synchronized (ClientThread.this) {
                            // Checked under the same lock cancel takes: a cancel that came first
                            // makes this return without starting, and a later one finds
                            // mSettingsThread set and cancels the receiver.
                            if (mSocket == null) {
                                // Previously canceled
                                return;
                            }
                            
                            mSettingsThread = receiver;

                            // Report start of deep link or transfer
                            Profiler.sendSetup((int)(System.currentTimeMillis() - mStartSetupTime), 
                                    mWasEnabled);
                            // Set before the receiver starts so the completion callback measures
                            // from here.
                            mStartTransTime = System.currentTimeMillis();
                            
                            receiver.start();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("Bluetooth socket closed while retrieving input stream.", true);
                        Connection.sendDeployError(true);
                        Profiler.sendFail();
                        BTClient.this.stop();
                    }
                    // A successful connection is used once; the thread ends after starting the
                    // receiver or reporting a stream error.
                    return;
                }
            }
        }
    }

    /**
     * Reacts only to STATE_ON; a missing state extra counts as STATE_OFF. It records the enable
     * time, then stop() unregisters this receiver and cancels any thread before a fresh one
     * starts.
     */
    BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                Profiler.sendCustom("enable", System.currentTimeMillis()-mStartSetupTime, "");
                BTClient.this.stop();
                BTClient.this.startThread();
            }
        }
    };
}
