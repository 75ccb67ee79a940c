/*
 * Handles the "yes, not again" choice when switching to measurements: it turns off the data
 * dialogs and saves that setting, then discards the visual estimation and opens measurement entry.
 */
package com.bravinor.residualbowelapp.main

import android.content.DialogInterface
import com.bravinor.residualbowelapp.helpers.UserSettings

internal class MeasurementDataNeutralListener(val owner: ResectionAnomalyToggleListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { // change the settings, do the usual "ok" function.
        UserSettings.userShowDataDialogs = false
        UserSettings.save(owner.activity)
        owner.activity.clearColonVisualEstimationFromReport()
        owner.activity.onMeasurementButtonClicked()
    }
}
