/*
 * Dialog button handler that only dismisses the dialog, leaving card data and any pending date
 * untouched.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityMedicalCardDismissListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
