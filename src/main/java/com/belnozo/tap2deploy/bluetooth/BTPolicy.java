package com.belnozo.tap2deploy.bluetooth;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ConnectionPolicy;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.util.Profiler;

public class BTPolicy extends ConnectionPolicy {

    BTServer        server = null;
    BTClient        client = null;

    public BTPolicy(Activity activity) {
        id   = activity.getString(R.string.tech_bt);
        name = activity.getString(R.string.bt);
    }

    /**
     * Available for NFC?
     */
    public boolean isAvailable() {
        return isSupported();
    }

    /**
     * Supported by hardware?
     */
    public boolean isSupported() {
        return Bluetooth.mBluetoothAdapter != null;
    }

    /**
     * Called on NFC message passive reply received by NFC.
     * 
     * @param msg the message received.
     */
    @Override
    public void send(NdefMessage msg) {
        sendSync();
    }
    
    /**
     * Can NFC message connect to this technology?
     */
    @Override
    public boolean canConnectTo(NfcMessage msg) {
        NdefRecord records[] = msg.findRecordsByType("application/vnd.bluetooth.ep.oob");
        return records != null;
    }

    /**
     * Called on NFC message received by NFC.
     * 
     * @param msg the message received.
     */
    @Override
    public byte[] receive(NfcMessage msg) {
        // Detect handover record
        Bluetooth.BluetoothHandoverData data = Bluetooth.parse(msg.msg);
        receiveSync(data);

        return null;
    }

    synchronized private void sendSync() {
        // Start error timeout
        startTimeout();

        Profiler.sendStart(id);
        Connection.sendStatus(Connection.ACTION_LOADING, Connection.STATUS_LOADING);

        // In case we had one deploying ok lets deploy the next one
        if (client != null) {
            client.stop();
            client = null;
        }

        if (server == null) { // Otherwise we are already receiving socket
                              // responses
            server = Bluetooth.createServer();
        }

        server.start();
    }

    synchronized private void receiveSync(
            Bluetooth.BluetoothHandoverData data) {

        try {
            if (server != null) {
                server.stop();
            }

            if (data != null && data.valid) {

                // Start error timeout
                startTimeout();

                Profiler.sendStart(id);
                Connection.sendStatus(Connection.ACTION_LOADING, Connection.STATUS_LOADING);

                if (client != null) {
                    // Disconnect Client version if present
                    client.stop();
                }

                // Start Bluetooth client so it connects to socket
                client = Bluetooth.createClient(data);
                client.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (client != null) {
                client.stop();
            }
        }
    }

    @Override
    public NdefMessage createNdefMessage() {
        NdefMessage msg = null;

        try {
            if (Bluetooth.secretKey != null) {
                NdefRecord secretRecord = NFC.createMimeRecord(
                        "application/vnd.dl.secret", Bluetooth.secretKey);

                msg = new NdefMessage(new NdefRecord[] {
                        Bluetooth.createBluetoothOobDataRecord(),
                        secretRecord });
            } else {
                msg = new NdefMessage(new NdefRecord[] {
                    Bluetooth.createBluetoothOobDataRecord()
                });
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            msg = null;
        }

        return msg;
    }

    @Override
    public void stop() {
        stopSync();
    }

    synchronized private void stopSync() {
        if (server != null) {
            server.stop();
        }

        if (client != null) {
            client.stop();
            client = null;
        }
        stopTimeout();
    }
}
