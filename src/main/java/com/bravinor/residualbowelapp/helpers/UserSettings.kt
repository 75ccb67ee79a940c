/*
 * A process-wide singleton keeps four boolean preferences in memory and mirrors them to a private
 * SharedPreferences file. load copies the stored values into the vars, and save writes all four
 * back. Until load runs, the vars hold their declared initial values, and changes to them stay in
 * memory until save is called.
 */
package com.bravinor.residualbowelapp.helpers

import android.content.Context

/*
    This class is used to allow users to create, load and save their preferences
 */
object UserSettings {

    private val userSettingsFileName = "com.bravinor.residualbowelapp.userSettings"

    private val keyUserPrivacyTermsAccepted = "user_privacy_terms"
    var userPrivacyTermsAccepted = false

    private val keyUserShowDataDialogs = "user_show_data_dialogs"
    var userShowDataDialogs : Boolean = true

    private val keyUserShowResidualDialogs = "user_show_residual_dialogs"
    var userShowResidualDialogs = true

    private val keyUserShowEstimateDialogs = "user_show_estimate_dialogs"
    var userShowEstimateDialogs : Boolean = true

    fun load(context: Context){
        val sharedPref = context.getSharedPreferences(userSettingsFileName, Context.MODE_PRIVATE)

        // These defaults match the declared initial values (terms not accepted, all dialogs
        // shown), so a first run with no stored file leaves the same state as before load.
        userPrivacyTermsAccepted = sharedPref.getBoolean(keyUserPrivacyTermsAccepted, false)
        userShowDataDialogs = sharedPref.getBoolean(keyUserShowDataDialogs, true)
        userShowResidualDialogs =  sharedPref.getBoolean(keyUserShowResidualDialogs, true)
        userShowEstimateDialogs =  sharedPref.getBoolean(keyUserShowEstimateDialogs, true)

    }
    fun save(context: Context){
        val sharedPref = context.getSharedPreferences(userSettingsFileName, Context.MODE_PRIVATE)
        with (sharedPref.edit()) {
            putBoolean(keyUserPrivacyTermsAccepted, userPrivacyTermsAccepted)
            putBoolean(keyUserShowDataDialogs, userShowDataDialogs)
            putBoolean(keyUserShowResidualDialogs, userShowResidualDialogs)
            putBoolean(keyUserShowEstimateDialogs, userShowEstimateDialogs)

            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // reporting no result.
            apply()
        }
    }

}
