/*
 * Dialog button handler that calls the activity's stopTest with the activity's own handler. It
 * does not dismiss the dialog itself.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestOfflineStopListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.stopTest(this.owner.activity.handler);
    }

    public ActivityTestOfflineStopListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
