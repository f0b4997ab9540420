/*
 * Button listener that only cancels its dialog, so any cancel listener set on that dialog still
 * runs.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestCancelListener implements DialogInterface.OnClickListener {
    public ActivityTestCancelListener() {
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
