package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class ActivityTestAutoSendNeverListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    /**
     * Turns off automatic sending for this test and stores it, so the choice persists for later
     * tests.
     */
    public void onClick(DialogInterface dialog, int which) {
        this.this$1.this$0.test.flagAutoSend = Boolean.valueOf(false);
        SharedPreferences.Editor e = this.this$1.this$0.sharedPreferencesCommon.edit();
        e.putBoolean("autoSend", false);
        e.commit();
        dialog.cancel();
    }

    public ActivityTestAutoSendNeverListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
