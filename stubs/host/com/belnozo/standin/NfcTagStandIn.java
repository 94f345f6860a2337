/*
 * Stand-in for an NFC tag in the field (and for another device's NFC push): an android.nfc.Tag
 * over an in-memory INfcTag that holds one NDEF message, plus the intents Android delivers when
 * the tag is tapped or a device pushes a message. Used by tests and the start; not shipped.
 */
package com.belnozo.standin;

import android.content.Intent;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

public class NfcTagStandIn extends INfcTag.Stub {

    /** Room on the tag for an NDEF message, in bytes */
    public static final int MAX_LENGTH = 8192;

    private static final int SERVICE_HANDLE = 1;
    private static final long COOKIE = 1L;

    private NdefMessage message;
    private final boolean writable;
    private final Tag tag;

    private NfcTagStandIn(NdefMessage message, boolean writable) {
        this.message = message;
        this.writable = writable;

        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, MAX_LENGTH);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        tag = new Tag(new byte[] { 0x04, 0x1a, 0x2b, 0x3c, 0x4d, 0x5e, 0x6f },
                new int[] { TagTechnology.NDEF }, new Bundle[] { ndef }, SERVICE_HANDLE, COOKIE, this);
        // Robolectric's ShadowBasicTagTechnology makes connect()/close() only flip a flag and never
        // reach this service, so the tag is marked as connected to its only technology here;
        // otherwise Ndef's reads and writes would refuse with "Call connect() first!".
        tag.setConnectedTechnology(TagTechnology.NDEF);
    }

    /** An NDEF-formatted tag without a message. */
    public static NfcTagStandIn create(boolean writable) {
        return new NfcTagStandIn(null, writable);
    }

    /** A tag holding the given message. */
    public static NfcTagStandIn create(NdefMessage message, boolean writable) {
        return new NfcTagStandIn(message, writable);
    }

    public Tag getTag() {
        return tag;
    }

    /** The message the tag holds now (null when empty). */
    public synchronized NdefMessage getMessage() {
        return message;
    }

    /**
     * The intent Android delivers when this tag is tapped: NDEF_DISCOVERED with the tag and its
     * message, or TECH_DISCOVERED with the tag alone when it holds no message.
     */
    public synchronized Intent tapIntent() {
        Intent intent;
        if (message != null) {
            intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
        } else {
            intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        }
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, tag.getId());
        return intent;
    }

    /** The intent Android delivers when another device pushes message: no tag, only the message. */
    public static Intent pushIntent(NdefMessage message) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
        return intent;
    }

    // INfcTag, as the NFC service answers for a tag that stays in the field

    @Override
    public int connect(int nativeHandle, int technology) {
        return technology == TagTechnology.NDEF ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public int reconnect(int nativeHandle) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int[] getTechList(int nativeHandle) {
        return new int[] { TagTechnology.NDEF };
    }

    @Override
    public boolean isNdef(int nativeHandle) {
        return true;
    }

    @Override
    public boolean isPresent(int nativeHandle) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int nativeHandle, byte[] data, boolean raw) {
        return new TransceiveResult(TransceiveResult.RESULT_FAILURE, null);
    }

    @Override
    public synchronized NdefMessage ndefRead(int nativeHandle) {
        return message;
    }

    @Override
    public synchronized int ndefWrite(int nativeHandle, NdefMessage msg) {
        if (!writable) {
            return ErrorCodes.ERROR_IO;
        }
        if (msg.getByteArrayLength() > MAX_LENGTH) {
            return ErrorCodes.ERROR_IO;
        }
        message = msg;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int ndefMakeReadOnly(int nativeHandle) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public boolean ndefIsWritable(int nativeHandle) {
        return writable;
    }

    @Override
    public int formatNdef(int nativeHandle, byte[] key) {
        return ErrorCodes.ERROR_NOT_SUPPORTED;
    }

    @Override
    public Tag rediscover(int nativeHandle) {
        return tag;
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 0;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }
}
