/*
 * Checkbox in the manual entry dialog: ticking it stores EnterGlucose=false, so later entry
 * prompts are skipped, and unticking stores true again.
 */
package com.solrolix.kolibri;

import android.widget.CompoundButton;

public final class ActivityTestDoNotEnterListener implements CompoundButton.OnCheckedChangeListener {
    public final ActivityTestHandler owner;

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Uses activity.sharedPreferences, which message 2 points at the "l" file, the same file
        // that message reads the flag from.
        this.owner.activity.sharedPreferences.edit().putBoolean("EnterGlucose", !isChecked).commit();
    }

    public ActivityTestDoNotEnterListener(ActivityTestHandler owner) {
        this.owner = owner;
    }
}
