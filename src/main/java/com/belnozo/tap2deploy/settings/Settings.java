package com.belnozo.tap2deploy.settings;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.util.IManager;
import com.belnozo.tap2deploy.util.Log;

import java.util.Set;

/**
 * Manages the various preferences that exist in Tap2Deploy.  On
 * first startup, Tap2Deploy sets default preferences and registers
 * itself as a component with DXU.
 */
public class Settings implements IManager {

	// The various possible keys that exist in  the Tap2Deploy settings.
	public static final String KEY_MASTER = "deploy_master";
	public static final String KEY_PASSWORD = "tag_password";
	public static final String KEY_WAIT_LENGTH = "wait_length";
	public static final String KEY_TIMEOUT = "timeout";
	public static final String KEY_RETRIAL = "retrials";
	public static final String KEY_CONNECTION_TECH = "connection_tech";
	public static final String KEY_WRITE_CONFIRM = "tag_writer_confirm";

	public static final String KEY_INCLUDE_BINARIES = "include_binaries";
	public static final String KEY_MANIFEST = "manifest";
	
	// The keys of the Tap2Deploy settings.
	public static final String[] KEY_SET = { KEY_MASTER, KEY_WAIT_LENGTH, KEY_TIMEOUT, KEY_RETRIAL, KEY_CONNECTION_TECH, KEY_WRITE_CONFIRM, KEY_PASSWORD };

	public static final String ENUM_WAIT_LENGTH = "wait_length_values";
	public static final String ENUM_TIMEOUT = "timeout_values";
	public static final String ENUM_CLIENT_RETRIAL = "retrial_values";
	public static final String ENUM_CONNECTION_TECH = "connection_tech_entry_values";
	
	// Wait length indices
	public static final int I_SHORT = 0;
	public static final int I_STANDARD = 1;
	public static final int I_LONG = 2;
	
	// Wait length values
	public static final int[] TIMEOUT_VALS = { 30000, 300000, 900000 };
	public static final int[] RETRIAL_VALS = { 5, 15, 25 };
	
	// The preferences from Tap2Deploy that are currently in use.
	private static SharedPreferences mPreferences;
	
	// The current context
	private static Context mContext;
	
	// The various wait length text values.
	private static String _waitShort = null;
	private static String _waitStandard = null;
	private static String _waitLong = null;
	
	/**
	 * Sets up the preferences.  Upon first-time
	 * use, registers Tap2Deploy as a DXU component.
	 */
	@Override
	public void onActivityCreated(final Activity c) {
		// Set up the context and default values.
		mContext = c;
        PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        
		// First launch, we must register with DXU.
        if (mPreferences.getBoolean("first_launch", true)) {
        	// Register with DXU.
        	DxuComponent component = new DxuComponent(mContext);
        	component.register();
        	Log.i("Registered DXU component");
        	
        	// This is no longer the first launch.
        	mPreferences.edit().putBoolean("first_launch", false).commit();
        }
        
        if (_waitShort == null) {
			Resources res = mContext.getResources();
			_waitShort = res.getString(R.string.wait_short);
			_waitStandard = res.getString(R.string.wait_standard);
			_waitLong = res.getString(R.string.wait_long);
        }
        
	}

	/**
	 * Updates the current context.
	 */
	@Override
	public void onActivityResumed(final Activity c) {
		mContext = c;
	}

	/**
	 * This is called when the current activity is in the 'paused' state.
	 */
	@Override
	public void onActivityPaused() {
	}
	
	/**
	 * Sets the context to be used in this static manager.
	 * Also loads the shared preferences of that context.
	 */
	public static void setContext(final Context c) {
		if (c != null) {
			mContext = c;
			mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
	}
	
	/**
	 * Determines if selection of this preference exists.  A given preference ID
	 * may reflect actual editable content in Tap2Deploy.
	 * @param id the preference ID to examine
	 * @return true if the ID is a Tap2Deploy setting
	 */
	public static boolean exists(String id) {
		boolean found = false;
		for (String k : KEY_SET) {
			if (id.equals(k)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Returns the current shared preferences for this
	 * instance of Tap2Deploy.
	 * @return shared preferences
	 */
	public static SharedPreferences get() {
		return mPreferences;
	}
	
	public static boolean getBoolean(String id, boolean def) {
		return get().getBoolean(id, def);
	}
	
	public static float getFloat(String id, float def) {
		return get().getFloat(id, def);
	}
	
	public static int getInt(String id, int def) {
		return get().getInt(id, def);
	}
	
	public static long getLong(String id, long def) {
		return get().getLong(id, def);
	}
	
	public static String getString(String id, String def) {
		return get().getString(id, def);
	}
	
	public static Set<String> getStringSet(String id, Set<String> def) {
		return get().getStringSet(id, def);
	}

	public static Editor edit() {
		return mPreferences.edit();
	}

	public static void putBoolean(String id, boolean val) {
		edit().putBoolean(id, val).commit();
	}
	
	public static void putFloat(String id, float val) {
		edit().putFloat(id, val).commit();
	}
	
	public static void putInt(String id, int val) {
		edit().putInt(id, val).commit();
	}
	
	public static void putLong(String id, long val) {
		edit().putLong(id, val).commit();
	}
	
	public static void updateWaitLength(String val) {
		Editor ed = edit();
		if (val.equals(_waitShort)) {
			ed.putString(KEY_TIMEOUT, String.valueOf(TIMEOUT_VALS[I_SHORT]));
			ed.putString(KEY_RETRIAL, String.valueOf(RETRIAL_VALS[I_SHORT]));
		} else if (val.equals(_waitStandard)) {
			ed.putString(KEY_TIMEOUT, String.valueOf(TIMEOUT_VALS[I_STANDARD]));
			ed.putString(KEY_RETRIAL, String.valueOf(RETRIAL_VALS[I_STANDARD]));
		} else if (val.equals(_waitLong)) {
			ed.putString(KEY_TIMEOUT, String.valueOf(TIMEOUT_VALS[I_LONG]));
			ed.putString(KEY_RETRIAL, String.valueOf(RETRIAL_VALS[I_LONG]));
		}
		ed.commit();
		
	}
	
	public static void putString(String id, String val) {
		if (id.equals(KEY_WAIT_LENGTH)) {
			updateWaitLength(val);
		}
		edit().putString(id, val).commit();
	}
	
	public static void putStringSet(String id, Set<String> val) {
		edit().putStringSet(id, val).commit();
	}

	public static boolean canWriteSecure() {
		final PackageManager manager = mContext.getPackageManager();
		return manager.checkPermission(
				Manifest.permission.WRITE_SECURE_SETTINGS,
				mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

}
