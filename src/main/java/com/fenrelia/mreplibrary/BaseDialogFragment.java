/*
 * Posts Popup.Opened on the Bus when the dialog fragment is created and a single Popup.Closed when
 * it is cancelled or dismissed, whichever comes first.
 */
package com.fenrelia.mreplibrary;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class BaseDialogFragment extends DialogFragment {
    /**
     * Stops a second Closed post when both onCancel and onDismiss run for the same dialog;
     * onCreate resets it to false.
     */
    private boolean closedPosted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        closedPosted = false;
        Bus.post(new Popup.Opened());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!closedPosted) {
            closedPosted = true;
            Bus.post(new Popup.Closed());
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (!closedPosted) {
            closedPosted = true;
            Bus.post(new Popup.Closed());
        }
        super.onCancel(dialog);
    }
}
