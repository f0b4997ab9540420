/*
 * Formats the picked date into card.date as year-MM-dd, adding one to the zero-based month and
 * zero-padding the month and day. For example, 1990, 0, 5 gives "1990-01-05".
 */
package com.solrolix.kolibri;

import android.widget.DatePicker;

public final class ActivityMedicalCardDatePickerListener implements DatePicker.OnDateChangedListener {
    public final ActivityMedicalCard card;

    public ActivityMedicalCardDatePickerListener(ActivityMedicalCard activityMedicalCard) {
        this.card = activityMedicalCard;
    }

    @Override // android.widget.DatePicker.OnDateChangedListener
    public final void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        this.card.date = year + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day;
    }
}
