/*
 * Holds one Ethernet interface setting, with the connection type stored as an int code and turned
 * to and from its text name by setConnType and getConnType.
 */
package com.belnozo.dxusdk.model;

public class EthernetConfig {
	// Connection modes
	public static final String ETH_CONN_MODE_DHCP   = "dhcp";
	public static final String ETH_CONN_MODE_MANUAL = "manual";

	// Connection modes
	public static final int ETH_ENUM_DHCP   = 0;
	public static final int ETH_ENUM_MANUAL = 1;

	// Enabled states
	public static final int ETH_DISABLED = 1;
	public static final int ETH_ENABLED  = 2;

	// Definitions
	public boolean enabled;
	public int     connType;
	public String  ipAddress;
	public String  netMask;
	public String  routeAddr;
	public String  dnsAddr;

	
	public void setConnType(String type) {
		// Text other than the two known names leaves connType unchanged, and a null type throws
		// NullPointerException.
		if ( type.equals(ETH_CONN_MODE_DHCP) ) {
			connType = ETH_ENUM_DHCP;
		} else if ( type.equals(ETH_CONN_MODE_MANUAL) ) {
			connType = ETH_ENUM_MANUAL;
		}
	}
	
	public String getConnType() {
		// A connType outside the two known codes returns null.
		String type = null;
		switch (connType) {
			case ETH_ENUM_DHCP:
				type = ETH_CONN_MODE_DHCP;
				break;
			case ETH_ENUM_MANUAL:
				type = ETH_CONN_MODE_MANUAL;
				break;
		}
		return type;
	}
}
