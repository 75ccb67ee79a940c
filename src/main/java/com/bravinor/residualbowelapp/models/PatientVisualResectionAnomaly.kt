/*
 * Holds one visual colon estimate: a chosen percentage and whether it counts as resection.
 */
package com.bravinor.residualbowelapp.models

import com.bravinor.residualbowelapp.helpers.Enums

class PatientVisualResectionAnomaly(percentage: Enums.VisualEstimationPercentages, isResection: Boolean) {
    var percentage: Enums.VisualEstimationPercentages = percentage
    var isResection: Boolean = isResection
}
