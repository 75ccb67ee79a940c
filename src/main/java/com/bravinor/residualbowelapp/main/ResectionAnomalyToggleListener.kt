/*
 * Reacts when the visual estimation or measurement toggle button is checked, and decides whether
 * to ask before the other mode's data in PatientReport is cleared. Each dialog button gets a
 * listener that holds this object and reaches the activity through its activity field. Through it
 * the listener clears data, opens the chosen mode, or rechecks the previous button. Unchecking
 * events are ignored, so each switch is handled once.
 */
package com.bravinor.residualbowelapp.main

import android.app.AlertDialog
import com.google.android.material.button.MaterialButtonToggleGroup
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.UserSettings
import com.bravinor.residualbowelapp.models.PatientReport

internal class ResectionAnomalyToggleListener(val activity: ResectionAnomalyActivity) : MaterialButtonToggleGroup.OnButtonCheckedListener {
    override fun onButtonChecked(group: MaterialButtonToggleGroup?, checkedId: Int, isChecked: Boolean) {
        // The data dialog takes priority: the estimate dialog appears only when there are no
        // measurements to lose or the data dialogs are off.
        if (checkedId == R.id.resection_anomaly_visual_estimation_button && isChecked) {

            // ask before discarding measurements, unless the user turned these dialogs off.
            if (PatientReport.hasColonMeasurements() && UserSettings.userShowDataDialogs) {

                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.switch_to_visual_estimation_popup)).let {
                    builder.setPositiveButton(R.string.yes, VisualEstimationDataYesListener(this))
                    builder.setNegativeButton(R.string.no, VisualEstimationDataNoListener(this))
                    builder.setNeutralButton(R.string.yesnotagain, VisualEstimationDataNeutralListener(this))
                }

                val dialog = builder.create()
                // Its "no" button rechecks the measurement button rather than leaving visual
                // estimation checked.
                dialog.show()
            } else if (UserSettings.userShowEstimateDialogs) { // shown until the user picks "not again".
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.estimate_dialog_text)).let {
                    builder.setPositiveButton(R.string.ok, VisualEstimationEstimateOkListener(this))
                    builder.setNegativeButton(R.string.cancel, VisualEstimationEstimateCancelListener(this))
                    builder.setNeutralButton(R.string.oknotagain, VisualEstimationEstimateNeutralListener(this))
                }

                val dialog = builder.create()
                dialog.show()
            } else {
                activity.clearColonMeasurementsFromReport()
                activity.onVisualEstimationButtonClicked()
            }
        } else if (checkedId == R.id.resection_anomaly_measurement_button && isChecked) {
            // ask before discarding a visual estimation, unless the user turned these dialogs off.
            if (PatientReport.colonVisualEstimation.count() > 0 && UserSettings.userShowDataDialogs) {

                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.switch_to_resection_anomaly_popup)).let {
                    builder.setPositiveButton(R.string.yes, MeasurementDataYesListener(this))
                    builder.setNegativeButton(R.string.no, MeasurementDataNoListener(this))
                    builder.setNeutralButton(R.string.yesnotagain, MeasurementDataNeutralListener(this))
                }

                val dialog = builder.create()
                dialog.show()
            } else {
                activity.clearColonVisualEstimationFromReport()
                activity.onMeasurementButtonClicked()
            }
        }
    }

}
