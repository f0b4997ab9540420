package com.solrolix.kolibri;

import android.view.View;

/**
 * Click listener that sends the given ActivityStaff back through onBackPressed, which saves the
 * patient map and opens the staff list.
 */
public final /* synthetic */ class ActivityStaffBackClickListener implements View.OnClickListener {
    public final /* synthetic */ ActivityStaff activity;

    public /* synthetic */ ActivityStaffBackClickListener(ActivityStaff activityStaff) {
        this.activity = activityStaff;
    }

    public final void onClick(View view) {
        ActivityStaff activityStaff = this.activity;
        int i = ActivityStaff.classInit;
        activityStaff.onBackPressed();
    }
}
