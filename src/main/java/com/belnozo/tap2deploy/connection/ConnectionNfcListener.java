/*
 * Connects NFC events to connection policies. When a remote message arrives, a policy that can
 * reach it receives the transfer. If no policy can, a password dialog is shown and the message is
 * kept until the user answers. When transmitting, only a master device builds the NDEF message
 * from the configured policy, and once the NFC push completes that same policy sends the payload.
 * Every failure is broadcast as both a deploy error and a pair error.
 */
package com.belnozo.tap2deploy.connection;

import android.app.Activity;
import android.app.FragmentManager;
import android.nfc.NdefMessage;

import com.belnozo.tap2deploy.PasswordDialog;
import com.belnozo.tap2deploy.nfc.NfcListener;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.Log;

public class ConnectionNfcListener implements NfcListener {
    
	/**
	 * Set by onTransmitNfcMessage and used, then cleared, by onTransmitNfcMessageComplete.
	 */
	private ConnectionPolicy mPolicy = null;
	private NdefMessage mPolicyMsg = null;
	private PasswordDialog mDialog;
	private FragmentManager mFm;
	private NfcMessage mReceivingMessage = null;
	
	/**
	 * The password is stored globally only for the connect attempt. A null or empty password drops
	 * the pending message without broadcasting an error.
	 */
	private PasswordDialog.Callback mPassCallback = new PasswordDialog.Callback() {
        
        @Override
        public void onPasswordSelected(Glob password) {
            Connection.setPassword(password);
            
            if (mReceivingMessage != null) {
                if (password != null && !password.isEmpty()) {
                    //starts the receiver
                    ConnectionPolicy pol = Connection.getPolicyForRemote(mReceivingMessage);
                    connect(pol, mReceivingMessage);
                }
                mReceivingMessage = null;
            }
            
            // Cleared whatever the outcome, so the password never outlives this one attempt.
            Connection.setPassword(null);
        }
    };
    
    public ConnectionNfcListener(Activity activity) {
        mFm = activity.getFragmentManager();
        mDialog = new PasswordDialog().setCallback(mPassCallback);
    }
    
	@Override
    public void onReceiveNfcMessage(NfcMessage msg) {
        ConnectionPolicy pol = Connection.getPolicyForRemote(msg);
        if (pol == null) {
            // Kept so the dialog callback can retry the lookup once a password is set.
            mReceivingMessage = msg;
            mDialog.show(mFm);
        } else {
            mReceivingMessage = null;
            connect(pol, msg);
        }
    }

    @Override
    public NdefMessage onTransmitNfcMessage() {
        NdefMessage result = null;

        // Only devices whose deploy_master setting is true may transmit; everyone else returns
        // null.
        boolean isMaster = Settings.getBoolean("deploy_master", false);
        if (isMaster) {
            mPolicy = Connection.findById(Settings.getString("connection_tech", null));
            if (mPolicy == null) {
                Log.w("No policy");
                Connection.sendDeployError(false);
                Connection.sendPairError(false);
            } else {
                mPolicyMsg = mPolicy.createNdefMessage();
                if (mPolicyMsg != null) {
                    Log.d("NDEF is good");
                    result = mPolicyMsg;
                } else {
                    Log.w("The " + mPolicy + " policy generated a null NDEF msg");
                    // Cleared so the completion callback reports an error instead of sending.
                    mPolicy = null;
                    Connection.sendDeployError(false);
                    Connection.sendPairError(false);
                }
            }
        } else {
            Log.i("You are a slave, you're not allowed to share your configuration");
        }
        return result;
    }
    
    @Override
    public void onTransmitNfcMessageComplete() {
       if (mPolicy != null) {
           mPolicy.send(mPolicyMsg);
           // Reset so a later completion without a new transmit reports an error instead of
           // sending again.
           mPolicy = null;
       } else {
           Connection.sendDeployError(false);
           Connection.sendPairError(false);
       }
    }
    
    private void connect(ConnectionPolicy policy, NfcMessage msg)
    {
        Log.d("Trying to connect...");
        if (policy != null)
        {
            Log.d("Using policy: " + policy.getId());
            // The returned bytes are ignored here.
            policy.receive(msg);
        }
        else
        {
            Log.d("Can't find a policy or policy not available");
            Connection.sendDeployError(true);
            Connection.sendPairError(true);
        }   
    }
}
