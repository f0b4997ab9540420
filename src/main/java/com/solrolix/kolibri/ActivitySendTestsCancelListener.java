package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivitySendTestsCancelListener implements DialogInterface.OnClickListener {

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
