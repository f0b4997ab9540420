/*
 * Handles "yes" in the unfinished-tests dialog: sets flagAutoSend to true for the current test
 * only, persists nothing, and closes the dialog.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestAutoSendYesListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.test.flagAutoSend = Boolean.valueOf(true);
        dialog.cancel();
    }

    public ActivityTestAutoSendYesListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
