/*
 * Shows a dialog that writes a given text and MIME type to the NFC tag the user taps. The text and
 * type travel in the fragment arguments, while the tag comes from NFC.getNfcMessage each time the
 * dialog resumes. When NFC.getWriteConfirm is on, a found tag fills the dialog with a warning that
 * depends on whether the tag already holds a body, and the write waits for the Write button.
 * Otherwise onResume writes at once. write closes the dialog on success and resets it to the tap
 * prompt on failure.
 */
package com.belnozo.tap2deploy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.belnozo.tap2deploy.nfc.NFC;
import com.belnozo.tap2deploy.nfc.NfcMessage;
import com.belnozo.tap2deploy.util.Log;

/**
 * Dialog for writing an NDEF tag
 */
public class NfcTagWriter extends DialogFragment {

    public static final String EXTRA_MSG = "msg";
    public static final String EXTRA_MIME = "mime";

    /**
     * Used when the framework re-creates the dialog; the text and type come back with the
     * arguments.
     */
    public NfcTagWriter() {
    }

    public NfcTagWriter(String msg, String mime) {
        Bundle b = new Bundle();
        b.putString(EXTRA_MSG, msg);
        b.putString(EXTRA_MIME, mime);

        setArguments(b);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.tag_writer_tap);
        builder.setMessage("");
        // The Write button exists only in confirm mode; it gets a null listener here because its
        // real handler is installed in onShow.
        if ( NFC.getWriteConfirm() ) {
            builder.setPositiveButton(R.string.write, null);
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Buttons exist only once the dialog is shown. Replacing the button's click
                // listener stops the automatic dismiss, so write() alone decides whether the
                // dialog closes.
                Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                if ( btnOk != null ) {

                    btnOk.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            NfcMessage msg = NFC.getNfcMessage();
                            String body = NfcTagWriter.this.getArguments().getString(EXTRA_MSG);
                            // Falls back to text/plain when the mime argument is absent or null.
                            String mime = NfcTagWriter.this.getArguments().getString(EXTRA_MIME, "text/plain");
                            NfcTagWriter.this.write(msg.getTag(), body, mime);
                        }
                    });
                }
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        NfcMessage msg = NFC.getNfcMessage();

        // A message whose tag has left the field is treated as if no tag were found.
        if ( !NFC.isTagInNearField() ) {
            msg = null;
        }
        if ( msg == null || msg.getTag() == null ) {
            // In confirm mode, Write stays disabled until a resume finds a tag.
            if ( NFC.getWriteConfirm() ) {
                ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
            return;
        }

        String msgWrite = getArguments().getString(EXTRA_MSG);
        String mime = getArguments().getString(EXTRA_MIME, "text/plain");

        // With an empty or null text the dialog stays open and nothing is written.
        if ( msgWrite == null || msgWrite.length() == 0 )
            return;

        if ( NFC.getWriteConfirm() ) {

            AlertDialog dialog = (AlertDialog) getDialog();
            // Example: a tag whose body is non-empty gets the found-written title and
            // confirm-written message, while a null or empty body gets the empty pair.
            dialog.setTitle((msg.getBody() != null && msg.getBody().length() != 0) ? R.string.tag_writer_found_written : R.string.tag_writer_found_empty);
            dialog.setMessage(getResources().getString((msg.getBody() != null && msg.getBody().length() != 0) ? R.string.tag_writer_confirm_written : R.string.tag_writer_confirm_empty));

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

        } else {
            write(msg.getTag(), msgWrite, mime);
        }
    }

    private boolean write(Tag tag, String message, String mime) {
        boolean success = false;

        // A tag that has left the field is counted as a failed write without attempting it.
        if ( NFC.isTagInNearField() ) {
            success = NFC.writeNdefTag(tag, message, mime);
        }

        AlertDialog dialog = (AlertDialog)getDialog();

        if ( success ) {
            dialog.dismiss();

            Log.i(R.string.tag_writer_success);

        } else {
            // On failure the dialog returns to the tap prompt and waits for the next resume to
            // find a tag.
            dialog.setTitle(R.string.tag_writer_tap);
            dialog.setMessage("");
            // The positive button only exists when write confirmation is on
            Button btnOk = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if ( btnOk != null ) {
                btnOk.setEnabled(false);
            }

            Log.i(R.string.tag_writer_fail);
        }
        return success;
    }

    /**
     * True simply while the fragment is added, whether or not a write is in progress.
     */
    public boolean isWriting() {
        return isAdded();
    }

}
