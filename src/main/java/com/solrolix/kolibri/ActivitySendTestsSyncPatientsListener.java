package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Set;

public final class ActivitySendTestsSyncPatientsListener implements DialogInterface.OnClickListener {
    public final ActivitySendTests activity;
    public final Set offlineSet;

    public ActivitySendTestsSyncPatientsListener(ActivitySendTests activitySendTests, Set set) {
        this.activity = activitySendTests;
        this.offlineSet = set;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        if (this.activity.availablePatients < this.offlineSet.size()) {
            Toast.makeText(this.activity.context, this.activity.getResources().getString(R.string.balance_low_message), Toast.LENGTH_LONG).show();
            return;
        }
        // createPatientTask runs on the pool, and 579 tells the UI it has started.
        this.activity.threadPoolExecutor.submit(this.activity.createPatientTask);
        this.activity.apphandler.sendEmptyMessage(579);
    }
}
