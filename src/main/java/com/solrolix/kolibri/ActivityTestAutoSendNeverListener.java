/*
 * When the user picks "never" in the unfinished-tests dialog, turns auto-send off for the current
 * test, stores autoSend=false in the common preferences, then closes the dialog.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class ActivityTestAutoSendNeverListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.test.flagAutoSend = Boolean.valueOf(false);
        SharedPreferences.Editor e = this.owner.activity.sharedPreferencesCommon.edit();
        e.putBoolean("autoSend", false);
        // commit writes synchronously, so the value is stored before the dialog closes.
        e.commit();
        dialog.cancel();
    }

    public ActivityTestAutoSendNeverListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
