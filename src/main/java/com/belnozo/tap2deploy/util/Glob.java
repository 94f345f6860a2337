/*
 * Holds one string value, optionally protected by a key. set stores the value through
 * EncryptorDecryptor.encrypt when a non-empty key is present, and get reverses it with decrypt,
 * while either flag can bypass the cipher. The key can be supplied or made by generate, and
 * generateValue fills the value with a random string. Set the key before the value, since a stored
 * value is not re-processed when the key changes.
 */
package com.belnozo.tap2deploy.util;

import android.util.Base64;

import com.belnozo.dxusdk.utility.EncryptorDecryptor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class Glob {

	private String mKey = null;
	private String mValue = null;

	public Glob() {}

	public Glob(String key) {
		mKey = key;
	}

	/**
	 * The key is assigned first so that set already sees it and encrypts the value.
	 */
	public Glob(String key, String val) {
		mKey = key;
		set(val);
	}

	public boolean hasEncryption() {
		return mKey != null && !mKey.isEmpty();
	}

	public boolean isEmpty() {
		return (mValue == null || mValue.isEmpty());
	}

	public Glob set(String val) {
		return set(val, true);
	}

	// Set value to given string, encrypted if requested and a key is present
	public Glob set(String val, boolean encrypt) {
		// Null and empty input both clear the value, so isEmpty and get treat them alike.
		if (val != null && !val.isEmpty()) {
			if (encrypt && hasEncryption())
				mValue = EncryptorDecryptor.encrypt(val, mKey);
			else
				mValue = val;
		} else {
			mValue = null;
		}
		return this;
	}

	public String get() {
		return get(true);
	}

	// Get value of Glob, decrypted if requested and a key is present
	public String get(boolean decrypt) {
		if (mValue == null) return null;

		if (decrypt && hasEncryption())
			return EncryptorDecryptor.decrypt(mValue, mKey);

		return mValue;
	}

	public Glob generate() {
		mKey = generateString();
		return this;
	}

	public Glob generateValue() {
		set(generateString(), true);
		return this;
	}

	private String generateString() {
		String rn = null;
		try {
			byte[] buf = new byte[1024];
			// Reads 1024 random bytes, whose chars feed PBEKeySpec as a password; the encoded
			// secret becomes Base64 text, and with DEFAULT flags that text can contain line
			// breaks.
			FileInputStream distream = new FileInputStream("/dev/urandom");
			DataInputStream is = new DataInputStream(distream);
			is.readFully(buf);
			is.close();
			distream.close();

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			KeySpec keySpec = new PBEKeySpec(new String(buf).toCharArray());
			SecretKey key = keyFactory.generateSecret(keySpec);
			byte[] raw = key.getEncoded();
			rn = Base64.encodeToString(raw, Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		// fallback when key generation failed
		if (null == rn) {
			rn = UUID.randomUUID().toString();
		}
		return rn;
	}
}
