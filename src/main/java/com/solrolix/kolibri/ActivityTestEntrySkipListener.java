/*
 * Handles "not this time" in the manual entry dialog. It zeroes the test's custom glucose and
 * pressures, sets flagCustomGlk on its bluetoothModule so the test proceeds without typed values,
 * and cancels the dialog.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestEntrySkipListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {

        this.owner.activity.test.customGlucose = 0.0f;
        this.owner.activity.test.customdBP = 0;
        this.owner.activity.test.customsBP = 0;
        this.owner.activity.test.bluetoothModule.flagCustomGlk = true;
        dialog.cancel();
    }

    public ActivityTestEntrySkipListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
