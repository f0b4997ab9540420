/*
 * Message handler that serves two screens, chosen by classId: 0 drives an ActivityStaff with
 * messages 1, 2 and 5, matching its inline handler, and any other value drives an ActivityPatient
 * with messages 1 to 8 and 34. target must be an instance of the class that classId selects, or
 * the cast throws ClassCastException, and a null target makes requireNonNull throw. Unknown
 * message codes are ignored, and true is always returned so that the message counts as handled.
 */
package com.solrolix.kolibri;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;
import java.util.Objects;

public final /* synthetic */ class StaffPatientHandlerCallback implements Handler.Callback {
    /**
     * 0 selects the ActivityStaff branch; every other value selects ActivityPatient.
     */
    public final /* synthetic */ int classId;
    public final /* synthetic */ AppCompatActivity target;

    public /* synthetic */ StaffPatientHandlerCallback(AppCompatActivity appCompatActivity, int i) {
        this.classId = i;
        this.target = appCompatActivity;
    }

    public final boolean handleMessage(Message message) {
        int id = this.classId;
        if (id != 0) {
            ActivityPatient activityPatient = (ActivityPatient) this.target;
            int init = ActivityPatient.classInit;
            Objects.requireNonNull(activityPatient);
            switch (message.what) {
                case 1:
                    // Keeps the builder in wait and the dialog in dialog, so that later cases can
                    // cancel it.
                    activityPatient.wait = new AlertDialog.Builder(activityPatient);
                    View view = activityPatient.getLayoutInflater().inflate(R.layout.dialog_wait, (ViewGroup) null);
                    activityPatient.wait.setView(view);
                    activityPatient.dialog = activityPatient.wait.create();
                    activityPatient.dialog.show();
                    break;
                case 2:
                    activityPatient.dialog.cancel();
                    activityPatient.onBackPressed();
                    break;
                case 3:
                    activityPatient.dialog.cancel();
                    activityPatient.intent = new Intent(activityPatient, ActivityTestArchive.class);
                    activityPatient.intent.putExtra("pat_id", activityPatient.pat_id);
                    activityPatient.intent.putExtra("pat_gender", activityPatient.pat_gender);
                    activityPatient.intent.putExtra("pat_name", activityPatient.pat_name);
                    // Clears "remoteflag" with a synchronous commit before the archive screen
                    // starts; mode 0 is MODE_PRIVATE.
                    activityPatient.getSharedPreferences("l", 0).edit().putBoolean("remoteflag", false).commit();
                    activityPatient.startActivity(activityPatient.intent);
                    activityPatient.finish();
                    break;
                case 4:
                    // An empty "Parameters" map gives the no-results toast and stays on this
                    // screen. Otherwise the cant_load_results toast is shown and ActivityResult is
                    // still opened with the patient extras.
                    if (((LinkedHashMap) activityPatient.test.get("Parameters")).size() == 0) {
                        activityPatient.dialog.cancel();
                        // Length 1 is Toast.LENGTH_LONG; the 0 used in case 34 is LENGTH_SHORT.
                        Toast.makeText(activityPatient, R.string.no_results_toast, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(activityPatient, R.string.cant_load_results_toast, Toast.LENGTH_LONG).show();
                        activityPatient.intent = new Intent(activityPatient, ActivityResult.class);
                        activityPatient.intent.putExtra("pat_id", activityPatient.pat_id);
                        activityPatient.intent.putExtra("pat_gender", activityPatient.pat_gender);
                        activityPatient.intent.putExtra("pat_name", activityPatient.pat_name);
                        activityPatient.getSharedPreferences("l", 0).edit().putBoolean("remoteflag", false).commit();
                        activityPatient.dialog.cancel();
                        activityPatient.startActivity(activityPatient.intent);
                        activityPatient.finish();
                    }
                    break;
                case 5:
                    activityPatient.dialog.cancel();
                    Toast.makeText(activityPatient, R.string.RECORDS, Toast.LENGTH_LONG).show();
                    break;
                case 6:
                    activityPatient.dialog.cancel();
                    break;
                case 7:
                    // A missing "block" flag counts as not blocked, so the test screen opens; a
                    // blocked account only gets a toast.
                    if (!activityPatient.offline.getBoolean("block", false)) {
                        activityPatient.intent = new Intent(activityPatient, ActivityTest.class);
                        activityPatient.intent.putExtra("pat_id", activityPatient.pat_id);
                        activityPatient.intent.putExtra("pat_gender", activityPatient.pat_gender);
                        activityPatient.intent.putExtra("pat_name", activityPatient.pat_name);
                        activityPatient.startActivity(activityPatient.intent);
                        activityPatient.finish();
                        break;
                    } else {
                        Toast.makeText(activityPatient, R.string.blocked_account_toast, Toast.LENGTH_LONG).show();
                        break;
                    }
                case 8:
                    Toast.makeText(activityPatient, R.string.balance_low_nofree_tests_toast, Toast.LENGTH_LONG).show();
                    // Unlike the other cases, this one checks dialog for null, so it can run
                    // before any wait dialog exists.
                    Dialog dialog = activityPatient.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                        break;
                    }
                    break;
                case 34:
                    activityPatient.dialog.cancel();
                    Toast.makeText(activityPatient, R.string.error_toast, Toast.LENGTH_SHORT).show();
                    break;
            }
        } else {
            ActivityStaff activityStaff = (ActivityStaff) this.target;
            int init = ActivityStaff.classInit;
            Objects.requireNonNull(activityStaff);
            int what = message.what;
            // These nested checks are equivalent to a switch on 1, 2 and 5; any other code does
            // nothing.
            if (what != 1) {
                if (what != 2) {
                    if (what == 5) {
                        Dialog dialog = activityStaff.dialog;
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        Toast.makeText(activityStaff, R.string.error_toast, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Cancels without a null check, so message 1 must have set dialog first.
                    activityStaff.dialog.cancel();
                    activityStaff.onBackPressed();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activityStaff);
                builder.setView(activityStaff.getLayoutInflater().inflate(R.layout.dialog_wait, (ViewGroup) null));
                activityStaff.dialog = builder.create();
                activityStaff.dialog.show();
            }
        }
        return true;
    }
}
