/*
 * Freezes the owning Activity's orientation from show until dismiss: show saves the requested
 * orientation and locks it, and dismiss puts the saved value back.
 */
package com.alletec.frotasoft;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;

/**
 * A ProgressDialog that keeps the screen orientation of its Activity while it shows, so a turn of
 * the device does not recreate the screen under a running task.
 */
public class OrientationLockProgressDialog extends ProgressDialog {

    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public OrientationLockProgressDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        // The owner is taken from the context when none was set; a context that is not an Activity
        // leaves the orientation untouched.
        if (getOwnerActivity() == null && getContext() instanceof Activity) {
            setOwnerActivity((Activity) getContext());
        }
        if (getOwnerActivity() != null) {
            savedOrientation = getOwnerActivity().getRequestedOrientation();
            getOwnerActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (getOwnerActivity() != null) {
            // Restored after the dialog closes, from the value saved by the last show.
            getOwnerActivity().setRequestedOrientation(savedOrientation);
        }
    }
}
