/*
 * Keeps static NFC state for the current activity and routes tag and peer-to-peer traffic to a
 * stack of NfcListener objects, of which only the most recently registered is called.
 * onActivityCreated must run first, because it stores the activity and the adapter that nearly
 * every other method dereferences. Incoming data is read from the activity's current intent by
 * getNfcMessage and delivered through trigger(), which onResume calls; onNewIntent replaces that
 * intent. Outgoing data is written either through an NfcTagWriter dialog or directly to a Tag as
 * one NDEF record. Results are broadcast locally by sendStatus, and push completion is relayed
 * through callbackHandler.
 */
package com.belnozo.tap2deploy.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.belnozo.device.DeviceException;
import com.belnozo.device.nfc.NfcManager;
import com.belnozo.tap2deploy.NfcTagWriter;
import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.IManager;
import com.belnozo.tap2deploy.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Helper class that manages the basic NFC stuff like initializing the adapter,
 * reading messages and writing message to tags.
 *
 */
public class NFC implements IManager {

    /**
     * Action and extra of the local broadcast sent by sendStatus; receivers read the int status
     * under EXTRA_STATUS.
     */
    public static final String ACTION_TAG = "com.belnozo.tap2deploy.TAG";
    public static final String EXTRA_STATUS= "com.belnozo.tap2deploy.STATUS";

    /**
     * Set in onActivityCreated and left null on devices without NFC, in which case the foreground
     * dispatch methods do nothing.
     */
    public static NfcAdapter nfcAdapter;
    /**
     * Used only to switch the adapter on or off; null when there is no adapter or its constructor
     * threw, which makes enableNfc do nothing.
     */
    private static NfcManager dlNfcManager;
    /** Activity in which the NFC is managed */
    private static Activity mActivity = null;
    /** Handle communication between the UI thread and this class */
    private static final int NFC_TX_COMPLETE = 0x03;
    /** NFC tag writer */
    static NfcTagWriter writer;
    /** App listeners */
    static ArrayList<NfcListener> nfcListeners = new ArrayList<NfcListener>();
    static LinkedHashMap<String, String> nfcJsonParams = null;
    /** Should we ask the user for write confirmation when writing apps to tag */
    private static boolean writeConfirm = true;
    /** helper flag to not call incoming intent twice (onCreate and onResume on return) */
    public static boolean fromNFCIntent = false;
    
    /**
     * Status codes carried in EXTRA_STATUS.
     */
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILED = 1;

    /**
     * Set up Receiver for NFC events.
     */
    @Override
	public void onActivityCreated(Activity a)
    {
        mActivity = a;
        // Makes the first registerListener after launch keep the launching intent, so that
        // listener can still read it.
        fromNFCIntent = true;
        
        // check if this device has NFC and get the adapter
        nfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
        if (nfcAdapter == null)
        	Log.e(R.string.nfc_no_adapter);
        else
        {
        	try
        	{
        		dlNfcManager = new NfcManager();
        	}
        	catch (DeviceException de)
        	{
        		de.printStackTrace();
        	}
        	
            // if the adapter is not enabled, then try to enable it
            if (!nfcAdapter.isEnabled())
            	enableNfc(true);
        }
    }
    
    @Override
	public void onActivityResumed(Activity a) {
        // Only refreshes the activity reference; foreground dispatch must be enabled separately.
        mActivity = a;
    }

    @Override
	public void onActivityPaused() {
	}

    public static void clearListeners() {
    	nfcListeners.clear();
    }
    
    /**
     * A non-null listener is pushed on top of the stack. Unless the activity was just launched or
     * given a new NFC intent, its intent is replaced with a plain MAIN intent, so an old tag
     * intent is not delivered again to the new listener.
     */
    public static void registerListener(NfcListener listener) {
    	if (listener != null) {
    		nfcListeners.add(listener); 
    		Log.d("Registered " + listener.getClass().getName());
        	if (!fromNFCIntent) {
        		Log.d("Clearing Intent");
        		mActivity.setIntent(new Intent("android.intent.action.MAIN"));
        	}
    	}
    	else {
			// Passing null pops the top listener and clears fromNFCIntent, so the next
			// registration resets the intent.
			if (popListener() != null)
				Log.d("Unregistering listener");
			fromNFCIntent = false;
    	}
    }

    public static void enableNfc(boolean enable)
    {
        if (dlNfcManager != null)
        {
        	try
        	{
        		// If this throws, the user is sent to the wireless settings screen to toggle NFC
        		// by hand.
        		dlNfcManager.enableNfcAdapter(enable);
        	}
        	catch (DeviceException de)
        	{
        		de.printStackTrace();
        		
        		// api is not available, so send the user to the wireless settings
        		Log.w("DXU can't turn NFC on/off");
        		mActivity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
        	}
        }
    }

    public static NfcListener getListener() {
    	// Listeners act as a stack: the last one registered is the only one queried.
    	return nfcListeners.size() == 0 ? null : nfcListeners.get(nfcListeners.size() - 1);
    }
    
    private static NfcListener popListener() {
    	return nfcListeners.size() == 0 ? null : nfcListeners.remove(nfcListeners.size() - 1);
    }
    /**
     * Push message was sent. Inform the appointed listener.
     *
     * @param event NFC event
     */
    public static void onNdefPushComplete(NfcEvent event)
    {
        // A handler to communicate, whether the data was successfully sent
    	callbackHandler.obtainMessage(NFC_TX_COMPLETE).sendToTarget();
    }
    
    /**
     * When an NFC push is triggered, asks the current listener for the message to send.
     */
    public static NdefMessage createNdefMessage(NfcEvent event) {
        Log.d("################### Should send a P2P msg");
        NdefMessage msg = null;
        // With no listener the result stays null, so nothing is pushed.
        if (getListener() != null)
        	msg = getListener().onTransmitNfcMessage();
        else
        	Log.d("Nobody registered for sending NFC messages");
        return msg;
    }
    
    /**
     * Helper to get NFC information from an activity intent.
     * Used for both p2p and tags.
     *
     * @return NFC information
     */
    public static NfcMessage getNfcMessage()
    {
        // Returns null when the activity has no intent, or when the intent is neither an NDEF nor
        // a TECH discovery. Otherwise the body is the first record's payload (a text record's
        // text) of the first NDEF message, decoded as ASCII.
        NfcMessage message = new NfcMessage();
        
        Intent startingIntent = mActivity.getIntent();
        if (startingIntent == null) {
        	message = null;
        }
        else {
        	Parcelable[] messages = startingIntent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        	// Only the first message and first record are read; an intent without NDEF extras
        	// keeps the empty default body.
        	if (messages != null && messages.length > 0) {
        		message.msg = (NdefMessage) messages[0];
        		NdefRecord[] records = message.msg.getRecords();
        		if (records != null && records.length > 0) {
        			// A text record's payload starts with a status byte whose low six bits give the
        			// length of the language code after it; the body is the text that follows.
        			byte[] payload = records[0].getPayload();
        			int start = (records[0].getTnf() == NdefRecord.TNF_WELL_KNOWN
        					&& Arrays.equals(records[0].getType(), NdefRecord.RTD_TEXT) && payload.length > 0)
        					? 1 + (payload[0] & 0x3F) : 0;
        			message.setBody(new String(payload, start, payload.length - start, Charset.forName("US-ASCII")));
        		}
        	}
        	// An NDEF discovery with a tag extra counts as a tag read; without one it is taken as
        	// a push from another device. Because the default body is "", getBody() is non-null
        	// here even when no record was read.
        	if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(startingIntent.getAction())
        			&& message.getBody() != null)
        	{
        		Tag tag = getNfcTag();
        		if (tag != null) {
        			message.setSender(NfcMessage.FROM_TAG);
        			message.setTag(tag);
        		}
        		else {
        			message.setSender(NfcMessage.FROM_DEVICE);
        			message.setTag(null);
        		}
        	} else {
        		// A TECH discovery is always treated as a tag, even with an empty body.
        		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(startingIntent.getAction()))
        		{
        			message.setSender(NfcMessage.FROM_TAG);
        			message.setTag(getNfcTag());
        		}
        		else
        			message = null;
        	}
        }
        return message;
    }
    
    public static Tag getNfcTag() {
    	// Reads the tag from the current intent on every call, so it follows whatever onNewIntent
    	// last set.
    	return (Tag) mActivity.getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
    }
    
	public static boolean isTagInNearField() {
		Ndef tag = null;
		boolean ret = true;
		try {
			// With no tag in the intent, or a tag without NDEF support, tag stays null and the
			// method ends with false.
			if (getNfcTag() != null) {
				tag = Ndef.get(getNfcTag());
				Log.d("Tag null? " + (tag == null));
				if (tag != null) {
					// Connecting and reading the message forces real I/O with the tag; any of the
					// caught exceptions means it has left the field.
					tag.connect();
					Log.d("Connected");
					NdefMessage msg = tag.getNdefMessage();
					Log.d("Got a message. Is null? " + (msg == null));
				}
			}
		} catch (TagLostException e) {
			e.printStackTrace();
			ret = false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			ret = false;
		} catch (IOException e) {
			e.printStackTrace();
			ret = false;
		} catch (FormatException e) {
			e.printStackTrace();
			ret = false;
		} finally {
			// only a tag that could be closed again counts as present
			if (tag != null) {
				try {
					tag.close();
					return ret;
				} catch (IOException e) {
				}
			}
		}
		return false;
	}

    public static void writeNdefTag(String message)
	{
    	// Plain strings default to the text/plain type.
    	writeNdefTag(message, "text/plain");
	}
    
    public static void writeNdefTag(byte[] msg, String type)
	{
    	writeNdefTag(b2s(msg), type);
	}
    
    public static void writeNdefTag(String message, String type) {
        // Only shows an NfcTagWriter dialog in the current activity and returns; this method
        // itself touches no tag.
        NfcTagWriter writer = new NfcTagWriter(message, type);
        writer.show(mActivity.getFragmentManager(), "TagWriterDialog");
    }

    public static boolean writeNdefTag(Tag t, String message) {
    	return writeNdefTag(t, s2b(message), "text/plain");
    }
    public static boolean writeNdefTag(Tag t, String message, String type) {
    	return writeNdefTag(t, s2b(message), type);
    }
    /**
     * Returns true only after a write to a writable NDEF tag succeeds. A null tag, a tag without
     * NDEF, a read-only tag, or an I/O or format error all give false.
     */
    public static boolean writeNdefTag(Tag t, byte[] msg, String type) {
        boolean success = false;
        if (t != null) {
	        Ndef tag = Ndef.get(t);
	
	        if (tag == null) {
	            // there is no NDEF tag on the tag or this tag is not accessible
	        }
	        else
	        {
	            // plain text is written as a well-known text record,
	            // anything else as a MIME type based record
	            try {
	                tag.connect();
	
	                if (tag.isWritable()) {
	                    // text/plain content goes through createTextRecord, and any other type
	                    // becomes a MIME record validated by createMimeRecord; type must be
	                    // non-null here.
	                    if (type.equals("text/plain"))
	                    	tag.writeNdefMessage(new NdefMessage(new NdefRecord[] { createTextRecord(b2s(msg)) }));
	                    else {
		                    NdefRecord[] rds = new NdefRecord[] { createMimeRecord(type, msg) };
		                    NdefMessage ndef = new NdefMessage(rds);
		                    tag.writeNdefMessage(ndef);
	                    }
						Log.i("Tag successfully written");
	                    try {
	                        tag.close();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                    return true;
	                } else
	            		Log.w("Tag cannot be written");
	            }
	            catch (IOException e) {
					e.printStackTrace();
				}
	            catch (FormatException e) {
					e.printStackTrace();
				}
	            // Reached on every failure path after a connect attempt, so the connection is
	            // closed before false is returned.
	            try {
	                tag.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
        }
        return success;
	}
    
	public static void sendStatus(int status) {
		Intent i = new Intent(ACTION_TAG);
		i.putExtra(EXTRA_STATUS, status);
		// The broadcast stays inside the app; only receivers registered with LocalBroadcastManager
		// get it.
		LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
	}    

    public static boolean getWriteConfirm() {
    	return Settings.getBoolean(Settings.KEY_WRITE_CONFIRM, writeConfirm);
    }
    
    public static void setWriteConfirm(boolean value) {
    	writeConfirm = value;
    }
    
    public static NdefRecord createTextRecord(String payload) {
        // A null payload becomes an empty text record; the record payload is the status byte
        // (UTF-8, language code of 2 characters), the language code "en" and the ASCII bytes of
        // the text.
        if (payload == null) payload = "";
        NdefRecord record = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
        		NdefRecord.RTD_TEXT,
                new byte[0], s2b("\u0002en" + payload));
        return record;
    }

    /**
     * Helper method to create a new mime based NDEF record.
     * <p/>
     * A mime type, such as "text/plain" is encoded as the record
     * type of the NDEF record.
     *
     * @param mimeType The mime type to use for the record.
     * @param data     The data for the record.
     * @return A NDEF record with the give mime type and data.
     */
    public static NdefRecord createMimeRecord(String mimeType, String data) {
    	return createMimeRecord(mimeType, s2b(data));
    }
    public static NdefRecord createMimeRecord(String mimeType, byte[] data) {
    	if (mimeType == null) {
            throw new NullPointerException("mimeType is null");
        }
        if (mimeType.length() == 0) {
            throw new IllegalArgumentException("mimeType is empty");
        }

        // We only do basic MIME type validation.
        String mimeTypeLowerCase = mimeType.trim().toLowerCase(Locale.ROOT);
        int semicolonIndex = mimeTypeLowerCase.indexOf(';');
        if (semicolonIndex != -1) {
            // example: text/plain;charset=utf-8
            mimeTypeLowerCase = mimeTypeLowerCase.substring(0, semicolonIndex);
        }

        // A type with no slash at all passes these checks, e.g. "json" is accepted as is.
        int slashIndex = mimeTypeLowerCase.indexOf('/');
        if (slashIndex == 0) {
            // example: /octet-stream
            throw new IllegalArgumentException("mimeType must have major type");
        }
        // Is there anything after the slash?
        if (slashIndex == mimeTypeLowerCase.length() - 1) {
            // example: text/
            throw new IllegalArgumentException("mimeType must have minor type");
        }
        byte[] typeBytes = s2b(mimeTypeLowerCase);
        // The record has an empty ID and carries the data bytes unchanged.
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, typeBytes, new byte[0], data);
    }
    
    public static void enableForegroundDispatch()
    {
    	// Making this pending intent insures that onNewIntent will be called 
    	// and will bring this activity to front, if the activity is going to front
    	// So 'startActivity' for this activity is not needed
    	PendingIntent pendingIntent = PendingIntent.getActivity(mActivity,
    			0, new Intent(mActivity, mActivity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    	// Only NDEF discovery is filtered, and the tech list limits TECH discovery to tags
    	// supporting Ndef.
    	IntentFilter[] intentFilters = new IntentFilter[1];
    	intentFilters[0] = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
    	String[][] techListsArray = new String[][] {
    			new String[] {
    					Ndef.class.getName()
    			}
    	};
    	Log.d("Enable foregr for: " + mActivity.getClass().getName());
    	// The adapter requires the activity to be in the foreground; an IllegalStateException is
    	// logged and ignored.
    	try {
    		if (nfcAdapter != null)
    			nfcAdapter.enableForegroundDispatch(mActivity, pendingIntent,
        			intentFilters, techListsArray);
    	}
    	catch (IllegalStateException e) {
    		e.printStackTrace();
    	}
    }

	public static void disableForegroundDispatch() {
    	Log.d("Disable foregr for: " + mActivity.getClass().getName());
    	try {
    		if (nfcAdapter != null)
    			nfcAdapter.disableForegroundDispatch(mActivity);
    	}
    	catch (IllegalStateException e) {
    		e.printStackTrace();
    	}
	}
    
	/**
	 * All text/byte conversion in this class is ASCII, so characters outside ASCII do not survive,
	 * e.g. "é" becomes "?".
	 */
	private static String b2s(byte[] src) {
		return src != null ? new String(src, Charset.forName("US-ASCII")) : null;
	}
	private static byte[] s2b(String src) {
		return src != null ? src.getBytes(Charset.forName("US-ASCII")) : null; 
	}
	
    // A handler to communicate, whether the data was successfully sent
    private static Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message mesg) {
            // Runs on the looper of the thread that first loaded this class, so completion reaches
            // the top listener there.
            switch (mesg.what) {
                case NFC_TX_COMPLETE:
                    Log.d("handler warned");
                	if (getListener() != null)
                		getListener().onTransmitNfcMessageComplete();
                    break;
            }
        }
    };
    
    // helper method to "simulate" an incoming NFC event
	public static void trigger(NfcMessage message) {
    	// Try to call if we have intent
		if (message != null && getListener() != null) {
    		// Delivers only to the top listener and only when a message exists.
    		Log.d("Call listener " + getListener().getClass().getName());
    		getListener().onReceiveNfcMessage(message);
    	}
	}
	public static void trigger() {
		trigger(NFC.getNfcMessage());
	}
	public static void onResume() {
		// Re-reads the current intent, so the same NFC message is delivered on every resume until
		// registerListener or onNewIntent replaces the intent.
		trigger();
	}
	
	public static void onNewIntent(Activity activity, Intent intent) {
		// Sets the flag so the next registerListener keeps this intent instead of clearing it.
		NFC.fromNFCIntent = true;
        activity.setIntent(intent);
	}
}
