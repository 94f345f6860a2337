/*
 * Keeps a static registry of connection policies and broadcasts transfer results. Policies are
 * registered in order. getPolicyForRemote returns the first enabled, supported policy that can
 * reach the remote, and findById and findByName look policies up by exact match. Results go out as
 * local broadcast intents carrying an integer status extra, sent through the context that the
 * activity lifecycle callbacks store last, so onActivityCreated or onActivityResumed must run
 * before any status is sent. The registry also holds the password for the current transfer.
 */
package com.belnozo.tap2deploy.connection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.IManager;
import com.belnozo.tap2deploy.util.Log;

import java.util.ArrayList;

public class Connection implements IManager {
	public final static String ACTION_DEPLOY_FINISH = "com.belnozo.tap2deploy.deploy_finish";
	public final static String ACTION_PAIRING_FINISH = "com.belnozo.tap2deploy.pairing_finish";
	public static final String ACTION_LOADING = "com.belnozo.tap2deploy.loading";
	public static final String EXTRA_STATUS = "com.belnozo.tap2deploy.deploy_status";
	
    /**
     * Sender and receiver outcomes have separate codes, and the loading codes 6 and 7 come after
     * the failure and completion pairs.
     */
    public static final int STATUS_SEND_FAILED      = 0;
    public static final int STATUS_SEND_COMPLETE    = 1;
    public static final int STATUS_LOADING          = 6;
    
    public static final int STATUS_RECEIVE_FAILED   = 2;
    public static final int STATUS_RECEIVE_COMPLETE = 3;
    
    public static final int STATUS_PAIR_FAILED      = 4;
    public static final int STATUS_PAIR_COMPLETE    = 5;
    public static final int STATUS_PAIR_LOADING     = 7;
    

    /**
     * Searches return the first match in registration order, and add does not reject duplicates.
     */
    private static ArrayList<ConnectionPolicy> availableMeans = new ArrayList<ConnectionPolicy>();
    /**
     * Replaced on every create or resume and read by sendStatus.
     */
    private static Context mContext;
    private static Glob mPassword = null;
    
    @Override
    public void onActivityCreated(Activity context) {
        mContext = context;
    }
    
    @Override
    public void onActivityResumed(Activity context) {
        mContext = context;
    }

    @Override
    public void onActivityPaused() {
    }

    /**
     * 
     * @param isReceiver <b>true</b> if the device is a <b>Receiver</b>, <b>false</b> if it is a <b>Sender</b>
     */
    public static void sendDeployError(boolean isReceiver)
	{
		if (isReceiver)
		{
			sendStatus(ACTION_DEPLOY_FINISH, STATUS_RECEIVE_FAILED);
		}
		else
		{
			sendStatus(ACTION_DEPLOY_FINISH, STATUS_SEND_FAILED);
		}
	}
    
    /**
     * 
     * @param isReceiver <b>true</b> if the device is a <b>Receiver</b>, <b>false</b> if it is a <b>Sender</b>
     */
    public static void sendPairError(boolean isReceiver) {
        // Pairing has one failure code for both sides.
        if (isReceiver) {
            sendStatus(ACTION_PAIRING_FINISH, STATUS_PAIR_FAILED);
        } else {
            sendStatus(ACTION_PAIRING_FINISH, STATUS_PAIR_FAILED);
        }
    }
	
	public static void sendDeployComplete(boolean isReceiver) {
		if (isReceiver) {
			sendStatus(ACTION_DEPLOY_FINISH, STATUS_RECEIVE_COMPLETE);
		} else {
			sendStatus(ACTION_DEPLOY_FINISH, STATUS_SEND_COMPLETE);
		}
	}
	
	public static void sendPairComplete(boolean isReceiver) {
        if (isReceiver) {
            sendStatus(ACTION_PAIRING_FINISH, STATUS_PAIR_COMPLETE);
        } else {
            sendStatus(ACTION_PAIRING_FINISH, STATUS_PAIR_COMPLETE);
        }
    }
	
	public static void sendStatus(String action, final int status)
	{
		Intent i = new Intent(action);
		i.putExtra(EXTRA_STATUS, status);
		// LocalBroadcastManager delivers only to receivers registered inside this app process.
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
	}

	public static boolean registerPolicy(ConnectionPolicy mean) {
		availableMeans.add(mean);
		Log.i("Registered policy " + mean.name);
		// Always reports success.
		return true;
	}
	
	public static void unregisterPolicy(ConnectionPolicy mean) {
		availableMeans.remove(mean);
	}
	
	public static void clearPolicy() {
		availableMeans.clear();
	}
	
	/**
	 * This method may be called on each transfer and it will return the Remote policy
	 */
	public static ConnectionPolicy getPolicyForRemote(NfcMessage msg) {
		for (ConnectionPolicy mean : availableMeans) {
			// Null entries are skipped, not treated as a match.
			if (mean == null) {
				continue;
			}
			
			// Example: with Wi-Fi registered first and Bluetooth second, a Wi-Fi policy that
			// cannot connect to msg logs "not available" and the loop goes on to Bluetooth.
			if (mean.enabled && mean.isSupported() && mean.canConnectTo(msg)) {
				Log.d(mean.name + " available for remote");
				return mean;
			} else {
				Log.d(mean.name + " not available for remote");
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param id Custom id of the implementation
	 * @return Connection policy or <b>null</b> if it is not registered
	 */
	public static ConnectionPolicy findById(String id) {
		if (id != null) {
			for (ConnectionPolicy cp : availableMeans) {
				// The match is exact and case-sensitive. A null id skips the loop but still logs
				// the warning.
				if (cp.getId().equals(id)) {
					return cp;
				}
			}
		}
		Log.w("ConnectionPolicy with id '" + id + "' not found");
		return null;
	}
	
	/**
	 * 
	 * @param name Custom name of the implementation
	 * @return Connection policy or <b>null</b> if it is not registered
	 */
	public static ConnectionPolicy findByName(String name) {
		if (name != null) {
			for (ConnectionPolicy cp : availableMeans) {
				if (cp.getName().equals(name)) {
					return cp;
				}
			}
		}
		return null;
	}
	
	public static ConnectionPolicy[] getAvailablePolicies() {
		// toArray returns a new array, so changing it leaves the registry unchanged.
		return availableMeans.toArray(new ConnectionPolicy[0]);
	}
	
	/**
	 * @return Remote device's password for the transfer.
	 * Can be <b>null</b> if it has not been initialized.
	 */
	public static Glob getPassword() {
	    // Stays null until setPassword is called.
	    return mPassword;
	}
	
	public static void setPassword(Glob password) {
	    mPassword = password;
	}
}
