/*
 * Confirm handler for the birth-date dialog. It copies the pending card.date into "birth_day" in
 * card.data and redraws the dateofbirth text from the stored value.
 */
package com.solrolix.kolibri;

import android.content.DialogInterface;
import android.widget.TextView;

public final class ActivityMedicalCardBirthDateConfirmListener implements DialogInterface.OnClickListener {
    public final ActivityMedicalCard card;

    public ActivityMedicalCardBirthDateConfirmListener(ActivityMedicalCard activityMedicalCard) {
        this.card = activityMedicalCard;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Only overwrite the stored birth day when a date was picked
        if (!card.date.equals("")) {
            card.data.put("birth_day", card.date);
        }
        TextView dateofbirth = card.dateofbirth;
        dateofbirth.setText(card.getString(R.string.BIRTH) + " " + card.data.get("birth_day"));
        // Clearing the pending date means a later confirm without a new pick keeps the previous
        // birth_day.
        card.date = "";
    }
}
