package com.bravinor.residualbowelapp.main

import android.content.DialogInterface
import com.bravinor.residualbowelapp.R

/**
 * No: the measurement button is re-checked, so measurements stay and the toggle returns.
 */
internal class VisualEstimationDataNoListener(val owner: ResectionAnomalyToggleListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { // simply set the toggle back to the previous setting if the option was cancelled.
        owner.activity.checkMeasurementEstimationButton(R.id.resection_anomaly_measurement_button)
    }
}
