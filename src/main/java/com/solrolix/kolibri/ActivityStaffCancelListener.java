package com.solrolix.kolibri;

import android.content.DialogInterface;

/**
 * Dialog button listener that only cancels the dialog it belongs to.
 */
public final class ActivityStaffCancelListener
implements DialogInterface.OnClickListener {
    public ActivityStaffCancelListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
