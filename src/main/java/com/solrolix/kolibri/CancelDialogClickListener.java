/*
 * Dialog button listener that only cancels the dialog it belongs to.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
