package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class ActivityTestFailedShareListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    /**
     * Shares the ECG PDF if the file exists, then finishes the test on a background thread.
     */
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.intent.action.SEND");
        if (this.owner.activity.test.ecg.exists()) {
            intent.setType("application/pdf");
            intent.putExtra("android.intent.extra.STREAM", Uri.parse("content://" + this.owner.activity.test.ecg.getPath()));
            intent.putExtra("android.intent.extra.SUBJECT", "Sharing File...");
            intent.putExtra("android.intent.extra.TEXT", "Sharing File...");
            this.owner.activity.startActivityForResult(Intent.createChooser(intent, "Share File"), 103);
        }
        // Started even when no file is shared, so the test still stops.
        new Thread(new ActivityTestFailedShareStopRunnable(this)).start();
    }

    public ActivityTestFailedShareListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
