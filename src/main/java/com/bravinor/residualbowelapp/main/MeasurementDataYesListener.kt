package com.bravinor.residualbowelapp.main

import android.content.DialogInterface

/**
 * Yes: the visual estimation is discarded before switching to measurement.
 */
internal class MeasurementDataYesListener(val owner: ResectionAnomalyToggleListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { // Clobbering the log if the user has chosen to do so.
        owner.activity.clearColonVisualEstimationFromReport()
        owner.activity.onMeasurementButtonClicked()
    }
}
