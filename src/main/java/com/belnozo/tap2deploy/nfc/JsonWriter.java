/*
 * Converts between JSONObject and the text stored on NFC tags, optionally passing the text through
 * Glob with a password. The password comes from the tag_password setting first, falling back to
 * the static one given to setPassword. Writing goes through toString(), then NFC.writeNdefTag and
 * a status broadcast. Reading goes through fromString(), which first parses the text as plain JSON
 * and only if that yields nothing retries after Glob decoding with each password in turn.
 */
package com.belnozo.tap2deploy.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;

import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonWriter {

	/**
	 * Fallback password shared by all callers; being static it stays in effect until replaced.
	 */
	private static Glob mPass;
	
	public static Glob getPassword() {
		return mPass;
	}
	public static void setPassword(Glob password) {
		mPass = password;
	}
	
	public static void writeJson(NfcMessage m, JSONObject json) {
		if (m != null)
        	writeJson(m.getTag(), json);
	}
	
	public static void writeJson(Tag t, JSONObject json) {
		if (t != null) {
			// Null or empty objects are not written, e.g. {} has length 0, so only a log line
			// results and no status broadcast is sent.
			if (json != null && json.length() > 0) {
				String enc = toString(json);
				// Tags get a MIME record of type application/json, whereas toMessage uses
				// text/json.
				String mime = "application/json";
		        if (NFC.writeNdefTag(t, enc, mime))
		            NFC.sendStatus(NFC.STATUS_SUCCESS);
		        else
		        	NFC.sendStatus(NFC.STATUS_FAILED);
			}
			else
				Log.i(R.string.tag_writer_all_empty);
		}
	}
	
	public static JSONObject jsonFrom(NfcMessage m) {		
		return m == null? null : fromString(m.getBody());
	}
	
	public static JSONObject getMessageJson() {		
		return jsonFrom(NFC.getNfcMessage());
	}
	
	public static NdefMessage toMessage(JSONObject json) {
		NdefMessage msg = null;
		String enc = toString(json);
		// A null object yields a null message rather than an empty record.
		if (enc != null && !enc.isEmpty())
			msg = new NdefMessage(new NdefRecord[] { NFC.createMimeRecord("text/json", enc) });
		return msg;
	}
	
	public static String toString(JSONObject json) {
		String enc = null;
		if (json != null) {
			enc = json.toString();
			// The setting is read on every call, so a changed tag_password applies at once.
			Glob pass = new Glob().generate().set(Settings.getString("tag_password", null));
			// The static password is used only when the settings password is missing or empty.
			if ((pass.get() == null || pass.isEmpty()) && getPassword() != null) {
				Log.d("Password is not in settings. Using password from JsonWriter.");
				pass = getPassword();
			}
			if (pass.get() != null && !pass.isEmpty()) {
				Log.d("Encryption available.");
				// Without any usable password the plain JSON text is returned unchanged.
				enc = new Glob(pass.get(), enc).get(false);
			}
			else
				Log.d("Encryption is not available");
		}
		return enc;
	}
	
	public static JSONObject fromString(String str) {
        JSONObject json = null;
        if (str != null && !str.isEmpty()) {
			json = jsonDecrypted(str);
			// An empty object such as {} also counts as unparsed and is sent down the decoding
			// path.
			if (json == null || json.length() == 0) {
				Log.d("Json string is either encrypted or invalid. Trying to decrypt.");
				json = jsonEncrypted(str);
			}	
        }
        return json;
	}
    
	private static JSONObject jsonEncrypted(String enc) {
		JSONObject ret = null;
		// The settings password is tried first; the static one only if that result is null or
		// empty.
		ret = jsonDecrypted(new Glob(Settings.getString(
					"tag_password", null)).set(enc, false).get());
		// If decrypting with the settings password failed, try the password set on JsonWriter
		if (getPassword() != null && (ret == null || ret.length() == 0)) {
			Log.d("Password is not available in settings. Trying to decrypt from JsonWriter password.");
			ret = jsonDecrypted(new Glob(getPassword().get()). set(enc, false).get());
		}
		return ret;
	}

	private static JSONObject jsonDecrypted(String str) {
		JSONObject ret = null;
		if (str != null && !str.isEmpty()) {
			// Malformed text is swallowed and reported as null, which callers use as the signal to
			// try decoding.
			try {
				ret = new JSONObject(str);
			} catch (JSONException e) {
			}			
		}
		return ret;
	}
}
