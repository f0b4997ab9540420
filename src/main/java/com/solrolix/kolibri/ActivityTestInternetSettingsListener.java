/*
 * Dialog button handler that opens the system internet connectivity panel through the owning test
 * activity. It starts the panel for a result under request code 98.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.content.Intent;

public final class ActivityTestInternetSettingsListener implements DialogInterface.OnClickListener {
    public final ActivityTestHandler owner;

    public void onClick(DialogInterface dialog, int which) {
        this.owner.activity.startActivityForResult(new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY"), 98);
    }

    public ActivityTestInternetSettingsListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
