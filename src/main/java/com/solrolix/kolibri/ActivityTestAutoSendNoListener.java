/*
 * Handles "no" in the unfinished-tests dialog: clears auto-send for the current test only, stores
 * nothing, and closes the dialog; activity.test must be non-null when clicked.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestAutoSendNoListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.test.flagAutoSend = Boolean.valueOf(false);
        dialog.cancel();
    }

    public ActivityTestAutoSendNoListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
