/*
 * Main activity that shows two fragments on a CardFlipper, with TapOnlyFragment in front and
 * TagFragment behind. While resumed it turns on NFC foreground dispatch and passes new intents to
 * NFC. When started with the plugin action it flips to the back card on every resume. Subclasses
 * can replace the pair of fragments with setFragments.
 */
package com.belnozo.tap2deploy;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.util.Manager;

import java.util.Locale;

public class Tap2Deploy extends Activity {

    /* Intent action for plugin call */
    public static final String TAP_2_DEPLOY_PLUGIN_ACTION = "com.belnozo.tap2deploy.PLUGIN";

    private CardFlipper mFlipper = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tap2deploy);
        Manager.onActivityCreated(this);
        initAnimations();
        // Built after setContentView so the flipper has its layout to attach the fragments to.
        mFlipper = new CardFlipper(this, TapOnlyFragment.class, TagFragment.class);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Manager.onActivityResumed(this);
        NFC.enableForegroundDispatch();
        NfcFragment.attachFragment(getFragmentManager());

        if (isLaunchedAsPlugin()) {
            onLaunchAsPlugin();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Manager.onActivityPaused();
        // Clears the NFC listener set by whichever fragment or activity was active, so no NFC
        // callbacks arrive while paused.
        NFC.registerListener(null);
        NFC.disableForegroundDispatch();
    }

    @Override
    public void onNewIntent(Intent intent) {
       NFC.onNewIntent(this, intent);
    }

    protected void initAnimations() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Deprecated
    private void changeLanguage(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, null);
    }

    public boolean isLaunchedAsPlugin() {
        return isLaunchedAsPlugin(getIntent());
    }

    /**
     * True only when the action is non-null and equal to TAP_2_DEPLOY_PLUGIN_ACTION; an intent
     * with no action gives false rather than throwing.
     */
    public static boolean isLaunchedAsPlugin(Intent intent) {
        return (intent.getAction() == null ? false : intent.getAction().equals(TAP_2_DEPLOY_PLUGIN_ACTION));
    }

    private void onLaunchAsPlugin() {
        mFlipper.flipToBack();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public void onClickMenuHint(View view) {
        openOptionsMenu();
    }

    public void onBtnMenuClicked(View view) {
        openOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.item_write_tag:
            // Writing a tag happens on the back card, so this menu item only flips to it.
            mFlipper.flipToBack();
            break;
        case R.id.item_settings:
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
            break;

        case R.id.item_about:
            new AboutDialog().show(getFragmentManager(), "AboutDialog");
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Removes the current flipper's fragments in one transaction, then builds a new flipper for
     * the given classes. mFlipper must already be set, as onCreate does, because prev is
     * dereferenced without a null check.
     */
    protected synchronized void setFragments(Class<?> front, Class<?>back) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CardFlipper prev = mFlipper;
        mFlipper = null;
        if (prev.getBack() != null) {
            ft.remove(prev.getBack());
        }
        if (prev.getFront() != null) {
            ft.remove(prev.getFront());
        }
        ft.commit();

        mFlipper = new CardFlipper(this, front, back);
    }
}
