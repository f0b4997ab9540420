package com.solrolix.kolibri;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

/**
 * Logout click handler for ActivityStaff: it blanks the session token, user id, password and
 * login, then opens the login screen and finishes.
 */
public final /* synthetic */ class ActivityStaffLogoutClickListener implements View.OnClickListener {
    public final /* synthetic */ ActivityStaff activity;

    public /* synthetic */ ActivityStaffLogoutClickListener(ActivityStaff activityStaff) {
        this.activity = activityStaff;
    }

    public final void onClick(View view) {
        ActivityStaff activityStaff = this.activity;
        int i = ActivityStaff.classInit;
        // Mode 0 is MODE_PRIVATE; commit writes synchronously, so the cleared session is stored
        // before the login screen starts.
        SharedPreferences.Editor edit = activityStaff.getSharedPreferences("l", 0).edit();
        edit.putString("token", "");
        edit.putString("user_id", "");
        edit.putString("pwd", "");
        edit.putString("lgn", "");
        edit.commit();
        activityStaff.startActivity(new Intent(activityStaff, ActivityLogin.class));
        activityStaff.finish();
    }
}
