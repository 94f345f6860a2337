package com.belnozo.dxusdk.model;

/**
 * Pairing data exchanged with DXU (as JSON): the DXU endpoint and the Wi-Fi network.
 */
public class ConfigData {
	// Definitions
	public DxuPairing dxu;
	public WifiConfig wifi;
}
