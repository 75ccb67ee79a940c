package com.bravinor.residualbowelapp.main

import android.content.DialogInterface

/**
 * OK on the estimate notice discards measurements, then switches.
 */
internal class VisualEstimationEstimateOkListener(val owner: ResectionAnomalyToggleListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { // Clobbering the log if the user has chosen to do so.
        owner.activity.clearColonMeasurementsFromReport()
        owner.activity.onVisualEstimationButtonClicked()
    }

}
