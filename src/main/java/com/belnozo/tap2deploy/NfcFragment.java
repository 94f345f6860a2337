/*
 * Adds a view-less fragment that connects the host activity to NFC push. On creation it registers
 * itself with the shared adapter as both the NDEF message provider and the push-complete listener,
 * and both callbacks simply forward to NFC. It also forwards onResume to NFC. It removes itself on
 * every pause, so attachFragment has to be called again to put it back, and the FRAG_NAME tag is
 * how isAttached finds it.
 */
package com.belnozo.tap2deploy;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.util.Log;

public class NfcFragment extends Fragment implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback {

    public static final String FRAG_NAME = "NfcFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();

        Log.d(FRAG_NAME + " is attached to activity " + activity.getClass().getName());

        // With no adapter, nothing is registered, but the fragment still attaches.
        if (NFC.nfcAdapter != null ) {
            // Register callback to set NDEF message
            NFC.nfcAdapter.setNdefPushMessageCallback(this, activity);
            // Register callback to listen for message-sent success
            NFC.nfcAdapter.setOnNdefPushCompleteCallback(this, activity);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        NFC.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause discards this instance; the next instance added by attachFragment registers
        // the callbacks again in its own onCreate.
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    /**
     * Implementation for the OnNdefPushCompleteCallback interface
     */
    @Override
    public void onNdefPushComplete(NfcEvent event) {
        NFC.onNdefPushComplete(event);
    }

    /**
     * Implementation for the CreateNdefMessageCallback interface
     */
    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        return NFC.createNdefMessage(event);
    }

    public static boolean isAttached(FragmentManager fm) {
        return fm.findFragmentByTag(NfcFragment.FRAG_NAME) != null;
    }

    /**
     * Returns whether a fragment was already attached before the call, not whether one was added,
     * so false means a new one has just been committed. The commit is asynchronous, so isAttached
     * can still report false right afterwards.
     */
    public static boolean attachFragment(FragmentManager fm) {
        boolean ret = isAttached(fm);

        if ( !ret ) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(new NfcFragment(), NfcFragment.FRAG_NAME);
            transaction.commit();
        }
        return ret;
    }
}
