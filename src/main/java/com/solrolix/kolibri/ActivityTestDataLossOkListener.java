package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestDataLossOkListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public ActivityTestDataLossOkListener(ActivityTestHandler owner) {
        this.owner = owner;
    }

    /**
     * Only calls the activity's leaveScreen, without opening any settings panel.
     */
    public void onClick(DialogInterface dialog, int which) {
        ActivityTest.leaveScreen(this.owner.activity);
    }
}
