package com.solrolix.kolibri;

import android.content.DialogInterface;

/**
 * Cancelling the dialog clears the started flag and then closes the login screen.
 */
public final class ActivityLoginActivationCancelListener implements DialogInterface.OnCancelListener {
    public final ActivityLoginHandlerRef f$0;

    public ActivityLoginActivationCancelListener(ActivityLoginHandlerRef outer) {
        this.f$0 = outer;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        ActivityLogin activityLogin = this.f$0.this$0;
        activityLogin.started = false;
        activityLogin.finish();
    }
}
