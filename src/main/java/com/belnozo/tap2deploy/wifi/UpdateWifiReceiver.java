/*
 * Delivers Wi-Fi configuration from an UPDATE_WIFI broadcast to registered one-shot listeners. The
 * PairingData extra is parsed with Gson into ConfigData, converted with PairingInfo.fromConfig,
 * and passed to every listener, after which the list is emptied.
 */
package com.belnozo.tap2deploy.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnozo.dxusdk.model.ConfigData;
import com.belnozo.tap2deploy.util.Log;
import com.google.gson.Gson;

import java.util.ArrayList;

public class UpdateWifiReceiver extends BroadcastReceiver {

	/**
	 * Static so it is shared by every receiver instance, and guarded by the class lock through the
	 * synchronized static methods.
	 */
	private static ArrayList<WiFi.RequestWifiInfo> mCallbacks = new ArrayList<>();

	public static synchronized void addWifiCallback(WiFi.RequestWifiInfo wifiCallback) {
		if (wifiCallback != null && !mCallbacks.contains(wifiCallback)) {
			mCallbacks.add(wifiCallback);
		}
	}
	public static synchronized void removeWifiCallback(WiFi.RequestWifiInfo wifiCallback) {
		mCallbacks.remove(wifiCallback);
	}
	private static synchronized void callback(ConfigData data) {

		PairingInfo result = PairingInfo.fromConfig(data);
		for (WiFi.RequestWifiInfo wifiCallback : mCallbacks) {
			wifiCallback.onWifiInfo(result);
		}
		// Listeners are one-shot and must register again to hear the next broadcast.
		mCallbacks.clear();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.belnozo.tap2deploy.UPDATE_WIFI")) {
			String wifiError = intent.getStringExtra("wifistatus");
			// On an error status, listeners are neither called nor cleared, so they keep waiting
			// for a later broadcast.
			if (wifiError != null) {
				Log.e("WiFi Error status: " + wifiError);
			} else {
				String data = intent.getStringExtra("PairingData");
				if (data != null && !data.isEmpty()) {
					ConfigData configData = new Gson().fromJson(data, ConfigData.class);
					UpdateWifiReceiver.callback(configData);
				} else {
					// A missing or empty payload still notifies listeners, passing null.
					UpdateWifiReceiver.callback(null);
				}
			}
		}
	}
}
