/*
 * Shows the tap screen, which has a checkbox bound to the "deploy_master" setting, two flippers
 * showing the deploy direction, an animated deploy icon and a deploy status background driven by
 * local broadcasts. The checkbox only writes the setting. The label, checkbox and flippers are
 * then updated by onSharedPreferenceChanged, which flips the direction at once while the fragment
 * is in the foreground and otherwise defers the flip to onResume through a flag. onResume
 * registers the NFC listener, the preference listener and the status receiver, and onPause removes
 * the NFC listener and the receiver. Static helpers add, re-attach or detach a single instance
 * found by the FRAG_NAME tag.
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

public class TapOnlyFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Tag used by isAttached, attachFragment and detachFragment to find the one instance in a
     * FragmentManager.
     */
    public static final String FRAG_NAME = "TapOnlyFragment";
    
    /**
     * True between onResume and onPause; decides whether a preference change animates the
     * direction now or only sets mDeployDirectionChanged.
     */
    private boolean mActivityInForeground = true;
    private LocalBroadcastManager mBroadcaster = null;
    private FlipperLayout mDeployDirectionFlipper;
    private FlipperLayout mDeployDirectionText;
    /**
     * Set when deploy_master changed while paused, so onResume plays the flip once the screen is
     * visible again and then clears it.
     */
    private boolean mDeployDirectionChanged = false;
    private CheckBox mChkMaster = null;
    private TextViewHelvetica mlblMaster = null;
    private ConnectionUi mUi;
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Obtained in onAttach because onResume needs it to register mStatusReceiver.
        mBroadcaster = LocalBroadcastManager.getInstance(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) 
    {
        View v = inflater.inflate(R.layout.fragment_tap_only, container, false);

        // Get/set initial checkbox value and hook up listener
        mChkMaster = (CheckBox) v.findViewById(R.id.chkMaster);
        mlblMaster = (TextViewHelvetica) v.findViewById(R.id.lblMaster);
        // The checkbox and label are set from the stored value before the listener is attached, so
        // this initial setChecked does not write the setting back.
        boolean isMaster = Settings.getBoolean("deploy_master", false);
        mChkMaster.setChecked(isMaster);
        updateMasterLabel(isMaster);
        // The listener only stores the new value; the visible update arrives through the
        // preference listener.
        mChkMaster.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) 
            {
                // See onSharedPreferenceChanged and onResume for updating UI
                Settings.putBoolean("deploy_master", isChecked);
            }
        });

        Activity activity = getActivity();
        // using intent extras to not show master fragment
        Intent ai = activity.getIntent();
        // The extra defaults to true, so the checkbox and its label are hidden only when the
        // launching intent explicitly passes show_master=false.
        if (!ai.getBooleanExtra("show_master", true)) {
            // hide master category
            mChkMaster.setVisibility(View.GONE);
            v.findViewById(R.id.lblMaster).setVisibility(View.GONE);
        }
        
        // ConnectionUi looks up the deploy layout and background inside this root view.
        mUi = new ConnectionUi(v);
        
        mDeployDirectionFlipper = (FlipperLayout) v.findViewById(R.id.arrow_flipper);
        mDeployDirectionText = (FlipperLayout) v.findViewById(R.id.text_flipper);

        
        // Start deploy icon animation
        ImageView imageLeft = (ImageView) v.findViewById(R.id.deploy_left);
        Animation deployLeft = 
                AnimationUtils.loadAnimation(activity, R.anim.deploy_left);
        imageLeft.startAnimation(deployLeft);

        // Show correct direction
        if (Settings.getBoolean("deploy_master", false)) {
            // Initial direction comes straight from the stored setting: master shows the back
            // faces of both flippers, otherwise the front faces; later changes go through
            // onChangeDeployDirection.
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
        
        // Resyncs the checkbox and label with the stored value each time the fragment becomes
        // visible.
        boolean isMaster = Settings.getBoolean("deploy_master", false);
        mChkMaster.setChecked(isMaster);
        updateMasterLabel(isMaster);
        
        // Register our NFC listener
        NFC.registerListener(new ConnectionNfcListener(getActivity()));
        
        // The preference listener is registered here and removed only in onDestroyView.
        Settings.get().registerOnSharedPreferenceChangeListener(this);
        
        // One receiver handles both deploy-finish and loading actions; it tells them apart by the
        // status extra, not the action.
        IntentFilter filter = new IntentFilter(Connection.ACTION_DEPLOY_FINISH);
        filter.addAction(Connection.ACTION_LOADING);
        mBroadcaster.registerReceiver(mStatusReceiver, filter);
        
        // Plays the flip that was deferred while paused, then clears the flag so it runs once.
        if (mDeployDirectionChanged) {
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
        
        // From here on, preference changes only set mDeployDirectionChanged instead of animating.
        mActivityInForeground = false;
        
        // Unregister our NFC listener
        NFC.registerListener(null);

        // An IllegalArgumentException from unregistering is swallowed so pausing does not fail
        // here.
        try {
            mBroadcaster.unregisterReceiver(mStatusReceiver);
        } catch (IllegalArgumentException x) {
            // ignore
        }
    }
    
    /**
     * Animates both the text and the arrow flipper to match the current setting: master flips to
     * the back, otherwise to the front.
     */
    private void onChangeDeployDirection() {
        if (Settings.getBoolean("deploy_master", false)) {
            mDeployDirectionText.flipToBack();
            mDeployDirectionFlipper.flipToBack();
        } else {
            mDeployDirectionText.flipToFront();
            mDeployDirectionFlipper.flipToFront();
        }
    }
    
    /**
     * Check if fragment currently exists
     * 
     * @param fm the fragment manager
     * @return true if fragment is attached
     */
    public static boolean isAttached(FragmentManager fm) {
        Fragment f = fm.findFragmentByTag(FRAG_NAME);
        // A fragment that is found by tag but is detached counts as not attached, which lets
        // attachFragment re-attach it rather than add a second one.
        return f != null && !f.isDetached();
    }
    
    /**
     * Attach fragment if not present.
     * 
     * @param fm the fragment manager
     * @param containerId id of view to contain this fragment
     * @return true if previously attached
     */
    public static boolean attachFragment(FragmentManager fm, int containerId) {
        // No tagged fragment: a new one is added under containerId and false is returned. Detached
        // one: it is re-attached and false is returned. Already attached: nothing is done and true
        // is returned.
        boolean ret = TapOnlyFragment.isAttached(fm);
        
        if (!ret) {
            // Not previously attached, so do it now
            FragmentTransaction transaction = fm.beginTransaction();
            Fragment detached = fm.findFragmentByTag(FRAG_NAME);
            if (detached != null) {
                transaction.attach(detached);
            } else {
                transaction.add(containerId, 
                        new TapOnlyFragment(), FRAG_NAME);
            }
            // commit schedules the transaction, so isAttached may not reflect it immediately after
            // this returns.
            transaction.commit();
        }
        
        return ret;
    }
    
    /**
     * Detach fragment if present.
     * 
     * @param fm the fragment manager
     * @return true if currently attached
     */
    public static boolean detachFragment(FragmentManager fm) {
        boolean ret = TapOnlyFragment.isAttached(fm);
        
        if (ret) {
            // Currently attached, so detach it
            FragmentTransaction transaction = fm.beginTransaction();
            // isAttached returned true, so the tag lookup here finds a fragment.
            transaction.detach(fm.findFragmentByTag(FRAG_NAME));
            transaction.commit();
        }
        
        return ret;
    }
    
    /**
     * Override onSharedPreferenceChanged so that we can detect when 
     * the master preference changes and update the UI
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) 
    {
        if (key.equals("deploy_master")) {
            boolean isMaster = sharedPreferences.getBoolean(key, false);
            updateMasterLabel(isMaster);
            // setChecked is called only when the state differs, so the checkbox listener is not
            // fired to write the same value again.
            if (mChkMaster.isChecked() != isMaster) {
                mChkMaster.setChecked(isMaster);
            }
            // In the foreground the flip animates immediately; otherwise it is recorded and
            // replayed in onResume.
            if (mActivityInForeground) {
                onChangeDeployDirection();
                mDeployDirectionChanged = false;
            } else {
                mDeployDirectionChanged = true;
            }
        }
    }
    
    private void updateMasterLabel(boolean val) {
        // Picks the on or off summary string for the master label.
        mlblMaster.setText(val ? R.string.master_summ_on : R.string.master_summ_off);
    }
    
    /**
     * Set status of UI elements
     */
    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing status extra gives -1, which falls to the default branch and is ignored,
            // as is any other unlisted status.
            int status = intent.getIntExtra(Connection.EXTRA_STATUS,
                    -1);
            switch (status) {
            case Connection.STATUS_SEND_FAILED:
                // bad
                mUi.deployBad();
                break;
            case Connection.STATUS_SEND_COMPLETE:
                // good
                mUi.deployGood();
                Sound.playGood();
                break;
            case Connection.STATUS_LOADING:
                // loading
                mUi.deployLoading(true);
                break;
            default:
                // don't use
                break;
            }
        }

    };
    
    /**
     * Encapsulates animation of UI elements
     */
    class ConnectionUi extends AbsAnimation {
        /**
         * Only UI index handled by getUi.
         */
        private static final int DEPLOY = 0;

        RelativeLayout deployLayout;
        ImageView deployBackground;

        public ConnectionUi(View root) {
            // AbsAnimation needs the activity; this is built in onCreateView, where getActivity is
            // already set.
            super(getActivity());
            
            deployLayout = (RelativeLayout)root.findViewById(R.id.deploy);
            deployBackground = (ImageView)root.findViewById(R.id.deploy_background);
        }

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

        @Override
        public ImageView getUi(int ui) {
            switch (ui) {
            case DEPLOY:
                return deployBackground;
            default:
                return null;
            }
        }
    }
}
