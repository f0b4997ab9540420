package com.solrolix.kolibri;

import android.content.DialogInterface;

/**
 * Dialog button listener that only cancels the dialog it belongs to.
 */
public final class ActivityStaff$1
implements DialogInterface.OnClickListener {
    public ActivityStaff$1() {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
