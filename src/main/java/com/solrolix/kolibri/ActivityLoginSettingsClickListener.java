/*
 * On click, leaves the login screen and opens the settings screen.
 */
package com.solrolix.kolibri;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class ActivityLoginSettingsClickListener implements View.OnClickListener {
    public final ActivityLogin activity;

    public ActivityLoginSettingsClickListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        ActivityLogin activityLogin = this.activity;
        int i = ActivityLogin.classInit;
        Objects.requireNonNull(activityLogin);
        Intent intent = new Intent(activityLogin, ActivitySettings.class);
        // ActivitySettings receives the extra "stflg" set to 1; finish then closes the login
        // screen, so it is not kept beneath settings.
        intent.putExtra("stflg", 1);
        activityLogin.startActivity(intent);
        activityLogin.finish();
    }
}
