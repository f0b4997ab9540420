/*
 * When the dialog this listener is attached to is cancelled, clears the login activity's started
 * flag and closes the activity, reaching it through the handler reference passed in.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityLoginActivationCancelListener implements DialogInterface.OnCancelListener {
    public final ActivityLoginHandlerRef owner;

    public ActivityLoginActivationCancelListener(ActivityLoginHandlerRef outer) {
        this.owner = outer;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        ActivityLogin activityLogin = this.owner.activity;
        activityLogin.started = false;
        activityLogin.finish();
    }
}
