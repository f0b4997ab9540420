/*
 * Dialog button handler that keeps an activity and a handler given at construction. A click calls
 * that activity's stopTest with this handler, which need not be the activity's own.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.os.Handler;

public final class ActivityTestStopConfirmListener implements DialogInterface.OnClickListener {
    public final ActivityTest activity;
    public final Handler handler;

    public ActivityTestStopConfirmListener(ActivityTest activityTest, Handler handler) {
        this.activity = activityTest;
        this.handler = handler;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.stopTest(this.handler);
    }
}
