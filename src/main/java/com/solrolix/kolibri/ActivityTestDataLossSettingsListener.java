package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.Intent;

public final class ActivityTestDataLossSettingsListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    /**
     * Calls the activity's _access$300, then opens the system internet connectivity panel; its
     * result returns with request code 98.
     */
    public void onClick(DialogInterface dialog, int which) {
        ActivityTest._access$300(this.this$1.this$0);
        this.this$1.this$0.startActivityForResult(new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY"), 98);
    }

    public ActivityTestDataLossSettingsListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
