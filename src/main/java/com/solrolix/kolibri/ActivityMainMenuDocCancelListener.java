/*
 * Negative-button handler for the subscription-expired dialog in ActivityMainMenuDoc, which only
 * cancels the dialog and leaves the activity open.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityMainMenuDocCancelListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
