package com.bravinor.residualbowelapp.main

import android.content.DialogInterface
import com.bravinor.residualbowelapp.R

/**
 * No: the visual estimation button is re-checked, keeping the visual estimation data.
 */
internal class MeasurementDataNoListener(val owner: ResectionAnomalyToggleListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { // simply set the toggle back to the previous setting if the option was cancelled.
        owner.activity.checkMeasurementEstimationButton(R.id.resection_anomaly_visual_estimation_button)
    }
}
