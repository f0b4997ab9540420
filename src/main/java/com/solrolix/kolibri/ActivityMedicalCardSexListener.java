/*
 * Stores "male" or "female" in card.data for the checked button. Any other id, including -1 when
 * the check is cleared, leaves the stored sex unchanged.
 */
package com.solrolix.kolibri;

import android.widget.RadioGroup;

public final class ActivityMedicalCardSexListener implements RadioGroup.OnCheckedChangeListener {
    public final ActivityMedicalCard card;

    public ActivityMedicalCardSexListener(ActivityMedicalCard activityMedicalCard) {
        this.card = activityMedicalCard;
    }

    @Override // android.widget.RadioGroup.OnCheckedChangeListener
    public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (checkedId != R.id.togglefemale) {
            if (checkedId == R.id.togglemale) {
                card.data.put("sex", "male");
            }
        } else {
            card.data.put("sex", "female");
        }
    }
}
