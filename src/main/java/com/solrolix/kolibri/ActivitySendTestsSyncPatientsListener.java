package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.widget.Toast;

import java.util.Set;

public final class ActivitySendTestsSyncPatientsListener implements DialogInterface.OnClickListener {
    public final ActivitySendTests this$0;
    public final Set val$offlineSet;

    public ActivitySendTestsSyncPatientsListener(ActivitySendTests activitySendTests, Set set) {
        this.this$0 = activitySendTests;
        this.val$offlineSet = set;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        if (this.this$0.availablePatients < this.val$offlineSet.size()) {
            Toast.makeText(this.this$0.context, this.this$0.getResources().getString(R.string.balance_low_message), 1).show();
            return;
        }
        // createPatientTask runs on the pool, and 579 tells the UI it has started.
        this.this$0.threadPoolExecutor.submit(this.this$0.createPatientTask);
        this.this$0.apphandler.sendEmptyMessage(579);
    }
}
