/*
 * Validates the glucose and blood pressure typed into the manual entry dialog when its positive
 * button is pressed. Empty fields become "0" and the text is parsed; glucose in mg units is
 * converted and rounded to two decimals, and each value must then be 0 or inside its range.
 * Accepted values go to the test's bluetoothModule, flagCustomGlk is set and the dialog is
 * dismissed. Otherwise a toast shows and the dialog stays open, because this listener replaces the
 * button's default closing.
 */
package com.solrolix.kolibri;

import android.view.View;
import android.widget.Toast;

public final class ActivityTestEntryConfirmListener implements View.OnClickListener {
    public final ActivityTestEntryShowListener owner;

    public void onClick(View view) {
        this.owner.owner.activity.gluk = this.owner.owner.activity.glk.getText().toString();
        this.owner.owner.activity.sBp = this.owner.owner.activity.sBP.getText().toString();
        this.owner.owner.activity.dBp = this.owner.owner.activity.dBP.getText().toString();
        // The "0" written back into the activity fields means "not entered" to the range check
        // below.
        if (this.owner.owner.activity.gluk.equals("")) {
            this.owner.owner.activity.gluk = "0";
        }
        if (this.owner.owner.activity.sBp.equals("")) {
            this.owner.owner.activity.sBp = "0";
        }
        if (this.owner.owner.activity.dBp.equals("")) {
            this.owner.owner.activity.dBp = "0";
        }
        // Non-numeric text is rejected with the same message as out-of-range input.
        double glucose;
        int sbp;
        int dbp;
        try {
            glucose = (double) Float.parseFloat(this.owner.owner.activity.gluk);
            sbp = Integer.parseInt(this.owner.owner.activity.sBp);
            dbp = Integer.parseInt(this.owner.owner.activity.dBp);
        } catch (NumberFormatException e) {
            Toast.makeText(this.owner.owner.activity.context, R.string.incorrect_input, Toast.LENGTH_SHORT).show();
            return;
        }
        // units is the test_units preference; for example, 100 in mg units becomes round(5.55 ×
        // 100) / 100 = 5.55.
        if (this.owner.units.contains("mg")) {
            glucose = ((double) Math.round((0.0555 * glucose) * 100.0d)) / 100.0d;
        }
        // Each value is either left empty (0) or must lie within its accepted range
        if (((glucose == 0.0d ? 1 : ((2.0d > glucose ? 1 : 0) | (glucose > 40.0d ? 1 : 0)) ^ 1) & (sbp == 0 ? 1 : ((50 > sbp ? 1 : 0) | (sbp > 250 ? 1 : 0)) ^ 1) & (dbp == 0 ? 1 : ((30 > dbp ? 1 : 0) | (dbp > 150 ? 1 : 0)) ^ 1)) != 0) {
            // Ranges after conversion, bounds inclusive: glucose 2 to 40, systolic 50 to 250,
            // diastolic 30 to 150. For example, 20 in mg units becomes 1.11 and is rejected.
            this.owner.owner.activity.test.bluetoothModule.customGlucose = glucose;
            this.owner.owner.activity.test.bluetoothModule.customsBP = sbp;
            this.owner.owner.activity.test.bluetoothModule.customdBP = dbp;
            this.owner.owner.activity.test.bluetoothModule.flagCustomGlk = true;
            // dialogInterface was saved by ActivityTestEntryShowListener when the dialog was
            // shown.
            this.owner.owner.activity.dialogInterface.dismiss();
            return;
        }
        Toast.makeText(this.owner.owner.activity.context, R.string.incorrect_input, Toast.LENGTH_SHORT).show();
    }

    public ActivityTestEntryConfirmListener(ActivityTestEntryShowListener owner) {
        this.owner = owner;
    }
}
