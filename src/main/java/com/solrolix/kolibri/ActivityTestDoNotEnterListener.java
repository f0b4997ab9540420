package com.solrolix.kolibri;

import android.widget.CompoundButton;

public final class ActivityTestDoNotEnterListener implements CompoundButton.OnCheckedChangeListener {
    public final ActivityTestHandler this$1;

    /**
     * The stored flag is the inverse of the switch, so checking it saves EnterGlucose as false.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.this$1.this$0.sharedPreferences.edit().putBoolean("EnterGlucose", !isChecked).commit();
    }

    public ActivityTestDoNotEnterListener(ActivityTestHandler this$1) {
        this.this$1 = this$1;
    }
}
