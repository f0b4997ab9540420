package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestEntrySkipListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler this$1;

    /**
     * Skip entering manual values: zeros are stored and flagCustomGlk is set, so the module
     * carries on without the user's figures.
     */
    public void onClick(DialogInterface dialog, int which) {

        this.this$1.this$0.test.customGlucose = 0.0f;
        this.this$1.this$0.test.customdBP = 0;
        this.this$1.this$0.test.customsBP = 0;
        this.this$1.this$0.test.bluetoothModule.flagCustomGlk = true;
        dialog.cancel();
    }

    public ActivityTestEntrySkipListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
