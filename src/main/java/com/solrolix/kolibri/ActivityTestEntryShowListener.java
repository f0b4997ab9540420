/*
 * Once the manual entry dialog is shown, saves it on the activity and swaps the positive button's
 * listener for ActivityTestEntryConfirmListener so that rejected input keeps the dialog open; this
 * is done in onShow because AlertDialog buttons exist only after showing.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ActivityTestEntryShowListener implements DialogInterface.OnShowListener {
    public final ActivityTestHandler owner;
    public final String units;

    public void onShow(final DialogInterface dialogInterface) {
        this.owner.activity.dialogInterface = dialogInterface;
        ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new ActivityTestEntryConfirmListener(this));
    }

    public ActivityTestEntryShowListener(ActivityTestHandler owner, String units) {
        this.owner = owner;
        this.units = units;
    }
}
