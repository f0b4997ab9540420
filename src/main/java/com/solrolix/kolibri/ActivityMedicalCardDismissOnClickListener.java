/*
 * Dialog button handler that only dismisses its dialog, with no change to the medical card's data.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityMedicalCardDismissOnClickListener implements DialogInterface.OnClickListener {
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
