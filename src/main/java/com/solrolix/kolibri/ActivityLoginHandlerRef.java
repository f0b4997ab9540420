package com.solrolix.kolibri;

/**
 * Stands for the login screen's message handler (ActivityLogin.h): the activation dialog that the
 * handler shows on message 10 reaches the activity through activity in its cancel listener.
 */
public final class ActivityLoginHandlerRef {
    public final ActivityLogin activity;

    public ActivityLoginHandlerRef(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }
}
