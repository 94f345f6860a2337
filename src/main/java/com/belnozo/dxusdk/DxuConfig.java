package com.belnozo.dxusdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class DxuConfig {
	@SuppressLint("WorldReadableFiles")
	private static synchronized String getProperty(Context context, String key, String def) {
        try {
        	Context dxuContext = context.createPackageContext("com.belnozo.dxu", Context.CONTEXT_IGNORE_SECURITY);
	        SharedPreferences dxuPrefs = dxuContext.getSharedPreferences("settings", Context.MODE_WORLD_READABLE);
	        return dxuPrefs.getString(key, def);
        }
		catch (Exception e) {
		}
        return def;
	}
	
	@SuppressLint("WorldReadableFiles")
	private static synchronized int getProperty(Context context, String key, int def) {
        try {
        	Context dxuContext = context.createPackageContext("com.belnozo.dxu", Context.CONTEXT_IGNORE_SECURITY);
	        SharedPreferences dxuPrefs = dxuContext.getSharedPreferences("settings", Context.MODE_WORLD_READABLE);
	        return dxuPrefs.getInt(key, def);
        }
		catch (Exception e) {
		}
        return def;
	}

    // Default port numbers
    public static final int DEVICE_HTTP_PORT = 80;
    public static final int DEVICE_VNC_PORT = 5900;
    public static final int SERVICE_PORT = 3454;
    public static final int PC_UDP_PORT = 3453;
    public static final int DEVICE_UDP_PORT = 3453;


	/**
	 * get last pairing ip
	 * @param context when you are in an Activity this is {@link Activity#getApplicationContext()}
	 * @return IP address of the current pairing PC
	 */
	public static String getLastPairingIp(Context context) {
		return getProperty(context, "LastPairingIp", null);
	}

	/**
	 * get last pairing port
	 * @param context when you are in an Activity this is {@link Activity#getApplicationContext()}
	 * @return port number of the current pairing PC
	 */
	public static int getLastPairingPort(Context context) {
		return getProperty(context, "LastPairingPort", getPcDiscoveryPort(context));
	}

	/**
	 * get HttpPush port
	 * @param context when you are in an Activity this is {@link Activity#getApplicationContext()}
	 * @return http port
	 */
    public static int getDxuHttpPort(Context context) {
    	return getProperty(context, "PrimaryHttpPort", DEVICE_HTTP_PORT);
    }

	/**
	 * get Device UDP port
	 * @param context when you are in an Activity this is {@link Activity#getApplicationContext()}
	 * @return UDP port for DXU services
	 */
    public static int getDxuDiscoveryPort(Context context) {
    	return getProperty(context, "PrimaryDeviceUdpPort", DEVICE_UDP_PORT);
    }

	/**
	 * get PC Discovery port
	 * @param context when you are in an Activity this is {@link Activity#getApplicationContext()}
	 * @return UDP port for DXU services
	 */
    public static int getPcDiscoveryPort(Context context) {
    	return getProperty(context, "PrimaryDeviceUdpPort", PC_UDP_PORT);
    }

	/**
	 * get SDK service port
	 * @param context when you are in an Activity this is {@link Activity#getApplicationContext()}
	 * @return SDK service port
	 */
    public static int getServicePort(Context context) {
    	return getProperty(context, "ServicePort", SERVICE_PORT);
    }

	/**
	 * get VNC port
	 * @param context when you are in an Activity this is {@link Activity#getApplicationContext()}
	 * @return VNC port
	 */
    public static int getDxuVncPort(Context context) {
    	return getProperty(context, "DeviceVncServerPort", DEVICE_VNC_PORT);
    }

	/**
	 * get deploy manifest
	 * @param context when you are in an Activity this is {@link Activity#getApplicationContext()}
	 * @return the deploy manifest
	 */
	public static String getDeployManifest(Context context) {
        return getProperty(context, "DeployManifest", null);
	}

}
