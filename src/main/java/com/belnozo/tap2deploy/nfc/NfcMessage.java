/*
 * Holds one received NFC payload: the raw NdefMessage, its decoded body text, whether it came from
 * a tag or another device, and the Tag if any. Constructors set the sender to -1, which matches
 * neither FROM_TAG nor FROM_DEVICE, so isTag() is false and toString() labels it Device.
 */
package com.belnozo.tap2deploy.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

public class NfcMessage {
	
	public NdefMessage msg;
	private String body;
	private int sender;
	private Tag tag;
	
	public static final int FROM_TAG = 0;
	public static final int FROM_DEVICE = 1;
	
	public NfcMessage() {
		setBody("");
		setSender(-1);		
		setTag(null);
	}
	public NfcMessage(String body) {
		setBody(body);
		setSender(-1);		
		setTag(null);
	}
	public NfcMessage(String body, int sender) {
		setBody(body);
		setSender(sender);		
		setTag(null);
	}
	
	public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public int getSender() {
		return sender;
	}
	public void setSender(int sender) {
		this.sender = sender;
	}
	public Tag getTag() {
		return tag;
	}
	public void setTag(Tag tag) {
		this.tag = tag;
	}
	public boolean isTag() {
		return getSender() == FROM_TAG;
	}
	
	public NdefRecord[] findRecordsByType(String type) {
		// The type string is encoded as ASCII before comparison.
		return findRecordsByType(type.getBytes(Charset.forName("US-ASCII")));
	}

	/**
	 * Matches only MIME-media records whose type bytes equal the argument exactly, so "text/json"
	 * does not match "TEXT/JSON". Returns null, not an empty array, when msg is null or nothing
	 * matches.
	 */
	public NdefRecord[] findRecordsByType(byte[] type) {
		NdefRecord[] r = null;
		ArrayList<NdefRecord> recs = new ArrayList<NdefRecord>();
		if (msg != null) {
			for (NdefRecord e : msg.getRecords()) {
				if (e.getTnf() == NdefRecord.TNF_MIME_MEDIA 
						 && Arrays.equals(e.getType(), type))
							recs.add(e);
			}
			if (recs.size() == 0)
				r = null;
			else {
				r = new NdefRecord[recs.size()];
				for (int i = 0; i < recs.size(); i++)
					r[i] = recs.get(i);
			}
		}
		return r;
	}
	
	@Override
	public String toString() {
		return (sender == FROM_TAG ? "Tag" : "Device") + " says: " + body;
	}
}
