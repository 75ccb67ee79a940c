/*
 * Robolectric tests for the main menu fragment inside CreateRecordActivity. Each test opens the
 * menu from the toolbar item and taps its buttons. It then checks which activity starts next,
 * which dialog appears, or how the shared PatientReport and Tutorial values change. The report and
 * tutorial live in static singletons, so resetAppState runs before every test. Tests set
 * isResidual and reportProgress before building the activity or reopening the menu, because the
 * enabled state of the buttons follows those values.
 */
package com.bravinor.residualbowelapp.main

import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums.ReportProgress
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainMenuFragmentTest {

    @Before
    fun resetState() {
        // Runs before every test so each one starts from the state resetAppState sets, not from
        // values an earlier test left in the shared singletons.
        resetAppState()
    }

    /**
     * Clicks the toolbar item and drains the main looper so the fragment transaction commits, then
     * finds the menu by its container id. The assertTrue fails the test at once if the click did
     * not show the menu.
     */
    private fun openMenu(activity: AppCompatActivity): MainMenuFragment {
        shadowOf(activity).clickMenuItem(R.id.main_menu_button)
        // Without idling, the show transaction is still pending and isVisible would read false.
        ShadowLooper.idleMainLooper()
        val menu = activity.supportFragmentManager.findFragmentById(R.id.main_menu_fragment) as MainMenuFragment
        assertTrue(menu.isVisible)
        return menu
    }

    /**
     * Finds a view inside the fragment's own layout; requireView throws if the fragment has no
     * view yet.
     */
    private fun MainMenuFragment.button(id: Int) = requireView().findViewById<View>(id)

    @Test
    fun menuOpensClosesAndNavigates() {
        // These values are set before the activity is built so the menu opens with the
        // resection/anomaly button usable for the click below.
        PatientReport.isResidual = false
        PatientReport.reportProgress = ReportProgress.RESECTION_DATA
        val activity = Robolectric.buildActivity(CreateRecordActivity::class.java).setup().get()
        // The menu fragment is part of the activity's layout but starts hidden.
        assertFalse((activity.supportFragmentManager.findFragmentById(R.id.main_menu_fragment) as MainMenuFragment).isVisible)

        // Close removes the menu; Patient data on its own screen just closes it too.
        openMenu(activity).button(R.id.main_close_button).performClick()
        ShadowLooper.idleMainLooper()
        // After Close the fragment may stay attached but hidden, so a missing fragment and an
        // invisible one both pass.
        assertNull(activity.supportFragmentManager.findFragmentById(R.id.main_menu_fragment)?.takeIf { it.isVisible })
        openMenu(activity).button(R.id.main_input_patient_data_button).performClick()
        ShadowLooper.idleMainLooper()
        // The activity already is the patient data screen, so nothing new is started.
        assertNull(shadowOf(activity).nextStartedActivity)

        val menu = openMenu(activity)
        menu.button(R.id.main_resection_anomaly_data_button).performClick()
        assertEquals(ResectionAnomalyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        menu.button(R.id.main_terms_of_use_button).performClick()
        val terms = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyTermsActivity::class.java.name, terms.component!!.className)
        // The default passed to each getBooleanExtra is the opposite of the expected value, so a
        // missing extra fails the assertion.
        assertTrue(terms.getBooleanExtra("IS_TERMS", false))
        assertFalse(terms.getBooleanExtra("HIDE_MENU", true))
        menu.button(R.id.main_start_new_report_button).performClick()
        ShadowLooper.idleMainLooper()
        // Starting a new report does not reset anything at once; it only shows the delete
        // confirmation dialog.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("delete_report_dialog"))

        // Tutorial resets the report and starts it on a fresh CreateRecordActivity.
        openMenu(activity).button(R.id.main_tutorial_button).performClick()
        assertTrue(Tutorial.inTutorial)
        assertEquals(ReportProgress.CREATE_RECORD, PatientReport.reportProgress)
        // The current screen finishes so the freshly started CreateRecordActivity replaces it.
        assertTrue(activity.isFinishing)
        assertEquals(CreateRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun buttonsFollowReportProgressAndKind() {
        // Nothing is set here, so the progress-dependent buttons are checked in the state
        // resetAppState leaves.
        val activity = Robolectric.buildActivity(CreateRecordActivity::class.java).setup().get()
        var menu = openMenu(activity)
        assertFalse(menu.button(R.id.main_resection_anomaly_data_button).isEnabled)
        assertFalse(menu.button(R.id.main_view_report_button).isEnabled)

        // With a residual report at REPORT progress, both buttons become enabled and the
        // resection/anomaly button reads as the anomaly capture.
        PatientReport.isResidual = true
        PatientReport.reportProgress = ReportProgress.REPORT
        // The menu is opened again so it picks up the changed singleton values.
        menu = openMenu(activity)
        val capture = menu.button(R.id.main_resection_anomaly_data_button)
        assertTrue(capture.isEnabled)
        assertEquals(activity.getString(R.string.capture_anomaly_data), (capture as Button).text.toString())
        assertTrue(menu.button(R.id.main_view_report_button).isEnabled)
        menu.button(R.id.main_view_report_button).performClick()
        assertEquals(ReportActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
