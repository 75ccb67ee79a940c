/*
 * Holds the single, app-wide state of the report being built: answers left null until given,
 * resection measurements, colon estimates, flags and stoma text. Measurements for one bowel area
 * are copied into a separate filtered list, which later add and update calls work on. resetReport
 * restores the starting values.
 */
package com.bravinor.residualbowelapp.models

import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.helpers.Enums.BowelArea
import com.bravinor.residualbowelapp.helpers.Enums.ReportProgress
import com.bravinor.residualbowelapp.helpers.Enums.SBSType

object PatientReport {

    /**
     * Null means the question has not been answered yet, and resetReport sets these three back to
     * null.
     */
    var hasResidualDuodenum: Boolean? = null
    var sbsType: SBSType? = null
    var isResidual: Boolean? = null

    var reportProgress: ReportProgress = ReportProgress.CREATE_RECORD

    /**
     * The patient who the report belongs to.
     */
    var patientInformation = PatientInformation()

    /**
     * The patient's resected areas.
     */
    var measurements: ArrayList<PatientResectionAnomaly> = ArrayList()

    /**
     * The colon the patient has. Can be multiple.
     */
    var colonVisualEstimation: ArrayList<PatientVisualResectionAnomaly> = ArrayList()

    var resectedMissingJejunum = Enums.DistalProximal.NONE
    var resectedMissingIleum = Enums.DistalProximal.NONE

    var hasIleocecalValve = false
    var hasGTube = false
    var hasDistalFeedingTube = false
    var hasFullSmallBowel = false
    var stoma: String = ""

    /**
     * Replaced by each filterMeasurementsByArea call, so it only reflects the area of the most
     * recent filter.
     */
    private var filteredMeasurementsByArea = ArrayList<PatientResectionAnomaly>()

    val filteredMeasurements: ArrayList<PatientResectionAnomaly>
        get() = filteredMeasurementsByArea


    fun filterMeasurementsByArea(bowelArea: BowelArea): ArrayList<PatientResectionAnomaly> {
        // Each call builds a new list, but it holds the same objects as measurements, so editing
        // an item through it also changes measurements.
        filteredMeasurementsByArea = java.util.ArrayList(measurements.filter { it.area == bowelArea })
        return filteredMeasurementsByArea
    }

    fun addToFilteredMeasurements(item: PatientResectionAnomaly) {
        // Adds only to the filtered list, and measurements stays unchanged.
        this.filteredMeasurementsByArea.add(item)
    }

    fun updateFilteredMeasurementsItem(index: Int, length: Float) {
        // The index must exist in the filtered list, and the length setter throws for values that
        // are not positive.
        this.filteredMeasurementsByArea[index].length = length
    }

    fun hasColonMeasurements(): Boolean {
        // Each call replaces the filtered list, and || stops at the first area that has entries.
        // Afterwards, filteredMeasurements holds that area's items, or the empty sigmoid list when
        // there are none.
        return filterMeasurementsByArea(BowelArea.ASCENDING_COLON).size > 0 ||
                filterMeasurementsByArea(BowelArea.TRANSVERSE_COLON).size > 0 ||
                filterMeasurementsByArea(BowelArea.DESCENDING_COLON).size > 0 ||
                filterMeasurementsByArea(BowelArea.SIGMOID_COLON).size > 0
    }

    fun clearColonMeasurements() {
        // removeAll compares with equals, which PatientResectionAnomaly does not override, so
        // exactly these objects are removed, while the filtered list keeps the sigmoid items.
        this.measurements.removeAll(
            filterMeasurementsByArea(BowelArea.ASCENDING_COLON) +
                    filterMeasurementsByArea(BowelArea.TRANSVERSE_COLON) +
                    filterMeasurementsByArea(BowelArea.DESCENDING_COLON) +
                    filterMeasurementsByArea(BowelArea.SIGMOID_COLON))
    }

    fun clearColonVisualEstimation() {
        this.colonVisualEstimation = ArrayList()
    }

    fun resetReport() {
        reportProgress = ReportProgress.CREATE_RECORD
        patientInformation = PatientInformation()
        hasResidualDuodenum = null
        sbsType = null
        isResidual = null
        measurements = ArrayList()
        colonVisualEstimation = ArrayList()
        resectedMissingJejunum = Enums.DistalProximal.NONE
        resectedMissingIleum = Enums.DistalProximal.NONE
        hasIleocecalValve = false
        hasGTube = false
        hasDistalFeedingTube = false
        hasFullSmallBowel = false
        stoma = ""
    }
}
