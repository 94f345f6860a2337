/*
 * Shows the app's name and the version name from the package manager, with one OK button that
 * only closes the dialog.
 */
package com.belnozo.tap2deploy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belnozo.tap2deploy.util.Log;

/**
 * The text starts as the app name and gains " " plus the version only when the package manager
 * supplies a non-null version name, so the dialog always has at least the bare name.
 */
public class AboutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity a = getActivity();
        String text = a.getString(R.string.app_name);
        try {
            String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
            if (version != null)
                text += " " + version;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package entry is only logged; the dialog still opens, showing just the app
            // name.
            Log.w("No package info for " + a.getPackageName());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(a);
        builder.setTitle(R.string.about);
        builder.setMessage(text);
        // With a null listener the OK button just dismisses the dialog; nothing else runs.
        builder.setPositiveButton(R.string.ok, null);
        return builder.create();
    }
}
