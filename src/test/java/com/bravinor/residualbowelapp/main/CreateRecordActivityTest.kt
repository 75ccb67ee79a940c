/*
 * Checks the patient-data screen: height and weight fields, an age wheel shown as a fragment, and
 * capture and report buttons whose state follows the entered data. Each test resets app state,
 * sets Canadian English as the default locale, turns on touch mode and builds the activity. The
 * view getters look views up again on each access, so they stay current after the controller
 * restarts the activity. The helpers type into a field, open the wheel by clicking the age text,
 * drag it by one entry and press its buttons, idling the main looper so that posted work and
 * fragment changes finish.
 */
package com.bravinor.residualbowelapp.main

import android.os.SystemClock
import android.transition.Slide
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums.ReportProgress
import com.bravinor.residualbowelapp.models.PatientReport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CreateRecordActivityTest {

    /**
     * Locale.setDefault changes the whole JVM, so the default found before the test is kept here
     * and put back in restoreLocale.
     */
    private val defaultLocale = Locale.getDefault()
    private lateinit var controller: ActivityController<CreateRecordActivity>
    private lateinit var activity: CreateRecordActivity
    private val height get() = activity.findViewById<EditText>(R.id.patient_height_edit_text)
    private val weight get() = activity.findViewById<EditText>(R.id.patient_weight_edit_text)
    private val age get() = activity.findViewById<TextView>(R.id.patient_age_text)
    private val resection get() = activity.findViewById<Button>(R.id.capture_resection_button)
    private val anomaly get() = activity.findViewById<Button>(R.id.capture_anomaly_button)
    private val report get() = activity.findViewById<View>(R.id.create_record_report_button)
    /**
     * This is null whenever no wheel fragment is attached, which is how the tests check that the
     * wheel closed.
     */
    private val wheel get() = activity.supportFragmentManager.findFragmentById(R.id.number_picker_fragment)

    @Before
    fun start() {
        resetAppState()
        Locale.setDefault(Locale.CANADA)
        // Without touch mode the cleared fields take focus back, which closes the wheel at once.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        controller = Robolectric.buildActivity(CreateRecordActivity::class.java).setup()
        activity = controller.get()
    }

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    /** Focuses the field and types the text; the caller then presses Done or leaves the field. */
    private fun type(field: EditText, text: String) {
        field.requestFocus()
        field.setText(text)
    }

    private fun openWheel(): NumberPicker {
        age.performClick()
        // Idling lets the wheel's views reach the layout before first_number is looked up.
        ShadowLooper.idleMainLooper()
        return activity.findViewById(R.id.first_number)
    }

    /** Drags the wheel up by one entry. */
    private fun turnWheel(picker: NumberPicker) {
        val x = picker.width / 2f
        val y = picker.height / 2f
        val time = SystemClock.uptimeMillis()
        // The gesture is one down event at the centre, moves of 30 and 80 pixels upward, then an
        // up event at the last point; idling afterwards lets the picker settle.
        picker.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        picker.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, y - 30, 0))
        picker.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_MOVE, x, y - 80, 0))
        picker.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y - 80, 0))
        ShadowLooper.idleMainLooper()
    }

    private fun clickPicker(id: Int) {
        activity.findViewById<Button>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun enteredDataIsStoredOnResection() {
        // Height is committed with Done, weight is only typed, and one turn moves the wheel from
        // its opening index 7 to index 8, which is 41 weeks. The resection click then stores all
        // three.
        type(height, "50.5")
        height.onEditorAction(EditorInfo.IME_ACTION_DONE)
        type(weight, "3.2")
        turnWheel(openWheel())
        clickPicker(R.id.picker_fragment_done_button)
        resection.performClick()

        val patient = PatientReport.patientInformation
        assertEquals(50.5F, patient.heightCm)
        assertEquals(3.2F, patient.weightKg)
        assertEquals(41, patient.ageWeeks)
        assertEquals("41 weeks", patient.ageWeeksString)
        // Resection stores isResidual false and RESECTION_DATA before it opens
        // ResectionAnomalyActivity.
        assertEquals(false, PatientReport.isResidual)
        assertEquals(ReportProgress.RESECTION_DATA, PatientReport.reportProgress)
        assertEquals(ResectionAnomalyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun ageWheelIsChosenAndCleared() {
        val picker = openWheel()
        assertEquals(Gravity.BOTTOM, (wheel!!.enterTransition as Slide).slideEdge)
        // The wheel opens on index 7, "40 weeks (full term)", while the age text still shows the
        // placeholder and resection is disabled.
        assertEquals(7, picker.value)
        assertEquals("Select age", age.text.toString())
        assertFalse(resection.isEnabled)

        turnWheel(picker)
        assertEquals("41 weeks", age.text.toString()) // written while the wheel is still open
        assertTrue(resection.isEnabled && anomaly.isEnabled)
        clickPicker(R.id.picker_fragment_done_button)
        assertNull(wheel)
        assertEquals("41 weeks", age.text.toString())

        // Reopening starts on the chosen index 8. Clear closes the wheel, restores "Select age"
        // and disables both buttons, and the next opening is back at 7.
        assertEquals(8, openWheel().value)
        clickPicker(R.id.picker_fragment_clear_button)
        assertNull(wheel)
        assertEquals("Select age", age.text.toString())
        assertFalse(resection.isEnabled || anomaly.isEnabled)

        assertEquals(7, openWheel().value)
        // Moving focus to another field closes an open wheel.
        height.requestFocus()
        ShadowLooper.idleMainLooper()
        assertNull(wheel)
    }

    @Test
    fun buttonsNeedOneValidFieldAndEmptyingDisablesAtOnce() {
        // Neither 0 for height nor a lone separator for weight counts as valid, so both buttons
        // stay disabled.
        type(height, "0")
        height.onEditorAction(EditorInfo.IME_ACTION_DONE)
        type(weight, ".")
        height.requestFocus()
        assertFalse(resection.isEnabled || anomaly.isEnabled)

        type(height, "12")
        assertFalse(resection.isEnabled) // typing alone does not update the buttons
        height.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(resection.isEnabled && anomaly.isEnabled)
        // Emptying the field disables the buttons without Done or a focus change.
        height.setText("")
        assertFalse(resection.isEnabled || anomaly.isEnabled)
    }

    @Test
    fun decimalSeparatorFollowsTheLocaleOnlyOutsideTheField() {
        // For each locale, the height shows the paired text once focus leaves the field and shows
        // "50.5" again while the field is focused.
        for ((locale, shown) in listOf(Locale.CANADA_FRENCH to "50,5", Locale.CANADA to "50.5", Locale.FRANCE to "50.5")) {
            Locale.setDefault(locale)
            type(height, "50.5")
            weight.requestFocus()
            assertEquals(shown, height.text.toString())
            height.requestFocus()
            assertEquals("50.5", height.text.toString())
            weight.requestFocus()
        }
        Locale.setDefault(Locale.CANADA_FRENCH)
        // With Canadian French the field last showed "50,5", yet the stored height is 50.5F.
        resection.performClick()
        assertEquals(50.5F, PatientReport.patientInformation.heightCm)
    }

    @Test
    fun ageLabelsAtTheirBoundaries() {
        // displayedValues are the wheel's labels by index. Index 0 is the placeholder, so opening
        // on 7 means 40 weeks.
        val labels = openWheel().displayedValues.toList()
        assertEquals(listOf("Select age", "24-26 weeks (preterm)", "27-29 weeks (preterm)", "30-32 weeks (preterm)",
            "33-35 weeks (preterm)", "36-38 weeks (preterm)", "39 weeks (preterm)", "40 weeks (full term)", "41 weeks"),
            labels.take(9))
        for (label in listOf("44 weeks (1 month)", "49 weeks (2 months)", "92 weeks (1 year)", "96 weeks (1 year, 1 mo)",
                "144 weeks (2 years)", "300 weeks (5 years)", "352 weeks (6 years)")) {
            assertTrue(label, label in labels)
        }
        assertEquals("976 weeks (18 years)", labels.last())
        assertEquals(121, labels.size) // 9 above, 51 weekly to 92, 48 monthly to 300, 13 yearly to 976
    }

    /** Anomaly stores the same with isResidual true; coming back shows the stored values and only its button. */
    @Test
    fun comingBackAfterAnomalyShowsStoredValuesAndReportButton() {
        Locale.setDefault(Locale.CANADA_FRENCH)
        type(weight, "3.2")
        height.requestFocus() // leaving the field updates the buttons
        assertTrue(anomaly.isEnabled)
        anomaly.performClick()
        assertEquals(true, PatientReport.isResidual)
        assertEquals(3.2F, PatientReport.patientInformation.weightKg)
        assertNull(PatientReport.patientInformation.heightCm)
        assertEquals(ResectionAnomalyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Driving the controller through pause, stop, restart, start and resume models returning
        // from the next screen. Under Canadian French the weight is shown as "3,2" and the
        // untouched height as empty.
        controller.pause().stop().restart().start().resume()
        assertEquals("3,2", weight.text.toString())
        assertEquals("", height.text.toString())
        assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), listOf(resection, anomaly, report).map { it.visibility })
        // After anomaly, resection is hidden. The report button stays disabled until
        // reportProgress is REPORT, as the next restart shows.
        assertFalse(report.isEnabled)

        PatientReport.reportProgress = ReportProgress.REPORT
        controller.pause().stop().restart().start().resume()
        assertTrue(report.isEnabled)
    }
}
