/*
 * Stores the dialog's picked date in card.date as a zero-padded year-MM-dd string, with the month
 * shifted from zero-based. For example, 1985, 8, 30 gives "1985-09-30".
 */
package com.solrolix.kolibri;

import android.widget.DatePicker;

public final class ActivityMedicalCardDatePickerDialogListener implements DatePicker.OnDateChangedListener {
    public final ActivityMedicalCard card;

    public ActivityMedicalCardDatePickerDialogListener(ActivityMedicalCard activityMedicalCard) {
        this.card = activityMedicalCard;
    }

    @Override // android.widget.DatePicker.OnDateChangedListener
    public final void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        this.card.date = year + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day;
    }
}
