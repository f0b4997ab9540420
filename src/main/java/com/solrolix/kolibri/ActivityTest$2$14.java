package com.solrolix.kolibri;

import android.widget.CompoundButton;

public final class ActivityTest$2$14 implements CompoundButton.OnCheckedChangeListener {
    public final ActivityTest$2 this$1;

    /**
     * The stored flag is the inverse of the switch, so checking it saves EnterGlucose as false.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.this$1.this$0.sharedPreferences.edit().putBoolean("EnterGlucose", !isChecked).commit();
    }

    public ActivityTest$2$14(ActivityTest$2 this$1) {
        this.this$1 = this$1;
    }
}
