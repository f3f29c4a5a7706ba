/*
 * A non-cancellable waiting dialog shared by all operations that wait for a token. Its cancel
 * button hands control to the owner, and a showing flag keeps repeated show calls from stacking
 * copies.
 */
package com.e1c.edms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.e1c.edmsrutoken.Ralvitor;

/**
 * Shown while operations wait for a token. Its cancel button answers them through the owner's
 * cancelPendingOperations().
 */
public class WaitForTokenDialog extends DialogFragment {

    private Ralvitor owner;
    /**
     * True from the first show until dismissal; it stops a second fragment from being added while
     * one is up.
     */
    private boolean showing;

    public static WaitForTokenDialog newInstance(Activity activity, Ralvitor owner, String title, String message) {
        WaitForTokenDialog dialog = new WaitForTokenDialog();
        // Title and message go into the arguments Bundle, which onCreateDialog reads back when it
        // builds the dialog.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        dialog.setArguments(args);
        dialog.owner = owner;
        // The back key and touches outside do not close it, so the cancel button is the user's
        // only way to dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> owner.cancelPendingOperations())
                .create();
    }

    /** One dialog stands for all the waiting operations: a second show while it is up does nothing. */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (!showing) {
            showing = true;
            super.show(manager, tag);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clearing the flag lets the next show() put the dialog up again.
        showing = false;
        super.onDismiss(dialog);
    }
}
