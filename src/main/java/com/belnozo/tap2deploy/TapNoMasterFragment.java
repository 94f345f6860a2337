/*
 * Fragment that shows deploy status and a direction indicator. While resumed it registers a
 * ConnectionNfcListener for NFC, listens for deploy_finish and loading broadcasts to animate good
 * or bad results, and follows the deploy_master preference. Both FlipperLayouts show their back
 * side when deploy_master is true and their front side otherwise. A change that arrives while
 * paused is remembered and applied on the next resume. Static helpers add or detach a single
 * instance found by FRAG_NAME.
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
import android.content.SharedPreferences;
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
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Sound;

public class TapNoMasterFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    public final static String FRAG_NAME = "TapNoMasterFragment";
    private ConnectionUi mUi;
    private FlipperLayout mDeployDirectionFlipper;
    private FlipperLayout mDeployDirectionText;
    /**
     * Set in onResume and cleared in onPause. It decides whether a deploy_master change is applied
     * at once or put off through mDeployDirectionChanged.
     */
    private boolean mActivityInForeground = true;
    private LocalBroadcastManager mBroadcaster = null;
    private boolean mDeployDirectionChanged = false;

    /* Broadcast receiver for deploy status */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Code 0 shows failure; 1 shows success and plays the good sound; 6 shows loading. Any
            // broadcast without this extra, which gives -1, or with another value leaves the UI
            // unchanged.
            int code = intent.getIntExtra(Connection.EXTRA_STATUS, -1);

            switch (code) {
            case Connection.STATUS_SEND_FAILED:
                mUi.deployBad();
                break;
            case Connection.STATUS_SEND_COMPLETE:
                mUi.deployGood();
                Sound.playGood();
                break;
            case Connection.STATUS_LOADING:
                mUi.deployLoading(true);
                break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Taken in onAttach so it exists before onResume registers the receiver.
        mBroadcaster = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tap_no_master, container, false);
        Activity a = getActivity();

        mUi = new ConnectionUi(v);

        mDeployDirectionFlipper = (FlipperLayout) v.findViewById(R.id.arrow_flipper);
        mDeployDirectionText = (FlipperLayout) v.findViewById(R.id.text_flipper);

        ImageView imageLeft = (ImageView) v.findViewById(R.id.deploy_left);
        Animation deployLeft = AnimationUtils.loadAnimation(a, R.anim.deploy_left);
        imageLeft.startAnimation(deployLeft);

        // Sets the starting side directly with no animation; later preference changes use the
        // animated flip methods.
        if (Settings.getBoolean("deploy_master", false)) {
            mDeployDirectionFlipper.setToBack();
            mDeployDirectionText.setToBack();
        } else {
            mDeployDirectionFlipper.setToFront();
            mDeployDirectionText.setToFront();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityInForeground = true;
        NFC.registerListener(new ConnectionNfcListener(getActivity()));
        Settings.get().registerOnSharedPreferenceChangeListener(this);


        IntentFilter filter = new IntentFilter(Connection.ACTION_DEPLOY_FINISH);
        filter.addAction(Connection.ACTION_LOADING);
        mBroadcaster.registerReceiver(mStatusReceiver, filter);

        // Applies a direction change that arrived while paused, then clears the flag so it runs
        // only once.
        if(mDeployDirectionChanged) {
            onChangeDeployDirection();
            mDeployDirectionChanged = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered on every resume and kept while paused, so changes made meanwhile are seen.
        Settings.get().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivityInForeground = false;
        // Drops the NFC listener so the ConnectionNfcListener gets no callbacks while paused.
        NFC.registerListener(null);

        try {
            mBroadcaster.unregisterReceiver(mStatusReceiver);
        } catch(IllegalArgumentException e) {
            //Receiver not registered
        }
    }

    private void onChangeDeployDirection(){
        if(Settings.getBoolean("deploy_master", false)) {
            mDeployDirectionText.flipToBack();
            mDeployDirectionFlipper.flipToBack();
        } else {
            mDeployDirectionText.flipToFront();
            mDeployDirectionFlipper.flipToFront();
        }
    }

    public static boolean isAttached(FragmentManager fm) {
        Fragment f = fm.findFragmentByTag(FRAG_NAME);
        return f != null && !f.isDetached();
    }

    /**
     * Returns whether the fragment was already attached before the call. It is added to the given
     * container only when absent, or attached again when detached, so repeated calls keep a single
     * tagged instance.
     */
    public static boolean attachFragment(FragmentManager fm, int layout) {
        boolean ret = isAttached(fm);

        if (!ret) {
            FragmentTransaction fs = fm.beginTransaction();
            Fragment detached = fm.findFragmentByTag(FRAG_NAME);
            if (detached != null) {
                fs.attach(detached);
            } else {
                fs.add(layout, new TapNoMasterFragment(), FRAG_NAME);
            }
            fs.commit();
        }

        return ret;
    }

    /**
     * The return value tells whether a fragment with FRAG_NAME was attached before the call; detach
     * runs only in that case.
     */
    public static boolean detachFragment(FragmentManager fm) {
        boolean ret = isAttached(fm);

        if (ret) {
            FragmentTransaction fs = fm.beginTransaction();
            fs.detach(fm.findFragmentByTag(FRAG_NAME));
            fs.commit();
        }

        return ret;
    }

    /**
     * Links the AbsAnimation id DEPLOY to the deploy background image. deployLayout is looked up,
     * but getUi returns only the background, and null for any other id.
     */
    class ConnectionUi extends AbsAnimation {

        private final static int DEPLOY = 0;

        RelativeLayout deployLayout;
        ImageView deployBackground;

        public ConnectionUi(View root) {
            super(TapNoMasterFragment.this.getActivity());

            deployLayout = (RelativeLayout) root.findViewById(R.id.deploy);
            deployBackground = (ImageView) root.findViewById(R.id.deploy_background);
        }

        public void deployGood() {
            super.setUiGood(DEPLOY);
        }

        public void deployWarning() {
            super.setUiWarning(DEPLOY);
        }

        public void deployBad() {
            super.setUiBad(DEPLOY);
        }

        public void deployLoading(boolean start) {
            super.setUiLoading(DEPLOY, start);
        }

        @Override
        public ImageView getUi(int ui) {
            ImageView ret;
            switch(ui) {
            case DEPLOY:
                ret = this.deployBackground;
                break;
            default:
                ret = null;
            }
            return ret;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only deploy_master is handled. In the foreground the flip happens now; otherwise the
        // flag makes onResume apply it.
        if(key.equals("deploy_master")) {
            if (mActivityInForeground) {
                onChangeDeployDirection();
                mDeployDirectionChanged  = false;
            } else {
                mDeployDirectionChanged = true;
            }
        }
    }
}
