/*
 * Chooses between the Wi-Fi and Bluetooth policies registered with Connection, looking each one up
 * by its string resource id on every call. createNdefMessage picks a transport, stores its id in
 * sendId and lets that policy build the message; send must come afterwards, and it uses the stored
 * transport once and then resets it. The support, availability and connect checks succeed if
 * either transport succeeds. receive prefers Wi-Fi whenever the Wi-Fi policy can reach the remote,
 * and stop stops both transports.
 */
package com.belnozo.tap2deploy.connection;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.nfc.NdefMessage;

import com.belnozo.tap2deploy.R;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.wifi.WiFi;

/**
 * Wrapper for other Connection policies:
 * <ul>
 * <li>If WiFi is disabled and BT is enabled it tries with BT</li>
 * <li>If WiFi is disabled and BT is disabled it enables WiFi first</li>
 * <li>If the WiFi is enabled but is not connected, it tries with BT</li>
 * <li>Otherwise it tries with WiFi</li>
 * </ul>
 */
public class AutoPolicy extends ConnectionPolicy
{
	/**
	 * Used only to turn string resource ids into the policy ids that Connection.findById compares.
	 */
	private Activity mActivity;
	
	/** -1 means that we've not yet initialized the policy **/
	private int sendId = -1;
	
	public AutoPolicy(Activity activity)
	{
		id = activity.getString(R.string.tech_automatic);
		name = activity.getString(R.string.automatic);
		mActivity = activity;
	}

	@Override
	public NdefMessage createNdefMessage()
	{
		NdefMessage msg = null;
		//synchronize NDEF creation
		synchronized (this)
		{
		    // if the WiFi is disabled, go with BT
            if (!WiFi.isWifiEnabled())
            {
                BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
                if (bt != null && bt.isEnabled())
                {
                    // Go with BT
                    sendId = R.string.tech_bt;
                    return getPolicy(sendId).createNdefMessage();
                }
                else
                {
                    // Enabling WiFi
                    WiFi.enable(true);
                    //wait a little bit before reading the current network
                    try
                    {
                        // Fixed three-second pause on the calling thread while this lock is held,
                        // so a concurrent send blocks until it ends.
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            
			// A non-empty network name counts as Wi-Fi being connected. A null or empty name falls
			// back to Bluetooth, even after Wi-Fi was just enabled above.
			String network = WiFi.getCurrentWifiNetwork();
			if (network != null && !network.isEmpty())
			{
				sendId = R.string.tech_wifi;
			}
			else
			{
				sendId = R.string.tech_bt;
			}
			
			if (sendId != -1)
			{
				msg = getPolicy(sendId).createNdefMessage();
			}
		}
		return msg;
	}

	@Override
	public boolean isSupported()
	{
		// True when at least one of the two transports reports support.
		return getPolicy(R.string.tech_wifi).isSupported() || getPolicy(R.string.tech_bt).isSupported();
	}
	
	@Override
	public boolean isAvailable()
	{
		return getPolicy(R.string.tech_wifi).isAvailable() || getPolicy(R.string.tech_bt).isAvailable();
	}

	@Override
	public boolean canConnectTo(NfcMessage msg)
	{
		return getPolicy(R.string.tech_wifi).canConnectTo(msg) || getPolicy(R.string.tech_bt).canConnectTo(msg);
	}

	@Override
	public void send(NdefMessage messageToPolicy)
	{
		synchronized (this)
		{
			// A send without a preceding createNdefMessage does nothing. The reset to -1 lets each
			// chosen transport be used for exactly one send.
			if (sendId != -1)
			{
				send(messageToPolicy, sendId);
				sendId = -1;
			}
		}
	}

	@Override
	public byte[] receive(NfcMessage msg)
	{
		ConnectionPolicy wi = getPolicy(R.string.tech_wifi);
		// Wi-Fi is tried only when it can connect to msg; in every other case the message goes to
		// Bluetooth.
		return wi.canConnectTo(msg) ? receive(msg, R.string.tech_wifi) : receive(msg, R.string.tech_bt);
	}

	@Override
	public void stop()
	{
		getPolicy(R.string.tech_wifi).stop();
		getPolicy(R.string.tech_bt).stop();		
	}
	
	private ConnectionPolicy getPolicy(int id) {
	    // findById returns null for an unregistered id, and the callers here use the result
	    // without a check, so both transports must be registered before this policy is used.
	    return Connection.findById(mActivity.getString(id));
	}
	
	private synchronized void send(NdefMessage messageToPolicy, int id) {
		ConnectionPolicy p = getPolicy(id);
		p.send(messageToPolicy);
	}
	
	private synchronized byte[] receive(NfcMessage msg, int id) {
		ConnectionPolicy p = getPolicy(id);
		return p.receive(msg);
	}
}
