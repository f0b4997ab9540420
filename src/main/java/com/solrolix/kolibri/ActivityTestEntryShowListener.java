package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ActivityTestEntryShowListener implements DialogInterface.OnShowListener {
    public final ActivityTestHandler this$1;
    public final String val$units;

    /**
     * Replaces the positive button's listener after the dialog is shown so invalid input does not
     * close the dialog automatically.
     */
    public void onShow(final DialogInterface dialogInterface) {
        // Saved so the validation listener can dismiss the dialog once input passes.
        this.this$1.this$0.dialogInterface = dialogInterface;
        ((AlertDialog) dialogInterface).getButton(-1).setOnClickListener(new ActivityTestEntryConfirmListener(this));
    }

    public ActivityTestEntryShowListener(ActivityTestHandler this$1, String units) {
        this.this$1 = this$1;
        this.val$units = units;
    }
}
