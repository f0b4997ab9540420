/*
 * Share button of the failed-test dialog. If the test's ECG file exists, offers it as a PDF
 * through a chooser whose result returns with request code 103. It then always starts
 * ActivityTestFailedShareStopRunnable on a new thread to stop the test and leave the screen.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.content.FileProvider;

public final class ActivityTestFailedShareListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.intent.action.SEND");
        if (this.owner.activity.test.ecg.exists()) {
            intent.setType("application/pdf");
            // The app's FileProvider serves the file, and the read grant lets the chosen app open it.
            intent.putExtra("android.intent.extra.STREAM", FileProvider.getUriForFile(this.owner.activity, "com.solrolix.kolibri.provider", this.owner.activity.test.ecg));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("android.intent.extra.SUBJECT", "Sharing File...");
            intent.putExtra("android.intent.extra.TEXT", "Sharing File...");
            this.owner.activity.startActivityForResult(Intent.createChooser(intent, "Share File"), 103);
        }
        // The stop thread runs while the chooser is open and waits for flagResult before
        // navigating.
        new Thread(new ActivityTestFailedShareStopRunnable(this)).start();
    }

    public ActivityTestFailedShareListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
