/*
 * Keeps the height and weight units of ActivityMedicalCard in one system. Choosing a height unit
 * stores "cm" or "ft" in card.data and toggles the matching weight button. Any label other than
 * the CM string counts as feet. The weight listener toggles back a button that is already checked,
 * and RadioButton.toggle() ignores that, so the calls do not loop.
 */
package com.solrolix.kolibri;

import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class ActivityMedicalCardHeightUnitListener implements RadioGroup.OnCheckedChangeListener {
    public final ActivityMedicalCard card;

    public ActivityMedicalCardHeightUnitListener(ActivityMedicalCard activityMedicalCard) {
        this.card = activityMedicalCard;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // When the check is cleared, checkedId is -1 and findViewById returns null, so nothing is
        // stored.
        if ((RadioButton) card.findViewById(checkedId) != null) {
            // Switching the height unit also switches the weight unit to the same system
            if (((String) ((RadioButton) card.findViewById(checkedId)).getText()).equals(card.getString(R.string.CM))) {
                card.data.put("height_unit", "cm");
                ((RadioButton) card.findViewById(R.id.togglekg)).toggle();
            } else {
                card.data.put("height_unit", "ft");
                ((RadioButton) card.findViewById(R.id.togglelb)).toggle();
            }
        }
    }
}
