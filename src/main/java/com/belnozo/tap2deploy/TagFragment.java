/*
 * Lets the user write a provisioning tag over NFC. When a tag is sensed, the fragment fills a
 * PairingInfo with the current Wi-Fi credentials, the DXU address and port, and an optional
 * manifest, then hands its JSON to JsonWriter, optionally protected by a password. Wi-Fi data
 * arrives through a callback, so writeTag requests it, onWifiInfo fills it in and re-enters
 * writeTag, and the data is cleared afterwards. Fields supplied before a write, such as plugin
 * launch extras, survive it, while fields filled during a write are cleared after it. Dialogs
 * handle confirmation, missing Wi-Fi and missing DXU pairing, and a local broadcast reports the
 * write result to the animated background.
 */
package com.belnozo.tap2deploy;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.belnozo.dxusdk.DxuConfig;
import com.belnozo.tap2deploy.nfc.JsonWriter;
import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcListener;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.settings.Settings;
import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.wifi.PairingInfo;
import com.belnozo.tap2deploy.wifi.WiFi;

import java.net.MalformedURLException;

/**
 * A {@link android.app.Fragment} subclass for the Create Tag fragment.
 */
public class TagFragment extends Fragment implements NfcListener, WiFi.RequestWifiInfo
{
     // Helper class to do check boxes
    private static class CheckBoxAction implements Runnable
    {
        /**
         * Captures the box and its target state so the change can be posted to functionHandler,
         * either at once or after a delay.
         */
        public CheckBoxAction(CheckBox chk, boolean state)
        {
            checkbox = chk;
            checked = state;
        }
        public CheckBox checkbox;
        public boolean checked;
        @Override
        public void run()
        {
            checkbox.setChecked(checked);
        }
    }

    // Helper class to update the Ui
    class CreateTagUi extends AbsAnimation
    {
        /**
         * The only index getUi knows; any other index makes getUi return null.
         */
        private static final int WRITE = 0;
        /**
         * Needs the inflated fragment root, so it is built in onCreateView, and getActivity() must
         * already be non-null.
         */
        public CreateTagUi(View root) {
            super(getActivity());

            writeBackground = (ImageView) root.findViewById(R.id.write_background);
        }

        ImageView writeBackground;

        public void writingGood() {

            setUiGood(WRITE);
        }

        public void writingBad() {

            setUiBad(WRITE);
        }

        public void writingLoading(boolean start) {

            setUiLoading(WRITE, start);
        }

        /**
         * Maps an indicator index to its view for AbsAnimation.
         */
        @Override
        public ImageView getUi(int which) {
            ImageView ret = null;
            switch (which) {
                case WRITE:
                    ret = writeBackground;
                    break;
            }
            return ret;
        }
    }


    private CreateTagUi mUi;
    /**
     * Data for the next tag, rebuilt lazily when null. Fields set before
     * a write persist, and fields filled during a write are reset by clearInfoFields.
     */
    private PairingInfo mInfoToWrite = null;
    private CheckBox mChkWiFi;
    private CheckBox mChkDxu;
    private EditText mEditManifest;
    private EditText mEditPass;
    /**
     * Set while any dialog is up so that further tag detections are ignored; every dialog button
     * resets it, and so does cancelling a dialog with the back key or a touch outside it.
     */
    private boolean isDialogShowing = false;
    private DialogInterface.OnCancelListener onDialogCancel = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            isDialogShowing = false;
        }
    };
    /**
     * Wi-Fi state seen on resume, so onPause switches Wi-Fi back off only if this fragment turned
     * it on.
     */
    private boolean wasWifiEnabled = false;
    /**
     * Set when the user is sent to the system Wi-Fi settings, so onPause leaves Wi-Fi on for that
     * screen.
     */
    private boolean isOpenSettings = false;
    /**
     * Runs all check box updates and the network polling loop.
     */
    private Handler functionHandler = new Handler();

	// BroadcastReceiver for update
    BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(NFC.ACTION_TAG))
            {
                // Status 0 means success. Status 1, or a missing extra (which defaults to 1),
                // means failure, and any other value changes nothing.
                switch (intent.getIntExtra(NFC.EXTRA_STATUS, NFC.STATUS_FAILED))
                {
	                case NFC.STATUS_SUCCESS:
	                    mUi.writingGood();
	                    break;
	            	case NFC.STATUS_FAILED:
	                    mUi.writingBad();
	                    break;
                }
            }
        }
    };

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mInfoToWrite == null)
        {
        	mInfoToWrite = new PairingInfo();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tag, container, false);

        mUi =  new CreateTagUi(v);
        mChkWiFi = (CheckBox) v.findViewById(R.id.chkWiFi);
        mChkDxu = (CheckBox) v.findViewById(R.id.chkDxu);
        mEditManifest = (EditText) v.findViewById(R.id.editManifest);
        mEditPass = (EditText) v.findViewById(R.id.edit_createtag_password);
        Settings.putString("manifest", getSavedManifest());

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Plugin extras are read while the launch intent is current. A tag tap replaces that
        // intent before this resume, so the data is kept rather than dropped here.
        if (Tap2Deploy.isLaunchedAsPlugin(getActivity().getIntent())) {
            onLaunchedAsPlugin();
        }
        NFC.registerListener(this);

        updateIndicators();

        // Registered here and removed in onPause, so write results update the UI only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mStatusReceiver, new IntentFilter(NFC.ACTION_TAG));

        // Wi-Fi is switched on so the current network and its credentials can be read; the prior
        // state is kept for onPause.
        wasWifiEnabled = WiFi.isWifiEnabled();
        if (wasWifiEnabled == false)
        	WiFi.enable(true);

        isOpenSettings = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Null detaches this fragment, so tags sensed while paused are not written.
        NFC.registerListener(null);

        // Check box updates and network polling stop here; updateIndicators posts them again on
        // resume.
        functionHandler.removeCallbacksAndMessages(null);

        // Any IllegalArgumentException from unregistering is ignored.
        try
        {
        	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mStatusReceiver);
        }
        catch(IllegalArgumentException e)
        {

        }


		if (wasWifiEnabled == false && isOpenSettings == false)
			WiFi.enable(false);

        // Saves the typed manifest so updateIndicators shows it again on the next resume.
        Settings.putString("manifest", mEditManifest.getText().toString());
    }

    /**
     * Replaces mInfoToWrite with the Wi-Fi data carried in the launching intent's extras; because
     * these fields are preset, writes do not clear them.
     */
    private void onLaunchedAsPlugin() {
        Bundle extras = getActivity().getIntent().getExtras();
        mInfoToWrite = WiFi.getWifiInfo(extras);
    }

    /**
     * Both boxes are posted as checked first. Each box is then unchecked one second later if its
     * data is neither preset nor obtainable right now.
     */
    private void updateIndicators()
    {
    	if (mInfoToWrite == null)
            mInfoToWrite = new PairingInfo();

    	functionHandler.post(new CheckBoxAction(mChkWiFi, true));
    	functionHandler.post(new CheckBoxAction(mChkDxu, true));

        // Without preset Wi-Fi data, an empty current SSID means no network, so the box is
        // unchecked and polling starts until a network appears.
        if (mInfoToWrite.isWifiInfoAvailable() == false)
        {
        	String ssid = WiFi.getCurrentWifiNetwork();

        	if(ssid == null || ssid.isEmpty())
        	{
        		functionHandler.postDelayed(new CheckBoxAction(mChkWiFi, false), 1000);
        		waitForNetwork();
        	}
        }

        // Pairing counts as present if it is preset or if WiFi.getDxuPairing returns complete
        // pairing info.
        if (mInfoToWrite.isPairingInfoAvailable() == false)
        {
            PairingInfo dInfo = WiFi.getDxuPairing();
            if (dInfo == null || dInfo.isPairingInfoAvailable() == false)
            {
            	functionHandler.postDelayed(new CheckBoxAction(mChkDxu, false), 1000);
            }
        }

        // Shows the manifest stored in Settings, which onCreateView and onPause keep current.
        mEditManifest.setText(Settings.getString("manifest", ""));
    }

    /**
     * Checks the current network every five seconds and reschedules itself while none is found.
     * Once an SSID appears, it requests the credentials once and re-checks the Wi-Fi box if they
     * are complete. Polling continues until a network is found or the fragment pauses.
     */
    private void waitForNetwork()
    {
    	functionHandler.postDelayed(new Runnable()
    	{
			@Override
			public void run()
			{
				String net = WiFi.getCurrentWifiNetwork();
				if (net == null || net.isEmpty())
				{
					waitForNetwork();
				}
				else
				{
					WiFi.requestCurrentWifiInfo(new WiFi.RequestWifiInfo()
					{
						@Override
						public void onWifiInfo(PairingInfo wifiInfo)
						{
							if (wifiInfo != null)
							{
								if (wifiInfo.isWifiInfoAvailable())
								{
									functionHandler.post(new CheckBoxAction(mChkWiFi, true));
								}
							}
						}
					});
				}
			}
    	},5000);
    }

    @Override
    public void onReceiveNfcMessage(NfcMessage msg)
    {
        // Only tag events count, and none while a dialog is open. When write confirmation is on,
        // the write waits for the dialog's Write button.
        if (msg.isTag() && isDialogShowing == false) {
            if (NFC.getWriteConfirm()) {
                isDialogShowing = true;
                getConfirmDialog().show();
            } else {
                writeTag();
            }
        }
    }

    /**
     * Works in stages, any of which may defer. Without Wi-Fi data it only requests it and returns,
     * and onWifiInfo re-enters with the data filled. Without DXU pairing, even after asking
     * WiFi.getDxuPairing, it shows the DXU error dialog instead of writing. The had flags record
     * what was set before this call, so only fields filled here are cleared afterwards.
     */
    private void writeTag()
    {
    	if (mInfoToWrite == null)
    		mInfoToWrite = new PairingInfo();

    	boolean hadSsidInfo = mInfoToWrite.isWifiInfoAvailable();
    	boolean hadPairing = mInfoToWrite.isPairingInfoAvailable();
    	boolean hadManifest = mInfoToWrite.isManifestAvailable();

		if (hadSsidInfo == false)
		{
			WiFi.requestCurrentWifiInfo(this);
		}
		else
		{
			if (hadPairing == false)
			{
				// Copies only the IP and port. A MalformedURLException leaves pairing unset, which
				// leads to the DXU error dialog below.
				PairingInfo info = WiFi.getDxuPairing();
				if (info != null)
				{
					try {
						mInfoToWrite.setDxuIp(info.getDxuIp());
						mInfoToWrite.setDxuPort(info.getDxuPort());
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
				}
			}

			if (mInfoToWrite.isPairingInfoAvailable() == false)
			{
	            isDialogShowing = true;
	            getDxuInfoError().show();
			}
			else
			{
				// An empty manifest field stores null, so the tag carries no manifest.
				if (hadManifest == false)
				{
					String mani = mEditManifest.getText().toString();
					if (mani != null && mani.isEmpty() == false)
					{
						mInfoToWrite.setManifest(mani);
					}
					else
					{
						mInfoToWrite.setManifest(null);
					}
				}

				// With a manifest and a pairing looked up here, the port from the lookup is
				// replaced by the service port from DxuConfig.
				if (mInfoToWrite.isManifestAvailable() && hadPairing == false)
				{
					mInfoToWrite.setDxuPort(DxuConfig.getServicePort(getActivity()));
				}
				
				// A non-empty password becomes a Glob for JsonWriter. It is reset to null right
				// after writing, so later writes never reuse it.
				String pass = mEditPass.getText().toString();
				if (pass != null && pass.isEmpty() == false)
				{
				    Glob glob = (new Glob()).generate().set(pass);
					JsonWriter.setPassword(glob);
				}
				else
				{
					JsonWriter.setPassword(null);
				}

	            JsonWriter.writeJson(NFC.getNfcTag(), mInfoToWrite.toJsonObject());
	            JsonWriter.setPassword(null);

	            // Clears only what this call filled. Wi-Fi filled by onWifiInfo already counts as
	            // present here, so onWifiInfo clears it itself.
	            clearInfoFields(hadSsidInfo == false,
	            			hadPairing == false,
	            			hadManifest == false);
			}
		}
    }

    /**
     * Used by the DXU error dialog's override button: writes the tag without pairing, with Wi-Fi
     * data plus any preset fields. When needed, it first fetches the credentials through a
     * callback.
     */
    private void writeWifiOnly()
    {
    	if (mInfoToWrite == null)
    		mInfoToWrite = new PairingInfo();

    	boolean hadSsidInfo = mInfoToWrite.isWifiInfoAvailable();
		if (hadSsidInfo == false)
		{
			WiFi.requestCurrentWifiInfo(new WiFi.RequestWifiInfo() {
				@Override
				public void onWifiInfo(PairingInfo wifiInfo) {
					// Missing data offers the Wi-Fi settings screen, as onWifiInfo does.
					if (wifiInfo == null || !wifiInfo.isWifiInfoAvailable()) {
						isDialogShowing = true;
						getWifiSettingsDialog().show();
						return;
					}
					// Fills the fields and re-enters, so the else branch writes them; the fields
					// are then cleared here because the nested call saw them as preset.
					mInfoToWrite.setWifiSsid(wifiInfo.getWifiSsid());
					mInfoToWrite.setWifiSecurity(wifiInfo.getWifiSecurity());
					mInfoToWrite.setWifiPassword(wifiInfo.getWifiPassword());
					writeWifiOnly();
		            mInfoToWrite.setWifiSsid(null);
		            mInfoToWrite.setWifiSecurity(0);
		            mInfoToWrite.setWifiPassword(null);

				}
			});
		}
		else
		{
			String pass = mEditPass.getText().toString();
			if (pass != null && pass.isEmpty() == false) {
				Glob glob = (new Glob()).generate().set(pass);
				JsonWriter.setPassword(glob);
			} else {
				JsonWriter.setPassword(null);
			}

			JsonWriter.writeJson(NFC.getNfcTag(), mInfoToWrite.toJsonObject());
			JsonWriter.setPassword(null);

			// Only Wi-Fi can need clearing. On the callback path this passes false, because the
			// callback clears the fields itself.
			clearInfoFields(hadSsidInfo == false, false, false);
		}
    }
    
	/**
	 * Callback for the request made in writeTag. Complete Wi-Fi data is copied in, writeTag runs
	 * again with it counted as present, and the data is then cleared. If the DXU dialog appears,
	 * the fields are already cleared when override is pressed, so writeWifiOnly requests them
	 * again. Missing data offers the Wi-Fi settings screen.
	 */
	@Override
	public void onWifiInfo(PairingInfo wifiInfo)
	{
		if (wifiInfo != null && wifiInfo.isWifiInfoAvailable())
		{
			if (mInfoToWrite == null)
				mInfoToWrite = new PairingInfo();
			mInfoToWrite.setWifiSsid(wifiInfo.getWifiSsid());
	    	mInfoToWrite.setWifiSecurity(wifiInfo.getWifiSecurity());
	    	mInfoToWrite.setWifiPassword(wifiInfo.getWifiPassword());
	    	writeTag();
            mInfoToWrite.setWifiSsid(null);
            mInfoToWrite.setWifiSecurity(0);
            mInfoToWrite.setWifiPassword(null);
		}
		else
		{
	        isDialogShowing = true;
	        getWifiSettingsDialog().show();
		}
	}

    /**
     * This fragment never offers a message to transmit.
     */
    @Override
    public NdefMessage onTransmitNfcMessage() {
        return null;
    }

    @Override
    public void onTransmitNfcMessageComplete() {

    }

    /**
     * Write runs writeTag against the tag from NFC.getNfcTag(); Cancel drops the detection.
     */
    private AlertDialog getConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tag_writer);
        builder.setMessage(R.string.tag_writer_confirm_written);
        builder.setPositiveButton(R.string.write, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogShowing = false;
                writeTag();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogShowing = false;
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(onDialogCancel);
        return builder.create();
    }

    /**
     * OK opens the system Wi-Fi settings and sets isOpenSettings, so onPause keeps Wi-Fi enabled.
     */
    private AlertDialog getWifiSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tag_writer);
        builder.setMessage(R.string.goto_wifi_settings);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogShowing = false;
                isOpenSettings = true;
                Intent toWifi = new Intent("android.settings.WIFI_SETTINGS");
                toWifi.addCategory(Intent.CATEGORY_DEFAULT);
                toWifi.setPackage("com.android.settings");
                getActivity().startActivity(toWifi);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogShowing = false;
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(onDialogCancel);
        return builder.create();
    }

    /**
     * Override falls back to writeWifiOnly, which writes without pairing.
     */
    private AlertDialog getDxuInfoError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dxu_not_found);
        builder.setMessage(R.string.dxu_please_connect);
        builder.setPositiveButton(R.string.tag_writer_override, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogShowing = false;
                writeWifiOnly();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isDialogShowing = false;
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(onDialogCancel);
        return builder.create();
    }
    
    /**
     * Prefers the manifest configured in DxuConfig, then the one saved in Settings, and returns an
     * empty string when neither exists.
     */
    private String getSavedManifest()
    {
    	String ret = DxuConfig.getDeployManifest(getActivity());
    	if (ret == null || ret.isEmpty())
		{
    		ret = Settings.getString("manifest", "");
		}
    	return ret;
    }

    /**
     * Each flag resets one group: the Wi-Fi SSID, security and password; the DXU IP and port; or
     * the manifest. Security and port reset to 0.
     */
    private void clearInfoFields(boolean ssid, boolean pairing, boolean manifest)
    {
		if (ssid)
		{
			mInfoToWrite.setWifiSsid(null);
			mInfoToWrite.setWifiSecurity(0);
			mInfoToWrite.setWifiPassword(null);
		}
		if (pairing)
		{
			try
			{
				mInfoToWrite.setDxuIp(null);
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			mInfoToWrite.setDxuPort(0);
		}
		if (manifest)
		{
			mInfoToWrite.setManifest(null);
		}
    }
}
