/*
 * No-op positive-button listener; the real click handling is installed once the dialog shows.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;

public final class ActivityTestEntryContinueListener implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
    }
}
