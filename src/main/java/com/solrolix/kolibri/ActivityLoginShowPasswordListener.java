/*
 * Switches the password field between visible and masked text, following the checked state of a
 * compound button.
 */
package com.solrolix.kolibri;

import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.CompoundButton;

public final class ActivityLoginShowPasswordListener implements CompoundButton.OnCheckedChangeListener {
    public final ActivityLogin activity;

    public ActivityLoginShowPasswordListener(ActivityLogin activityLogin) {
        this.activity = activityLogin;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        ActivityLogin activityLogin = this.activity;
        if (isChecked) {
            // HideReturnsTransformationMethod shows the typed characters and hides only line
            // breaks, so checked means the password is visible.
            activityLogin.mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        } else {
            // Unchecked puts the dot mask back over every character.
            activityLogin.mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }
}
