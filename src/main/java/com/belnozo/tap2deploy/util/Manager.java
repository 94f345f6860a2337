package com.belnozo.tap2deploy.util;

import android.app.Activity;

import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.bluetooth.BTPolicy;
import com.belnozo.tap2deploy.bluetooth.Bluetooth;
import com.belnozo.tap2deploy.connection.AutoPolicy;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.wifi.Direct;
import com.belnozo.tap2deploy.wifi.DirectPolicy;
import com.belnozo.tap2deploy.wifi.PairingPolicy;
import com.belnozo.tap2deploy.wifi.WiFi;
import com.belnozo.tap2deploy.wifi.WifiPolicy;

/**
 * Manager initializes all necessary resources and manages their lifecycle
 *
 */
public class Manager {
	private static Activity mActivity = null;

	// These are initialized here and will be notified by Manager upon Activity changes
	private static IManager[] mManagers = {
		new Log(),
		new Settings(),
		new NFC(),
		new Connection(),
		new WiFi(),
		new Sound(),
		new Profiler(),
		new Bluetooth(),
		new Direct()
	};

	public static void onActivityCreated(Activity activity) {
		if (mActivity != activity) {
			mActivity = activity;
			for (IManager im: mManagers) {
				im.onActivityCreated(activity);
			}
			initializeConnections();
		}
	}

	public static void onActivityResumed(Activity activity) {
		mActivity = activity;
		for (IManager im: mManagers) {
			im.onActivityResumed(activity);
		}
	}

	public static void onActivityPaused() {
		for (IManager im: mManagers) {
			im.onActivityPaused();
		}
	}

	public static boolean isActivity(Activity activity) {
		return (mActivity == activity);
	}

	/**
	 *  This will clear all connection policies and immediately initialize them again
	 */
	public static void resetConnections() {
		Connection.clearPolicy();
		mPolicyInitialized = false;
		initializeConnections();
	}

	// Set once the connection policies are registered
	private static boolean mPolicyInitialized = false;

	/**
	 *  Registers connection policies if connection_tech_entries resource entries are present
	 */
	private static void initializeConnections() {
		if (mPolicyInitialized) return;

		String[] arPolicies = mActivity.getResources().getStringArray(R.array.connection_tech_entries);
		if (arPolicies == null)
			Log.e("No deploy tech entries found in resources.");
		else {
			Connection.registerPolicy( new AutoPolicy(mActivity) );
			Connection.registerPolicy( new WifiPolicy(mActivity) );
			Connection.registerPolicy( new BTPolicy(mActivity) );
			Connection.registerPolicy( new PairingPolicy(mActivity) );
			Connection.registerPolicy( new DirectPolicy(mActivity) );

			mPolicyInitialized = true;
		}
	}
}
