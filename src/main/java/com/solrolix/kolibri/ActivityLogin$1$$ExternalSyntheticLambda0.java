package com.solrolix.kolibri;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears the started flag and then closes the login screen.
 */
public final class ActivityLogin$1$$ExternalSyntheticLambda0 implements DialogInterface.OnCancelListener {
    public final ActivityLogin$1 f$0;

    public ActivityLogin$1$$ExternalSyntheticLambda0(ActivityLogin$1 outer) {
        this.f$0 = outer;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        ActivityLogin activityLogin = this.f$0.this$0;
        activityLogin.started = false;
        activityLogin.finish();
    }
}
