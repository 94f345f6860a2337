package com.belnozo.tap2deploy.nfc;

import android.nfc.NdefMessage;

/**
 * The interface that App Manager implementations need to register with 
 * their NFC Manager.
 *
 */
public interface NfcListener {
	/**
	 * Returns the message to push to another device.
	 */
	public NdefMessage onTransmitNfcMessage();

	/**
	 * Called after a pushed message was sent.
	 */
	public void onTransmitNfcMessageComplete();

	/**
	 * Called with a message read from a tag or device.
	 */
    public void onReceiveNfcMessage(NfcMessage message);
}
