package com.solrolix.kolibri;

/**
 * Stands for the login screen's message handler (ActivityLogin.h): the activation dialog that the
 * handler shows on message 10 reaches the activity through this$0 in its cancel listener.
 */
public final class ActivityLoginHandlerRef {
    public final ActivityLogin this$0;

    public ActivityLoginHandlerRef(ActivityLogin activityLogin) {
        this.this$0 = activityLogin;
    }
}
