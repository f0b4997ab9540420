package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivitySendTests$16 implements DialogInterface.OnClickListener {

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
