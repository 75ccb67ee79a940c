package com.bravinor.residualbowelapp.main

import com.bravinor.residualbowelapp.helpers.UserSettings
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial

/**
 * The app's singletons outlive a test in Robolectric's sandbox (SharedPreferences do not), so each
 * test starts from their defaults: an empty report, no tutorial, the settings' initial values.
 */
fun resetAppState() {
    PatientReport.resetReport()
    Tutorial.resetTutorial()
    UserSettings.userPrivacyTermsAccepted = false
    UserSettings.userShowDataDialogs = true
    UserSettings.userShowResidualDialogs = true
    UserSettings.userShowEstimateDialogs = true
}
