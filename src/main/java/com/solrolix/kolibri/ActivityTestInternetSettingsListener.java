package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.Intent;

public final class ActivityTestInternetSettingsListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    /**
     * Opens the internet connectivity panel; the result returns to the activity under request code
     * 98.
     */
    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.startActivityForResult(new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY"), 98);
    }

    public ActivityTestInternetSettingsListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
