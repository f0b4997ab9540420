/*
 * Same formatting for CalendarView selections: the zero-based month gets one added and
 * single-digit parts are zero-padded. For example, 2001, 10, 3 gives "2001-11-03" in card.date,
 * pending confirmation.
 */
package com.solrolix.kolibri;

import android.widget.CalendarView;

import androidx.annotation.NonNull;

public final class ActivityMedicalCardCalendarListener implements CalendarView.OnDateChangeListener {
    public final ActivityMedicalCard card;

    public ActivityMedicalCardCalendarListener(ActivityMedicalCard activityMedicalCard) {
        this.card = activityMedicalCard;
    }

    @Override // android.widget.CalendarView.OnDateChangeListener
    public final void onSelectedDayChange(@NonNull CalendarView calendarView, int year, int month, int day) {
        this.card.date = year + "-" + (month + 1 < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day;
    }
}
