/*
 * Dialog button handler that only dismisses the dialog it was clicked in.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestInternetNotNowListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
