/*
 * Handles "ok, not again" on the estimate dialog: it clears the colon measurements, turns off and
 * saves the estimate dialog setting, then opens visual estimation, leaving the data dialogs
 * unchanged.
 */
package com.bravinor.residualbowelapp.main

import android.content.DialogInterface
import com.bravinor.residualbowelapp.helpers.UserSettings

internal class VisualEstimationEstimateNeutralListener(val owner: ResectionAnomalyToggleListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { // change the settings, do the usual "ok" function.
        owner.activity.clearColonMeasurementsFromReport()
        UserSettings.userShowEstimateDialogs = false
        UserSettings.save(owner.activity)
        owner.activity.onVisualEstimationButtonClicked()
    }
}
