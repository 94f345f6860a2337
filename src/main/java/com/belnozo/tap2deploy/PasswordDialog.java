/*
 * Asks for a password in a dialog with its own Accept and Cancel buttons. Callers chain
 * setCallback and then show or prompt, and prompt also replaces the label text of the next dialog
 * created. On Accept, the typed text becomes a Glob that is passed to the callback before the
 * dialog closes. Cancel only closes it.
 */
package com.belnozo.tap2deploy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belnozo.tap2deploy.util.Glob;
import com.belnozo.tap2deploy.util.Log;

public class PasswordDialog extends DialogFragment implements View.OnClickListener {

    public interface Callback {
        public void onPasswordSelected(Glob passGlob);
    }

    public static final String DIALOG_NAME = "PasswordDialog";

    /**
     * One-shot override, cleared in onCreateDialog, so a later show() uses the layout's own label.
     */
    private String mOverridePrompt;
    private EditText mEditPassword = null;
    private Callback mCallback = null;

    public PasswordDialog setCallback(Callback callback) {
        mCallback = callback;

        return this;
    }

    public PasswordDialog show(FragmentManager fm) {
        super.show(fm, DIALOG_NAME);
        return this;
    }

    public PasswordDialog prompt(FragmentManager fm, String string) {
        mOverridePrompt = string;
        super.show(fm, DIALOG_NAME);
        return this;
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Activity a = getActivity();

        // Inflated with no parent because the AlertDialog supplies the container once setView is
        // called.
        View v = a.getLayoutInflater().inflate(R.layout.dialog_password, null, false);

        if ( mOverridePrompt != null && !mOverridePrompt.isEmpty() ) {
            TextView txtPassword = (TextView)v.findViewById(R.id.txtPassword);
            txtPassword.setText(mOverridePrompt);
            mOverridePrompt = null;
        }

        mEditPassword = (EditText)v.findViewById(R.id.editPassword);

        // These buttons belong to the custom layout, not to AlertDialog, so both route here and
        // the dialog must dismiss itself.
        v.findViewById(R.id.btnAccept).setOnClickListener(this);
        v.findViewById(R.id.btnCancel).setOnClickListener(this);

        builder.setView(v);

        return builder.create();
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
        case R.id.btnCancel:
            dismiss();
            break;
        case R.id.btnAccept:

            if ( mCallback != null ) {
                // An empty field still produces a Glob, built by generate and then set with the
                // text.
                Glob glob = new Glob().generate().set(mEditPassword.getText().toString());

                // A Glob without encryption is only logged; the callback still receives it.
                if ( !glob.hasEncryption() ) {
                    Log.d(DIALOG_NAME + " found, but with errors.");
                }

                mCallback.onPasswordSelected(glob);
            }
            // Dismisses whether or not a callback was set.
            dismiss();
            break;
        }
    }

}
