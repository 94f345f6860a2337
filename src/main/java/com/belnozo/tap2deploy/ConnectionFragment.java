/*
 * Shows the NFC connection screen: a master checkbox bound to the "deploy_master" setting,
 * direction graphics that flip with that setting, and deploy and pair indicators colored by status
 * broadcasts. While resumed it registers an NFC listener, a shared-preference listener and a local
 * broadcast receiver; onPause clears the NFC listener and unregisters the receiver. A change to
 * "deploy_master" arriving while the fragment is not in the foreground is only recorded and
 * applied by the next onResume. Static helpers add or detach the fragment under the FRAG_NAME tag.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnozo.tap2deploy.connection.Connection;
import com.belnozo.tap2deploy.connection.ConnectionNfcListener;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Sound;

/**
 * This class manages the NFC Connection instructions and informational
 * messages.
 * 
 */
public class ConnectionFragment extends Fragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String FRAG_NAME = "ConnectionFragment";
    private ConnectionUi mUi;
    private FlipperLayout mDeployDirectionFlipper;
    private FlipperLayout mDeployDirectionText;
    /**
     * Starts true and is toggled by onResume and onPause; onSharedPreferenceChanged uses it to
     * choose between flipping now and deferring.
     */
    private boolean mActivityInForeground = true;
    private LocalBroadcastManager mBroadcaster = null;
    /**
     * Set when a master change arrives in the background and cleared once onResume has flipped the
     * graphics.
     */
    private boolean mDeployDirectionChanged = false;
    private CheckBox mChkMaster = null;
    private TextViewHelvetica mlblMaster = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Obtained here from the attached activity; onResume and onPause use it to register and
        // unregister the status receiver.
        mBroadcaster = LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_connection, container,
                false);

        mChkMaster = (CheckBox) v.findViewById(R.id.chkMaster);
        mlblMaster = (TextViewHelvetica) v.findViewById(R.id.lblMaster);

        // Enable/disable the master flag
        boolean isMaster = Settings.getBoolean("deploy_master", false);
        // The initial state is set before the change listener is attached, so this call does not
        // write the setting back.
        mChkMaster.setChecked(isMaster);
        updateMasterLabel(isMaster);

        mChkMaster
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {

                        // Each user toggle is written straight to the setting; the screen itself
                        // is updated by onSharedPreferenceChanged.
                        Settings.putBoolean("deploy_master", isChecked);
                    }
                });

        // Hide master checkbox if the launching intent asks so.
        Activity a = getActivity();
        // The extra defaults to true, so the checkbox and its label are hidden only when the
        // intent explicitly passes false.
        if (!a.getIntent().getBooleanExtra("show_master", true)) {
            mChkMaster.setVisibility(View.GONE);
            v.findViewById(R.id.lblMaster).setVisibility(View.GONE);
        }

        // Initialize the user interface animations and bind the layout
        // UI objects.
        mUi = new ConnectionUi(v);

        // Set the deployment direction indicators
        mDeployDirectionFlipper = (FlipperLayout) v
                .findViewById(R.id.arrow_flipper);
        mDeployDirectionText = (FlipperLayout) v.findViewById(R.id.text_flipper);

        // Set animation on the arrow/plugs icon
        ImageView imagePlug = (ImageView) v.findViewById(R.id.deploy_left);
        Animation pulse = AnimationUtils.loadAnimation(a, R.anim.deploy_left);
        imagePlug.startAnimation(pulse);

        // If we're a master or not indicate that visually on the screen
        if (Settings.getBoolean("deploy_master", false)) {
            // On creation the flippers are put on the right side directly, whereas later changes
            // use the animated flipToBack and flipToFront.
            mDeployDirectionFlipper.setToBack();
            mDeployDirectionText.setToBack();
        } else {
            mDeployDirectionFlipper.setToFront();
            mDeployDirectionText.setToFront();
        }

        ImageView imageTag = (ImageView) v.findViewById(R.id.img_pair);
        Animation pulse2 = AnimationUtils.loadAnimation(a, R.anim.deploy_left);
        imageTag.startAnimation(pulse2);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the preference listener is registered, so a change delivered after
        // registration flips the graphics immediately.
        mActivityInForeground = true;

        // Update checkbox if necessary
        boolean isMaster = Settings.getBoolean("deploy_master", false);
        // Re-syncs the checkbox with the setting in case it changed while paused; by now the
        // listener is attached, so a state change here writes the same value back.
        mChkMaster.setChecked(isMaster);
        updateMasterLabel(isMaster);

        // Register our Connection listener.
        NFC.registerListener(new ConnectionNfcListener(getActivity()));

        // Register for any preference changes
        Settings.get().registerOnSharedPreferenceChangeListener(this);

        // Register this fragment to receive updates
        IntentFilter filter = new IntentFilter(
                Connection.ACTION_DEPLOY_FINISH);
        // All three actions go to the same receiver, which only reads the deploy_status extra and
        // does not check which action arrived.
        filter.addAction(Connection.ACTION_PAIRING_FINISH);
        filter.addAction(Connection.ACTION_LOADING);
        mBroadcaster.registerReceiver(mStatusReceiver, filter);

        // If the deployment direction changed when paused, go ahead and
        // update the text and flipping instruction graphic.
        if (mDeployDirectionChanged) {
            // Applies a direction change recorded while paused, then clears the flag so it is
            // applied only once.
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

        // From here on, master changes are recorded rather than animated.
        mActivityInForeground = false;

        // Disconnect ourselves
        NFC.registerListener(null);

        // Remove ourselves from the data status change broadcaster.
        try {
            // Unregistering is guarded because onPause may run when the receiver was never
            // registered or was already removed.
            mBroadcaster.unregisterReceiver(mStatusReceiver);
        } catch (IllegalArgumentException iae) {
            // Already unregistered.
        }
    }

    /**
     * Handles changes to the deploy_master setting.
     */
    private void onChangeDeployDirection() {
        // Flips with animation, unlike the direct setToBack and setToFront used in onCreateView.
        if (Settings.getBoolean("deploy_master", false)) {
            mDeployDirectionText.flipToBack();
            mDeployDirectionFlipper.flipToBack();
        } else {
            mDeployDirectionText.flipToFront();
            mDeployDirectionFlipper.flipToFront();
        }

    }

    public static boolean isAttached(FragmentManager fm) {
        // Finds the fragment by FRAG_NAME, so it reports true for a fragment the manager holds
        // under that tag, unless it was detached.
        Fragment fExisting = fm.findFragmentByTag(FRAG_NAME);
        boolean ret = (fExisting != null && !fExisting.isDetached());
        return ret;
    }

    public static boolean attachFragment(FragmentManager fm, int id) {

        // If the fragment is already attached do nothing
        boolean ret = isAttached(fm);
        // The return value is the state before the call: true means the fragment was already there
        // and nothing was added. A detached fragment is attached again.
        if (!ret) {
            FragmentTransaction trans = fm.beginTransaction();
            Fragment fExisting = fm.findFragmentByTag(FRAG_NAME);
            if (fExisting != null) {
                trans.attach(fExisting);
            } else {
                ConnectionFragment fConnect = new ConnectionFragment();
                trans.add(id, fConnect, FRAG_NAME);
            }

            trans.commit();
        }

        return ret;
    }

    /**
     * Detach the fragment
     * 
     * @param fm
     *            the fragment manager
     * @return true if it was detached, false if it wasn't attached to begin
     *         with.
     */
    public static boolean detachFragment(FragmentManager fm) {
        // If we aren't attached, do nothing
        boolean ret = isAttached(fm);
        if (ret) {
            FragmentTransaction trans = fm.beginTransaction();

            // Detach the layers from the screen
            Fragment fExisting = fm.findFragmentByTag(FRAG_NAME);
            // Detaching takes the fragment's view off screen but leaves the instance in the
            // manager under FRAG_NAME, where attachFragment finds it again.
            trans.detach(fExisting);

            // Commit the changes
            trans.commit();
        }

        return ret;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref,
            String key) {
        // Handle deploy_master changes.
        if (key.equals("deploy_master")) {

            // The new value is read from the preferences passed in rather than through Settings.
            boolean isMaster = sharedPref.getBoolean(key, false);
            
            updateMasterLabel(isMaster);
            // setChecked is only called on a real difference, so an update caused by the checkbox
            // itself does not loop back through its listener.
            if (mChkMaster.isChecked() != isMaster) {
                mChkMaster.setChecked(isMaster);
            }

            // If the activity is in the foreground, update the display
            // now.
            if (mActivityInForeground) {
                // In the foreground the graphics flip now and any earlier pending change is
                // cleared.
                onChangeDeployDirection();
                mDeployDirectionChanged = false;
            } else {
                // Otherwise save it for next time.
                mDeployDirectionChanged = true;
            }
        }
    }

    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1 and falls to the default branch; 1 marks a good deploy
            // with a sound and 0 a bad one, 5 and 4 a good and a bad pairing, 6 a deploy under
            // way, while other values are ignored.
            switch (intent.getIntExtra(Connection.EXTRA_STATUS, -1)) {
            case Connection.STATUS_SEND_COMPLETE:
                mUi.deployGood();
                Sound.playGood();
                break;
            case Connection.STATUS_SEND_FAILED:
                mUi.deployBad();
                break;
            case Connection.STATUS_PAIR_COMPLETE:
                mUi.pairingGood();
                break;
            case Connection.STATUS_PAIR_FAILED:
                mUi.pairingBad();
                break;
            case Connection.STATUS_LOADING:
                mUi.deployLoading(true);
                break;
            default:
                // Do nothing.
            }
        }
    };

    /**
     * A class to handle the member variables and change the color of the display
     * depending on the exchange status.
     */
    class ConnectionUi extends AbsAnimation {
        // Layouts
        RelativeLayout deployLayout;
        RelativeLayout pairLayout;

        // Background images
        ImageView deployBackground;
        ImageView pairBackground;

        /**
         * Binds the UI elements used by the animations.
         * 
         * @param root
         *            the fragment's root view.
         */
        public ConnectionUi(View root) {
            // Passes the hosting activity as the context; since AbsAnimation keeps it statically,
            // every new ConnectionUi replaces it for all instances.
            super(getActivity());

            // Store references to all the ui elements we use
            deployLayout = (RelativeLayout) root.findViewById(R.id.deploy);
            pairLayout = (RelativeLayout) root.findViewById(R.id.pair);
            deployBackground = (ImageView) root
                    .findViewById(R.id.deploy_background);
            pairBackground = (ImageView) root.findViewById(R.id.pair_background);

        }

        /**
         * The ids these methods pass to AbsAnimation, which hands them back to getUi to pick the
         * background image.
         */
        private static final int DEPLOY = 0;
        private static final int PAIR = 1;

        public void deployGood() {
            setUiGood(DEPLOY);
        }

        public void deployWarning() {
            setUiWarning(DEPLOY);
        }

        public void deployBad() {
            setUiBad(DEPLOY);
        }

        public void deployLoading(boolean start) {
            setUiLoading(DEPLOY, start);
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
            // Any id other than DEPLOY or PAIR leaves this null.
            ImageView img = null;
            switch (ui) {
            case DEPLOY:
                img = deployBackground;
                break;
            case PAIR:
                img = pairBackground;
                break;

            }

            return img;
        }

    }
    
    private void updateMasterLabel(boolean val){
        // Chooses the on or off summary string from the master flag; it is called on create, on
        // resume and on every change of the setting.
        mlblMaster.setText(val ? R.string.master_summ_on : R.string.master_summ_off);
    }

}
