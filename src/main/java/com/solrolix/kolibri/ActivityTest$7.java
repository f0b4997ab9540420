package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTest$7 implements DialogInterface.OnClickListener {
    public ActivityTest$7() {
    }

    /**
     * Only cancels the dialog; nothing else is done.
     */
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
