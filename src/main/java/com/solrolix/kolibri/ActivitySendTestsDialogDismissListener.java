package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivitySendTestsDialogDismissListener implements DialogInterface.OnDismissListener {

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        dialog.dismiss();
    }
}
