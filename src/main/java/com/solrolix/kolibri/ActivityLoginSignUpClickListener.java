/*
 * On click, moves from the login screen to the sign-up screen.
 */
package com.solrolix.kolibri;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class ActivityLoginSignUpClickListener implements View.OnClickListener {
    public final ActivityLogin activity;

    public ActivityLoginSignUpClickListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ActivityLogin activityLogin = this.activity;
        int i = ActivityLogin.classInit;
        Objects.requireNonNull(activityLogin);
        // requireNonNull throws before any navigation if no activity was given; finish closes
        // login so it is not kept beneath sign-up.
        activityLogin.startActivity(new Intent(activityLogin, ActivitySignUp.class));
        activityLogin.finish();
    }
}
