package com.solrolix.kolibri;

import android.view.View;
import android.widget.Toast;

public final class ActivityTestEntryConfirmListener implements View.OnClickListener {
    public final ActivityTestEntryShowListener this$2;

    /**
     * Reads glucose and both blood pressures, treats empty fields as 0, converts mg units, then
     * range-checks before handing the values to the module.
     */
    public void onClick(View view) {
        this.this$2.this$1.this$0.gluk = this.this$2.this$1.this$0.glk.getText().toString();
        this.this$2.this$1.this$0.sBp = this.this$2.this$1.this$0.sBP.getText().toString();
        this.this$2.this$1.this$0.dBp = this.this$2.this$1.this$0.dBP.getText().toString();
        if (this.this$2.this$1.this$0.gluk.equals("")) {
            this.this$2.this$1.this$0.gluk = "0";
        }
        if (this.this$2.this$1.this$0.sBp.equals("")) {
            this.this$2.this$1.this$0.sBp = "0";
        }
        if (this.this$2.this$1.this$0.dBp.equals("")) {
            this.this$2.this$1.this$0.dBp = "0";
        }
        // Non-numeric text is rejected with the same message as out-of-range input.
        double glucose;
        int sbp;
        int dbp;
        try {
            glucose = (double) Float.parseFloat(this.this$2.this$1.this$0.gluk);
            sbp = Integer.parseInt(this.this$2.this$1.this$0.sBp);
            dbp = Integer.parseInt(this.this$2.this$1.this$0.dBp);
        } catch (NumberFormatException e) {
            Toast.makeText(this.this$2.this$1.this$0.context, R.string.incorrect_input, Toast.LENGTH_SHORT).show();
            return;
        }
        // Converts mg/dL to mmol/L rounded to two decimals, e.g. 100 mg gives 5.55.
        if (this.this$2.val$units.contains("mg")) {
            glucose = ((double) Math.round((0.0555 * glucose) * 100.0d)) / 100.0d;
        }
        // Each value is either left empty (0) or must lie within its accepted range
        if (((glucose == 0.0d ? 1 : ((2.0d > glucose ? 1 : 0) | (glucose > 40.0d ? 1 : 0)) ^ 1) & (sbp == 0 ? 1 : ((50 > sbp ? 1 : 0) | (sbp > 250 ? 1 : 0)) ^ 1) & (dbp == 0 ? 1 : ((30 > dbp ? 1 : 0) | (dbp > 150 ? 1 : 0)) ^ 1)) != 0) {
            this.this$2.this$1.this$0.test.bluetoothModule.customGlucose = glucose;
            this.this$2.this$1.this$0.test.bluetoothModule.customsBP = sbp;
            this.this$2.this$1.this$0.test.bluetoothModule.customdBP = dbp;
            // The flag is set only after all three values are stored, so the module sees a
            // complete set.
            this.this$2.this$1.this$0.test.bluetoothModule.flagCustomGlk = true;
            this.this$2.this$1.this$0.dialogInterface.dismiss();
            return;
        }
        // Out-of-range input keeps the dialog open so the user can correct it.
        Toast.makeText(this.this$2.this$1.this$0.context, R.string.incorrect_input, Toast.LENGTH_SHORT).show();
    }

    public ActivityTestEntryConfirmListener(ActivityTestEntryShowListener this$2) {
        this.this$2 = this$2;
    }
}
