package com.belnozo.tap2deploy.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnozo.tap2deploy.util.Log;

/**
 * Receives Wi-Fi change events and updates the log and
 * settings contexts.
 */
public class WiFiChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
        // Set up the context.
		Log.setContext(context);
        Settings.setContext(context);
	}
}
