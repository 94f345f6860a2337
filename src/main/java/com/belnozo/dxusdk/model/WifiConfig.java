package com.belnozo.dxusdk.model;

/**
 * Wi-Fi network to join.
 */
public class WifiConfig {
	// Definitions
	public String  ssid;
	public String  pwd;
	public Integer sec;
}
