/*
 * Holds the settings exchanged during pairing: a Wi-Fi network (SSID, password, security level), a
 * DXU endpoint, a device endpoint, a MAC address, a binaries flag and a deploy manifest. Instances
 * are filled from an Android Bundle, a JSON string or a DXU SDK ConfigData, always through the
 * setters. The setters turn empty input into null and reject invalid IPs, invalid MACs and
 * negative numbers. The is...Available checks decide which groups count as present, and
 * toJsonObject writes only those groups. It uses the one-letter keys declared below, which are
 * also the keys read from Bundles and JSON.
 */
package com.belnozo.tap2deploy.wifi;

import android.os.Bundle;

import com.belnozo.dxusdk.model.ConfigData;
import com.belnozo.tap2deploy.nfc.JsonWriter;
import com.belnozo.tap2deploy.util.Log;

import java.net.MalformedURLException;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingInfo {

	/**
	 * Keys shared by the Bundle constructor, the JSON constructor and toJsonObject, so JSON
	 * written by toJsonObject can be read back by the String constructor.
	 */
	public final static String MAC_ADDRESS = "m";
	public final static String WIFI_SSID = "s";
	public final static String WIFI_PASSWORD = "w";
	public final static String WIFI_SECURITY = "x";

	public final static String DXU_IP = "i";
	public final static String DXU_PORT = "p";

	public final static String DEVICE_IP = "d";
	public final static String DEVICE_PORT = "r";

	public final static String USE_BINARIES = "b";
	public final static String DEPLOY_MANIFEST = "q";
	
	/*
	 * List of all the possible parameters for convenience
	 */
	public static final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>(9);
	
	static {
		// Maps a display label to its key; the LinkedHashMap keeps this insertion order on
		// iteration, so "MAC Address" comes after "Device port".
		PairingInfo.params.put("SSID", WIFI_SSID);
		PairingInfo.params.put("Password", WIFI_PASSWORD);
		PairingInfo.params.put("Security", WIFI_SECURITY);
		PairingInfo.params.put("DXU IP", DXU_IP);
		PairingInfo.params.put("DXU port", DXU_PORT);
		PairingInfo.params.put("Device IP", DEVICE_IP);
		PairingInfo.params.put("Device port", DEVICE_PORT);
		PairingInfo.params.put("MAC Address", MAC_ADDRESS);
		PairingInfo.params.put("Use binaries", USE_BINARIES);
		PairingInfo.params.put("Deploy manifest", DEPLOY_MANIFEST);
	}
	
	/*
	 * Private fields
	 */
	private String wifiSsid;
	private String wifiPassword;
	/**
	 * Security level; 0 is what isWifiInfoAvailable treats as an open network, and the string
	 * setter maps NONE to 0, WPA-PSK to 2, and WPA-EAP or IEEE8021X to 3.
	 */
	private int wifiSecurity;
	private String dxuIp;
	private int dxuPort;
	private String deviceIp;
	private int devicePort;
	private String mac;
	/**
	 * Tri-state: null means unset, which lets isBinaryAvailable tell an absent flag from an
	 * explicit false.
	 */
	private Boolean binaries;
	private String deployManifest;

	/**
	 * Instantiate a PairingInfo object with all the fields unset
	 */
	public PairingInfo() {
		// Null and 0 are the unset markers that every availability check tests against.
		this.wifiSsid = null;
		this.wifiPassword = null;
		this.wifiSecurity = 0;
		this.dxuIp = null;
		this.dxuPort = 0;
		this.deviceIp = null;
		this.devicePort = 0;
		this.mac = null;
		this.binaries = null;
		this.deployManifest = null;
	}

	/**
	 * Instantiate the PairingInfo given a bundle
	 * 
	 * @param extras
	 *            Bundle.
	 */
	public PairingInfo(Bundle extras) {
		this();
		// The setters run in order and the two IP setters throw on an invalid address, so the
		// first bad IP stops the rest. With an invalid DXU IP, the SSID, password and security are
		// kept, while the DXU port, device fields, binaries and manifest stay unset. The MAC key
		// is not read from a Bundle.
		try {
			// Missing keys fall back to "" and "0", which the setters turn into null and zero,
			// that is, unset.
			this.setWifiSsid(extras.getString(PairingInfo.WIFI_SSID, ""));
			this.setWifiPassword(extras.getString(PairingInfo.WIFI_PASSWORD, ""));
			this.setWifiSecurity(extras.getString(PairingInfo.WIFI_SECURITY, "0"));
			this.setDxuIp(extras.getString(PairingInfo.DXU_IP, ""));
			this.setDxuPort(extras.getString(PairingInfo.DXU_PORT, "0"));
			this.setDeviceIp(extras.getString(PairingInfo.DEVICE_IP, ""));
			this.setDevicePort(extras.getString(PairingInfo.DEVICE_PORT, "0"));
			this.setBinaries(extras.getString(PairingInfo.USE_BINARIES, null));
			this.setManifest(extras.getString(PairingInfo.DEPLOY_MANIFEST, null));
		} catch (MalformedURLException e) {
			Log.w("IP address is not valid");
		}
	}

	/**
	 * Instantiate the PairingInfo given a JSON string
	 * 
	 * @param config
	 *            String in JSON format.
	 */
	public PairingInfo(String config) {
		super();
		try {
			// If fromString gives null, every field keeps its default and nothing counts as
			// available. An invalid IP stops the remaining setters as in the Bundle constructor,
			// and here setMac can throw too, leaving binaries and manifest unset.
			JSONObject obj = JsonWriter.fromString(config);
			if (obj != null) {
				this.setWifiSsid(obj.optString(PairingInfo.WIFI_SSID, ""));
				this.setWifiPassword(obj.optString(PairingInfo.WIFI_PASSWORD, ""));
				this.setWifiSecurity(obj.optString(PairingInfo.WIFI_SECURITY, "0"));
				this.setDxuIp(obj.optString(PairingInfo.DXU_IP, ""));
				this.setDxuPort(obj.optString(PairingInfo.DXU_PORT, "0"));
				this.setDeviceIp(obj.optString(PairingInfo.DEVICE_IP, ""));
				this.setDevicePort(obj.optString(PairingInfo.DEVICE_PORT, "0"));
				this.setMac(obj.optString(PairingInfo.MAC_ADDRESS, ""));
				this.setBinaries(obj.optString(PairingInfo.USE_BINARIES, null));
				this.setManifest(obj.optString(PairingInfo.DEPLOY_MANIFEST, null));
			}
		} catch (MalformedURLException e) {
			Log.w("IP address is not valid: " + config);
		}
	}

	/**
	 * Convert all the data to a JSON object
	 * 
	 * @return JSONObject equivalent
	 */
	public JSONObject toJsonObject() {
		// Each group is written only when its availability check passes, so unset groups leave
		// their keys out instead of writing nulls. A JSONException turns the whole result into
		// null.
		JSONObject obj = new JSONObject();
		try {
			if (this.isWifiInfoAvailable()) {
				obj.put(WIFI_SSID, this.getWifiSsid());
				obj.put(WIFI_PASSWORD, this.getWifiPassword());
				obj.put(WIFI_SECURITY, this.getWifiSecurity());
			}
			if (this.isPairingInfoAvailable()) {
				obj.put(DXU_IP, this.getDxuIp());
				obj.put(DXU_PORT, this.getDxuPort());
			}
			if (this.isDeviceInfoAvailable()) {
				obj.put(DEVICE_IP, this.getDeviceIp());
				obj.put(DEVICE_PORT, this.getDevicePort());
			}
			
			if (this.isDirectInfoAvailable()) {
				obj.put(MAC_ADDRESS, this.getMac());
				obj.put(DEVICE_PORT, this.getDevicePort());
			}
			if (this.isBinaryAvailable()) {
				obj.put(USE_BINARIES, this.isBinaries());
			}
			if (this.isManifestAvailable()) {
				obj.put(DEPLOY_MANIFEST, this.getManifest());
			}
		} catch (JSONException e) {
			Log.w("Error creating JSON object");
			obj = null;
		}
		return obj;
	}

	/*
	 * Convert all the data to a JSON string
	 * 
	 * @return JSON string equivalent
	 */
	public String toJson() {
		// Serialises exactly the subset of keys chosen by toJsonObject.
		return toJsonObject().toString();
	}


	/**
	 * Indicates if the Wifi network info is available
	 * 
	 * @return True only if the SSID is present with an available password if
	 *         the network is not open
	 */
	public boolean isWifiInfoAvailable() {
		// Open networks (security 0) must have no password, and secured ones must have one.
		// Example: security 2 with a null password gives false, and security 0 with password "abc"
		// also gives false.
		return this.getWifiSsid() != null
				&& (this.getWifiSecurity() == 0 && this.getWifiPassword() == null || this.getWifiSecurity() > 0
						&& this.getWifiPassword() != null);
	}

	/**
	 * Indicates if the the Device IP and port is available
	 * 
	 * @return True only if the IP is available and the port has a valid value
	 */
	public boolean isDeviceInfoAvailable() {
		// setDevicePort stores only non-negative values and the default is 0, so the port test
		// holds for every instance, and this reduces to the device IP being set.
		return this.getDeviceIp() != null && this.getDevicePort() >= 0;
	}

	/**
	 * Indicates if the pairing information is available
	 * 
	 * @return True only if an IP address is available and the port has a
	 *         possible value
	 */
	public boolean isPairingInfoAvailable() {
		// As with the device port, the DXU port test always holds, so only the DXU IP decides.
		return this.getDxuIp() != null && this.getDxuPort() >= 0;
	}
	
	/**
	 * Indicates if the Direct mode pairing information is available
	 * 
	 * @return True only if an MAC address is available and the port has a
	 *         possible value
	 */
	public boolean isDirectInfoAvailable() {
		// Shares devicePort with the device group; only a set MAC decides the result.
		return this.getMac() != null && this.getDevicePort() >= 0;
	}

	/**
	 * Indicate if the "binaries" value has been set
	 * 
	 * @return True if available
	 */
	public boolean isBinaryAvailable() {
		return this.binaries != null;
	}

	/**
	 * Indicate if the "manifest" value has been set
	 * 
	 * @return True if available
	 */
	public boolean isManifestAvailable() {
		// An empty manifest counts as unset here, although setManifest stores it as given.
		return this.deployManifest != null && !this.deployManifest.isEmpty();
	}

	/**
	 * Help converting objects of type DXUSDK ConfigData into this.
	 * 
	 * @param config
	 *            the config from DXU SDK.
	 * @return This or null, if the parameter is null.
	 */
	public static PairingInfo fromConfig(ConfigData config)
	{
		// An invalid DXU IP is only printed, so dxuIp stays null while the port is still copied
		// and isPairingInfoAvailable stays false. Negative security values are dropped by the int
		// setter.
		PairingInfo ret = null;
		if (config != null) {
			ret = new PairingInfo();
			if (config.dxu != null) {
				try {
					ret.setDxuIp(config.dxu.ip);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				ret.setDxuPort(config.dxu.port);
			}
			if (config.wifi != null) {
				ret.setWifiSsid(config.wifi.ssid);
				ret.setWifiPassword(config.wifi.pwd);
				ret.setWifiSecurity(config.wifi.sec.intValue());
			}
		} // else null
		return ret;
	}

	/**
	 * @return the ssid
	 */
	public String getWifiSsid() {
		return this.wifiSsid;
	}

	/**
	 * @param ssid
	 *            the ssid to set
	 */
	public void setWifiSsid(String ssid) {
		this.wifiSsid = ssid;
		// Empty strings and a value made of just two double-quote characters are both treated as
		// no SSID.
		if (ssid == null || ssid.length() == 0 || ssid.equals("\"\"")) {
			this.wifiSsid = null;
		}
	}

	/**
	 * @return the password
	 */
	public String getWifiPassword() {
		return this.wifiPassword;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setWifiPassword(String password) {
		this.wifiPassword = password;
		// Same normalisation as the SSID: an empty or two-quote password counts as none.
		if (password == null || password.length() == 0 || password.equals("\"\"")) {
			this.wifiPassword = null;
		}
	}

	/**
	 * @return the security
	 */
	public int getWifiSecurity() {
		return this.wifiSecurity;
	}

	/**
	 * @param sec
	 *            the security to set, as a number or a security name
	 */
	public void setWifiSecurity(String sec) {
		try {
			// Numeric text is tried first, so "2" and "WPA-PSK" give the same result, and a
			// negative number such as "-1" parses but is then ignored by the int setter.
			// Unrecognised names are logged and leave the current value unchanged.
			setWifiSecurity(Integer.valueOf(sec).intValue());
		} catch (NumberFormatException e) {
			if (sec.equals("NONE")) {
				setWifiSecurity(0);
			}
			else if (sec.equals("WPA-PSK")) {
				setWifiSecurity(2);
			}
			else if (sec.equals("WPA-EAP") || sec.equals("IEEE8021X")) {
				setWifiSecurity(3);
			}
			else {
				Log.w("Invalid wifi security: " + sec);
			}
		}
	}

	/**
	 * @param security
	 *            the security to set
	 */
	public void setWifiSecurity(int security) {
		// Negative values are ignored, so the field keeps its previous value.
		if (security >= 0)
			this.wifiSecurity = security;
	}

	/**
	 * @return the ip
	 */
	public String getDxuIp() {
		return this.dxuIp;
	}
	/**
	 * @param ip
	 *            the ip to set
	 * @throws MalformedURLException 
	 */
	public void setDxuIp(String ip) throws MalformedURLException {
		// Empty input clears the field. A non-empty value must pass WiFi.isValidIp, or the old
		// value stays and MalformedURLException reaches the caller.
		if (ip == null || ip.length() == 0) {
			this.dxuIp = null;
		} else {
			if (WiFi.isValidIp(ip)) {
				this.dxuIp = ip;
			}
			else {
				throw new MalformedURLException();
			}
		}
	}

	/**
	 * @return the port
	 */
	public int getDxuPort() {
		return this.dxuPort;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setDxuPort(int port) {
		// Negative ports are ignored, keeping the previous value.
		if (port >= 0) {
			this.dxuPort = port;
		}
	}

	/**
	 * @param portStr
	 *            the port to set
	 */
	public void setDxuPort(String portStr) {
		// Null or empty text becomes 0. Non-numeric text is logged and leaves the port unchanged:
		// "8080" stores 8080, while "abc" keeps the previous port.
		if (portStr == null || portStr.length() == 0) {
			portStr = "0";
		}
		try {
			setDxuPort(Integer.valueOf(portStr).intValue());
		} catch (NumberFormatException e) {
			Log.d("Invalid DXU port: " + portStr);
		}
	}
	/**
	 * @return the deviceIp
	 */
	public String getDeviceIp() {
		return this.deviceIp;
	}

	/**
	 * @param ip
	 *            the ip to set
	 * @throws MalformedURLException 
	 */
	public void setDeviceIp(String ip) throws MalformedURLException {
		// Same rule as setDxuIp: empty input clears the field, and an invalid address throws
		// without changing it.
		if (ip == null || ip.length() == 0) {
			this.deviceIp = null;
		} else {
			if (WiFi.isValidIp(ip)) {
				this.deviceIp = ip;
			}
			else {
				throw new MalformedURLException();
			}
		}
	}

	/**
	 * @return the Device port
	 */
	public int getDevicePort() {
		return this.devicePort;
	}

	/**
	 * @param port
	 *            the port to set
	 */
	public void setDevicePort(int port) {
		if (port >= 0) {
			this.devicePort = port;
		}
	}

	/**
	 * @param portStr
	 *            the port to set
	 */
	public void setDevicePort(String portStr) {
		// Null or empty gives 0; non-numeric text is logged and the port is unchanged.
		if (portStr == null || portStr.length() == 0) {
			portStr = "0";
		}
		try {
			setDevicePort(Integer.valueOf(portStr).intValue());
		} catch (NumberFormatException e) {
			Log.w("Invalid device port number: " + portStr);
		}
	}
	/*
	 * @param mac
	 *            the mac to set 
	 * 
	 * @throws MalformedURLException 
	 */
	public void setMac(String mac) throws MalformedURLException {
		// Empty input clears the MAC; a value failing WiFi.isValidMac throws, with the value in
		// the message, and leaves the field as it was.
		if (mac == null || mac.length() == 0) {
			this.mac = null;
		} else {
			if (WiFi.isValidMac(mac)) {
				this.mac = mac;
			}
			else {
				throw new MalformedURLException("Invalid Mac address " + mac + ".");
			}
		}
	}

    public String getMac() {
		return this.mac;
	}

	/**
	 * @param val binaries value
	 */
	public void setBinaries(Boolean val) {
		this.binaries = val;
	}
	/**
	 * @param val binaries string to parse
	 */
	public void setBinaries(String val) {
		try {
			// Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
			// store false, while null keeps the flag unset.
			this.setBinaries(val == null ? null : Boolean.valueOf(val));
		} catch (Exception e) {
			this.setBinaries((Boolean) null);
		}
	}
	/**
	 * @return the binaries
	 */
	public boolean isBinaries() {
		// Reports false when unset; use isBinaryAvailable to tell unset from false.
		return this.binaries == null ? false : this.binaries.booleanValue();
	}

	/**
	 * @return the deploy manifest
	 */
	public String getManifest() {
		return this.deployManifest;
	}
	/**
	 * @param val deploy manifest
	 */
	public void setManifest(String val) {
		// Stored as given, empty strings included; isManifestAvailable filters empties.
		this.deployManifest = val;
	}
}
