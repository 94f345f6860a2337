package com.belnozo.dxusdk.model;

/**
 * DXU endpoint to pair with.
 */
public class DxuPairing {
	// Definitions
	public String ip;
	public int    port;
	public String manifest;
}
