package com.taltevex.ultratext.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.taltevex.ultratext.R;

/**
 * Tells the user that an animation needs more than one word; OK closes it.
 */
public class NotDoneDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Built in onCreateDialog so the DialogFragment can rebuild it after recreation; the null
        // listener means OK only dismisses.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.dialog_not_done_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
