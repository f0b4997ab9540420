/*
 * Mirror of the height-unit listener. Choosing a weight unit stores "kg" or "lb" in card.data and
 * toggles the height button of the same system. Any label other than the KG string counts as
 * pounds. Re-toggling an already checked RadioButton does nothing, which ends the exchange between
 * the two listeners.
 */
package com.solrolix.kolibri;

import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class ActivityMedicalCardWeightUnitListener implements RadioGroup.OnCheckedChangeListener {
    public final ActivityMedicalCard card;

    public ActivityMedicalCardWeightUnitListener(ActivityMedicalCard activityMedicalCard) {
        this.card = activityMedicalCard;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // A cleared check gives id -1, which finds no view, so the unit is left unchanged.
        if ((RadioButton) card.findViewById(checkedId) != null) {
            // Switching the weight unit also switches the height unit to the same system
            if (((String) ((RadioButton) card.findViewById(checkedId)).getText()).equals(card.getString(R.string.KG))) {
                card.data.put("weight_unit", "kg");
                ((RadioButton) card.findViewById(R.id.togglecm)).toggle();
            } else {
                card.data.put("weight_unit", "lb");
                ((RadioButton) card.findViewById(R.id.toggleft)).toggle();
            }
        }
    }
}
