/*
 * Connection policy for DXU pairing over NFC. Outgoing, it packs the known DXU endpoint and the
 * current Wi-Fi network into one application/json record. Incoming, it takes the first such
 * record, turns its payload into a PairingInfo via payloadConnection, and hands it through
 * startSync to WiFi.pair. A payload is accepted when it carries DXU pairing or Wi-Fi info, or
 * device info in the last fallback.
 */
package com.belnozo.tap2deploy.wifi;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ConnectionPolicy;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.Log;
import com.belnozo.tap2deploy.util.Profiler;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingPolicy extends ConnectionPolicy {
	public PairingPolicy(Activity activity) {
		super();

		id = activity.getString(R.string.tech_dxu_pairing);
		name = activity.getString(R.string.dxu_pairing);
	}

	@Override
	public NdefMessage createNdefMessage() {
		NdefRecord[] records;
		NdefMessage message = null;

		// A message is built only if at least one source has usable data, and null is returned
		// when neither has or JSON building fails. The literal keys match PairingInfo's DXU_IP,
		// DXU_PORT, WIFI_SSID, WIFI_PASSWORD and WIFI_SECURITY, so PairingInfo(String) can parse
		// the record on the receiving side.
		PairingInfo dxu = WiFi.getDxuPairing();
		PairingInfo wifi = WiFi.getCurrentWifiInfo();
		if ( (dxu != null && dxu.isPairingInfoAvailable()) 
				|| (wifi != null && wifi.isWifiInfoAvailable())) {
			JSONObject obj = new JSONObject();
			try {
				if (dxu != null && dxu.isPairingInfoAvailable()) {
					obj.put("i", dxu.getDxuIp());
					obj.put("p", dxu.getDxuPort());
				}
				if (wifi != null && wifi.isWifiInfoAvailable()) {
					obj.put("s", wifi.getWifiSsid());
					obj.put("w", wifi.getWifiPassword());
					obj.put("x", wifi.getWifiSecurity());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return message;
			}
			records = new NdefRecord[] { NFC.createMimeRecord("application/json", obj.toString()) };
			message = new NdefMessage(records);
		}
		return message;
	}

	@Override
	public boolean isSupported() {
		return WiFi.isSupported();
	}

	@Override
	public boolean isAvailable() {
		return this.isSupported();
	}

	@Override
	public boolean canConnectTo(NfcMessage connectionInfoMsg) {
		boolean ret = false;
		NdefRecord[] recs = connectionInfoMsg.findRecordsByType("application/json");
		if (recs != null) {
			// Only the first JSON record is examined, with the same pairing-or-Wi-Fi test that
			// startSync applies before pairing.
			PairingInfo info = this.payloadConnection(new String(recs[0].getPayload(), Charset.forName("US-ASCII")));
			ret = (info != null && (info.isPairingInfoAvailable() || info.isWifiInfoAvailable()));
		}
		return ret;
	}

	@Override
	public void send(NdefMessage msg) {
		// Ignores the message and only reports pairing completion with false.
		Connection.sendPairComplete(false);
	}

	@Override
	public byte[] receive(NfcMessage msg) {
		// Always returns null; the outcome goes through WiFi.pair, not through the return value.
		Profiler.sendStart("pairing");
		NdefRecord[] recs = msg.findRecordsByType("application/json");
		if (recs != null) {
			PairingInfo info = this.payloadConnection(new String(recs[0].getPayload(), Charset.forName("US-ASCII")));
			this.startSync(info);
		}
		return null;
	}

	private synchronized void startSync(PairingInfo info) {

		// Rejected input reports a pairing error and skips WiFi.pair. The method is synchronized,
		// so concurrent receives pair one at a time.
		if (info == null
				|| !(info.isPairingInfoAvailable() || info.isWifiInfoAvailable())) {
			Log.w("Pairing info invalid for pairing policy.");
			Connection.sendPairError(true);
			return ;
		}

		this.stopImpl();

		Log.d("Pairing with " + info.getDxuIp() + ":" + info.getDxuPort());
		Log.d("Network info available? " + info.isWifiInfoAvailable());
		WiFi.pair(info);

	}

	/*
	 * Nothing to stop for android 
	 */
	@Override
	public void stop() {
		 this.stopSync();
	}

	private synchronized void stopSync() {
		this.stopImpl();
	}

	private void stopImpl() {
	}
	
	/**
	 * Tries three readings of the raw data and returns the first usable one. First it is parsed as
	 * plain JSON. Next it goes through a Glob built from the tag_password setting, and last
	 * through a Glob built from the current connection password, or "" if there is none. Only the
	 * last stage accepts device-only info; if all three fail the result is null.
	 */
	private PairingInfo payloadConnection(String jsondata) {
		PairingInfo pinfo = new PairingInfo(jsondata);
		if (pinfo != null && (pinfo.isPairingInfoAvailable() || pinfo.isWifiInfoAvailable())) {
		}
		else {
			Glob glob = new Glob(Settings.getString("tag_password", null));
			glob = glob.set(jsondata, false);
			pinfo = new PairingInfo(glob.get());
			if (pinfo != null && (pinfo.isPairingInfoAvailable() || pinfo.isWifiInfoAvailable())) {
			}
			else {
				 // look if the data's an address
				String p = Connection.getPassword() == null ? "" : Connection.getPassword().get();
				Glob ipGlob = new Glob(p);
				ipGlob = ipGlob.set(jsondata, false);
				pinfo = new PairingInfo(ipGlob.get());
				if (pinfo != null && (pinfo.isDeviceInfoAvailable() || pinfo.isWifiInfoAvailable())) {
				}
				else {
					pinfo = null;
				}
			}
		}
		return pinfo;
	}
}
