/*
 * Listens as an RFCOMM server and sends a file over each accepted connection through a
 * SendFileThread. If the adapter is on, start() opens the server socket and launches an accept
 * thread at once; otherwise it registers btReceiver, enables the adapter and does the same on
 * STATE_ON. Each ServerThread waits one second, accepts with a timeout read from settings, then
 * starts a sender and closes its connection when the send completes. stop() unregisters the
 * receiver, cancels every thread and closes the shared server socket. The socket and the timing
 * fields are shared by all threads.
 */
package com.belnozo.tap2deploy.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.SendFileThread;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Profiler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Handles BT connection to remote clients acting as file source.
 * 
 */
public class BTServer {

    private BluetoothAdapter   mBluetoothAdapter;
    private Context            mContext;
    /**
     * Whether the adapter was already on at start(); reported with the setup time.
     */
    private boolean            mWasEnabled         = false;
    /**
     * One server socket shared by every accept thread; null until serve succeeds and again after
     * stop.
     */
    private BluetoothServerSocket mServerSocket = null;
    /**
     * Every started thread is kept here until stop cancels them and clears the list.
     */
    private ArrayList<ServerThread> mThreads = new ArrayList<ServerThread>();
    private long              startSetupTime      = 0;
    /**
     * Shared by all threads, so a later connection overwrites the start time of an earlier one.
     */
    private long              startTransTime      = 0;

    public BTServer(final Context context,
            BluetoothAdapter bluetoothAdapter) {

        mContext = context;
        mBluetoothAdapter = bluetoothAdapter;
    }

    public synchronized void start() {
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            Log.e("Bluetooth is not available", true);
        } else {
            startSetupTime = System.currentTimeMillis();
            mWasEnabled = mBluetoothAdapter.isEnabled();
            if (mWasEnabled) {
                // Start server
                serve();
                // A thread is started even when serve failed; it then finds no server socket and
                // returns.
                startThread();
            } else {
                // Need asynch call since this is a potentially time consuming process.
                IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // The receiver is registered before enable() so the STATE_ON broadcast cannot be
                // missed.
                mContext.registerReceiver(btReceiver, filter);
                
                if (!mBluetoothAdapter.enable()) {
                    Log.w("Can't enable BT", true);
                    // Failing to enable is reported as a deploy error at once, and the receiver
                    // stays registered until stop.
                    Connection.sendDeployError(false);
                    Profiler.sendFail();
                }
            }
        }
    }

    /**
     * Disconnects the server socket.
     */
    public synchronized void stop() {
        // Unregister the BT state receiver if it was registered
        try {
            // Context.unregisterReceiver throws IllegalArgumentException when not registered,
            // which is normal after an already-enabled start.
            mContext.unregisterReceiver(btReceiver);
        } catch (IllegalArgumentException e) {
            // ignore
        }

        // Clean up
        if (mThreads.size() != 0) {
            // Cancelling closes each thread's connection and stops its sender.
            for (ServerThread trd : mThreads) {
                trd.cancel();
            }
            mThreads.clear();
        }

        try {
            if (mServerSocket != null) {
                // Closing the server socket makes a pending accept throw, so the waiting threads
                // log and end.
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void serve() {
        // Start transfer server
        if (mServerSocket == null) { // Don't recreate a new server socket while the existing one is still open
            try {
                // Launch the acceptance process so the client knows 
                // where to connect
                long time = System.currentTimeMillis();
                // The client connects using the same UUID; the service name is what gets
                // registered for it.
                mServerSocket = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord("Tap2DeployBtServer", Bluetooth.UUID);
                Profiler.sendCustom("openServSocket", System.currentTimeMillis()-time);
            } catch (IOException e) {
                e.printStackTrace();
                Log.w("Cannot open BT server socket", true);
                Connection.sendDeployError(false);
                Profiler.sendFail();
            }
        }
    }

    /**
     * Called only while holding this server's lock, from start or from the state receiver.
     */
    private void startThread() {
        // Create a new thread for each connected socket
        ServerThread trd = new ServerThread();
        mThreads.add(trd);
        trd.start();
    }

    private class ServerThread extends Thread {
        private BluetoothSocket mSocket = null;
        private SendFileThread mSettingsThread = null;
        private OutputStream mStream = null;

        public void run() {
            try {
                // This is a blocking call and will only return on 1) a successful
                // connection (or exception) and 2) if cancel or close is called.
                BluetoothServerSocket serverRef = mServerSocket;
                if (serverRef == null) {
                    Log.w("Server not available");
                    return;
                }

                // Kill 1s to avoid ghost connections
                try {
                    // Waits one second before accepting.
                    Thread.sleep(1 * 1000);
                } catch (InterruptedException e) { e.printStackTrace(); }

                // The "timeout" setting is in milliseconds, defaulting to 600000 (10 minutes); a
                // timeout throws IOException and the thread ends after logging it.
                int timeout = Integer.valueOf(Settings.getString("timeout", "600000"));
                mSocket = serverRef.accept(timeout);
            }
            catch (IOException e) {
                Log.w("Client is not connected. " + e.getMessage(), true);
                return;
            }

            // Reached only after a successful accept.
            writeSocket();

        }

        private void writeSocket() {
            BluetoothSocket socketRef = mSocket;
            if (socketRef != null) {
                try {
                    final OutputStream streamRef = socketRef
                            .getOutputStream();
                    mStream = streamRef;

                    // Start transfer thread
                    mSettingsThread = new SendFileThread(mContext, streamRef,
                            new SendFileThread.Callback() {
                                // When sending finishes, the transfer time is reported, the stream
                                // and socket are closed and the sender reference is dropped.
                                public void onSendComplete(boolean ok) {
                                    // Report profiling
                                    Profiler.sendTransfer(
                                            (int) (System
                                                    .currentTimeMillis() - startTransTime),
                                            0);
                                    ServerThread.this.disconnect();
                                    mSettingsThread = null;
                                }
                            });

                    // Report start of deep link or transfer
                    Profiler.sendSetup(
                            (int) (System.currentTimeMillis() - startSetupTime),
                            mWasEnabled);
                    // Set just before the sender starts so onSendComplete measures the transfer
                    // only.
                    startTransTime = System.currentTimeMillis();

                    mSettingsThread.start();
                } catch (IOException connectException) {
                    connectException.printStackTrace();
                    Log.w("BT server get OutputStream, "
                                    + connectException.getMessage());
                }
            }
        }

        /**
         * Will cancel the listening socket, and cause the thread to
         * finish
         */
        public void cancel() {
            // The connection is closed before the sender is cancelled.
            disconnect();

            // Clean up
            if (mSettingsThread != null) {
                mSettingsThread.cancel();
                mSettingsThread = null;
            }
        }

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
                Log.w("BT server cannot disconnect, " + e.getMessage());
            }
        }
    }

    /**
     * On STATE_ON it first unregisters itself, so further state changes start no more threads,
     * then opens the socket and starts an accept thread under the server lock, as start() does.
     */
    BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);
            if (state == BluetoothAdapter.STATE_ON) {
                // Clear broadcast receiver
                try {
                    context.unregisterReceiver(btReceiver);
                } catch (IllegalArgumentException e) {
                    // ignore
                }

                // Start server
                synchronized (BTServer.this) {
                    serve();
                    startThread();
                }
            }
        }
    };
}
