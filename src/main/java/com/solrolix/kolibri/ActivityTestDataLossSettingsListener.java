package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.Intent;

public final class ActivityTestDataLossSettingsListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    /**
     * Calls the activity's leaveScreen, then opens the system internet connectivity panel; its
     * result returns with request code 98.
     */
    public void onClick(DialogInterface dialog, int which) {
        ActivityTest.leaveScreen(this.owner.activity);
        this.owner.activity.startActivityForResult(new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY"), 98);
    }

    public ActivityTestDataLossSettingsListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
