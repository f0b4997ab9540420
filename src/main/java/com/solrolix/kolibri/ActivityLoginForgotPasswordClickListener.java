/*
 * Opens the password recovery screen when the view is clicked and finishes the login activity, so
 * going back does not return to the login form.
 */
package com.solrolix.kolibri;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class ActivityLoginForgotPasswordClickListener implements View.OnClickListener {
    public final ActivityLogin activity;

    public ActivityLoginForgotPasswordClickListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ActivityLogin activityLogin = this.activity;
        int i = ActivityLogin.classInit;
        // Fails with NullPointerException before starting anything if no activity was given.
        Objects.requireNonNull(activityLogin);
        activityLogin.startActivity(new Intent(activityLogin, ActivityForgotPassword.class));
        activityLogin.finish();
    }
}
