package com.belnozo.tap2deploy.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.util.IManager;
import com.belnozo.tap2deploy.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Manager for Bluetooth: holds the adapter, builds the BT server and client, and writes and reads
 * the handover record that tells the other device where to connect.
 *
 * The handover record is a MIME record of type application/vnd.bluetooth.ep.oob whose payload is
 * the 2-byte little-endian total length of the payload, then the 6-byte address of the adapter,
 * least significant byte first.
 */
public class Bluetooth implements IManager {

    /** MIME type of the Bluetooth OOB handover record */
    private static final String OOB_MIME_TYPE = "application/vnd.bluetooth.ep.oob";

    /** Service record UUID of the RFCOMM channel used by BTServer and BTClient */
    public static final java.util.UUID UUID =
            java.util.UUID.fromString("5b2e7c1a-9d43-4f6e-8a17-3c0b6d2f4e91");

    /** Null on devices without Bluetooth */
    public static BluetoothAdapter mBluetoothAdapter = null;

    /** Sent along with the handover record when set */
    public static byte[] secretKey = null;

    private static final int ADDRESS_LENGTH = 6;
    private static final int OOB_LENGTH = 2 + ADDRESS_LENGTH;

    private static Context mContext = null;

    /** Result of parse: valid tells whether device was read from a handover record */
    public static class BluetoothHandoverData {
        public boolean valid = false;
        public BluetoothDevice device = null;
    }

    @Override
    public void onActivityCreated(Activity context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null)
            Log.w("No Bluetooth adapter");
    }

    @Override
    public void onActivityResumed(Activity context) {
        mContext = context;
    }

    @Override
    public void onActivityPaused() {
    }

    public static BTServer createServer() {
        return new BTServer(mContext, mBluetoothAdapter);
    }

    public static BTClient createClient(BluetoothHandoverData data) {
        return new BTClient(mContext, mBluetoothAdapter, data);
    }

    /**
     * Handover record carrying the address of this device's adapter; IllegalArgumentException
     * when the device has none.
     */
    public static NdefRecord createBluetoothOobDataRecord() {
        if (mBluetoothAdapter == null)
            throw new IllegalArgumentException("No Bluetooth adapter");
        String[] parts = mBluetoothAdapter.getAddress().split(":");
        byte[] payload = new byte[OOB_LENGTH];
        payload[0] = (byte) (OOB_LENGTH & 0xff);
        payload[1] = (byte) ((OOB_LENGTH >> 8) & 0xff);
        for (int i = 0; i < ADDRESS_LENGTH; i++) {
            payload[2 + i] = (byte) Integer.parseInt(parts[ADDRESS_LENGTH - 1 - i], 16);
        }
        return NFC.createMimeRecord(OOB_MIME_TYPE, payload);
    }

    /**
     * Reads the remote device from the first handover record of msg. The result is not valid
     * when there is no such record, its payload is too short, or there is no adapter.
     */
    public static BluetoothHandoverData parse(NdefMessage msg) {
        BluetoothHandoverData data = new BluetoothHandoverData();
        if (msg == null || mBluetoothAdapter == null)
            return data;

        byte[] type = OOB_MIME_TYPE.getBytes(Charset.forName("US-ASCII"));
        for (NdefRecord r : msg.getRecords()) {
            if (r.getTnf() != NdefRecord.TNF_MIME_MEDIA || !Arrays.equals(r.getType(), type))
                continue;

            byte[] payload = r.getPayload();
            if (payload == null || payload.length < OOB_LENGTH) {
                Log.w("Bluetooth handover record too short");
                return data;
            }
            int length = (payload[0] & 0xff) | ((payload[1] & 0xff) << 8);
            if (length < OOB_LENGTH) {
                Log.w("Bluetooth handover length " + length + " too short");
                return data;
            }

            StringBuilder address = new StringBuilder();
            for (int i = ADDRESS_LENGTH - 1; i >= 0; i--) {
                address.append(String.format("%02X", payload[2 + i] & 0xff));
                if (i > 0)
                    address.append(':');
            }
            data.device = mBluetoothAdapter.getRemoteDevice(address.toString());
            data.valid = true;
            return data;
        }
        return data;
    }
}
