/*
 * Shows a pairing animation and, while resumed, hands incoming NFC events to a
 * ConnectionNfcListener and listens for local pairing-finish and loading broadcasts. The broadcast
 * manager is obtained in onAttach, which runs before onResume needs it. The NFC listener and the
 * receiver are set in onResume and cleared in onPause, so they are active only while the fragment
 * is in the foreground. ConnectionUi maps its single element, the pairing background, for the
 * AbsAnimation state methods, and static helpers add or detach the fragment by its tag.
 */
package com.belnozo.tap2deploy;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ConnectionNfcListener;
import com.belnozo.tap2deploy.nfc.NFC;

/**
 * Shows the pairing animation while listening for NFC connections.
 */
public class TagConnectFragment extends Fragment {

    public static final String FRAG_NAME = "TagConnectionFragment";

    private ConnectionUi mUi;

    private LocalBroadcastManager mBroadcaster = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onResume and onPause both use this manager, and onAttach runs before either of them.
        mBroadcaster = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tag2deploy, container, false);
        Activity context = getActivity();
        mUi = new ConnectionUi(v);

        ImageView imageTag = (ImageView)v.findViewById(R.id.img_pair);
        Animation pairLeft = AnimationUtils.loadAnimation(context, R.anim.deploy_left);
        // The animation starts on each view creation, so it restarts whenever the view is rebuilt.
        imageTag.startAnimation(pairLeft);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        NFC.registerListener(new ConnectionNfcListener(getActivity()));
        IntentFilter filter = new IntentFilter();
        filter.addAction(Connection.ACTION_PAIRING_FINISH);
        filter.addAction(Connection.ACTION_LOADING);
        mBroadcaster.registerReceiver(mStatusReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replaces the listener set in onResume with null.
        NFC.registerListener(null);
        try {
            // The catch covers an unregister without a matching register, which the broadcast
            // manager reports as IllegalArgumentException.
            mBroadcaster.unregisterReceiver(mStatusReceiver);
        } catch (IllegalArgumentException ex) {
            // Receiver was not registered
        }
    }

    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status broadcasts are currently ignored
        }
    };

    class ConnectionUi extends AbsAnimation {
        private static final int PAIR = 1;
        RelativeLayout pairLayout;
        ImageView pairBackground;

        public ConnectionUi(View root) {
            super(TagConnectFragment.this.getActivity());
            pairLayout = (RelativeLayout)root.findViewById(R.id.pair);
            pairBackground = (ImageView)root.findViewById(R.id.pair_background);
        }

        public void pairingGood() {
            setUiGood(PAIR);
        }
        public void pairingBad() {
            setUiBad(PAIR);
        }
        public void pairingLoading(boolean start) {
            setUiLoading(PAIR, start);
        }

        @Override
        public ImageView getUi(int ui) {
            ImageView background;
            switch(ui) {
                case PAIR:
                    background = pairBackground;
                    break;
                default:
                    background = null;
                    break;
            }
            return background;
        }
    }

    /** Fragment transaction stuff */

    public static boolean isAttached(FragmentManager fm) {
        Fragment f = fm.findFragmentByTag(FRAG_NAME);
        return f != null && !f.isDetached();
    }

    public static boolean attachFragment(FragmentManager fm, int containerId) {
        // Returns whether the tag was already attached, so true means nothing was added.
        boolean ret = isAttached(fm);
        if (!ret) {
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment detached = fm.findFragmentByTag(FRAG_NAME);
            if (detached != null) {
                transaction.attach(detached);
            } else {
                transaction.add(containerId, new TagConnectFragment(), FRAG_NAME);
            }
            transaction.commit();
        }
        return ret;
    }

    public static boolean detachFragment(FragmentManager fm) {
        boolean ret = isAttached(fm);
        // Detach keeps the fragment in the manager under its tag, so attachFragment attaches it
        // again rather than adding a second copy.
        if (ret) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.detach(fm.findFragmentByTag(FRAG_NAME));
            transaction.commit();
        }
        return ret;
    }
}
