package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestDataLossOkListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    public ActivityTestDataLossOkListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }

    /**
     * Only calls the activity's _access$300, without opening any settings panel.
     */
    public void onClick(DialogInterface dialog, int which) {
        ActivityTest._access$300(this.this$1.this$0);
    }
}
