package com.bravinor.residualbowelapp.main

import android.content.DialogInterface

/**
 * Yes: measurements are discarded before switching to visual estimation.
 */
internal class VisualEstimationDataYesListener(val owner: ResectionAnomalyToggleListener) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) { // Clobbering the log if the user has chosen to do so.
        owner.activity.clearColonMeasurementsFromReport()
        owner.activity.onVisualEstimationButtonClicked()
    }

}
