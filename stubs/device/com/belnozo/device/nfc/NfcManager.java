/*
 * Stand-in for the device maker's NFC switch, not shipped behaviour. It calls the platform's
 * hidden NfcAdapter.enable()/disable() on the app's adapter; where that is not possible (no
 * adapter, no such method, or no permission to switch NFC) it throws DeviceException.
 */
package com.belnozo.device.nfc;

import android.app.ActivityThread;
import android.nfc.NfcAdapter;

import com.belnozo.device.DeviceException;

public class NfcManager {

    private final NfcAdapter mAdapter;

    public NfcManager() throws DeviceException {
        mAdapter = NfcAdapter.getDefaultAdapter(ActivityThread.currentApplication());
        if (mAdapter == null)
            throw new DeviceException("No NFC adapter");
    }

    public void enableNfcAdapter(boolean enable) throws DeviceException {
        Object ok;
        try {
            ok = NfcAdapter.class.getMethod(enable ? "enable" : "disable").invoke(mAdapter);
        } catch (Exception e) {
            throw new DeviceException("Cannot switch NFC " + (enable ? "on" : "off"), e);
        }
        if (!Boolean.TRUE.equals(ok))
            throw new DeviceException("NFC adapter refused to switch " + (enable ? "on" : "off"));
    }
}
