/*
 * A dialog fragment that lists the given labels and reports the index of the tapped label to a
 * DialogInterface.OnClickListener. The listener can be supplied at construction or later through
 * the setter, and showDialog adds the dialog under a fixed tag.
 */
package com.belnozo.tap2deploy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

public class StringPickerDialog extends DialogFragment {
    public static final String DIALOG_NAME = "StringPicker";

    private CharSequence[] mLabels;
    private DialogInterface.OnClickListener mOnClick;

    /**
     * Used when the framework re-creates the picker. Its labels and listener stayed with the list
     * that opened it, so this one shows no dialog; the list's pick button opens a new picker.
     */
    public StringPickerDialog() {
    }

    public StringPickerDialog(CharSequence[] labels, DialogInterface.OnClickListener onClick) {
        mLabels = labels;
        mOnClick = onClick;
    }

    public StringPickerDialog(CharSequence[] labels) {
        mLabels = labels;
    }

    public DialogInterface.OnClickListener getOnClickListener() {
        return mOnClick;
    }

    public void setOnClickListener(DialogInterface.OnClickListener onClick) {
        mOnClick = onClick;
    }

    public void showDialog(FragmentManager fm) {
        show(fm, DIALOG_NAME);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mLabels == null)
            setShowsDialog(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose from label.");
        // The listener receives the position in mLabels as which. With the one-argument
        // constructor it stays null unless setOnClickListener is called first.
        builder.setItems(mLabels, mOnClick);
        // Cancel has no listener, so it only dismisses the dialog.
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
