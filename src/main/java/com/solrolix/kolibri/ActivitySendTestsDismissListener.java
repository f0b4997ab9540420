package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivitySendTestsDismissListener implements DialogInterface.OnDismissListener {

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialog) {
        dialog.dismiss();
    }
}
