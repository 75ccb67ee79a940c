/*
 * Robolectric tests for ResectionAnomalyActivity, the screen where lengths are entered per bowel
 * area or the colon is given as a visual estimate. Each test seeds PatientReport as the patient
 * data screen would and builds the activity into the lateinit field a. It then works through short
 * helpers that tap views, answer the latest alert dialog and act inside the area dialog fragment,
 * idling the main looper after clicks so they settle. Results are read back from the PatientReport
 * singleton, the screen's labels and pictures, and the shared preferences holding the
 * don't-ask-again answers.
 */
package com.bravinor.residualbowelapp.main

import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE as NO
import android.content.DialogInterface.BUTTON_NEUTRAL as NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE as YES
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums.BowelArea
import com.bravinor.residualbowelapp.helpers.Enums.ReportProgress
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps
import com.bravinor.residualbowelapp.helpers.Enums.VisualEstimationPercentages.PERCENT_25
import com.bravinor.residualbowelapp.helpers.Enums.VisualEstimationPercentages.PERCENT_60
import com.bravinor.residualbowelapp.helpers.UserSettings
import com.bravinor.residualbowelapp.models.PatientInformation
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial
import com.google.android.material.button.MaterialButtonToggleGroup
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * Short names for the screen's four main buttons, used across all tests.
 */
private val VISUAL = R.id.resection_anomaly_visual_estimation_button
private val MEASURE = R.id.resection_anomaly_measurement_button
private val REPORT = R.id.resection_anomaly_report_button
private val ALL = R.id.residual_select_all_button

@RunWith(RobolectricTestRunner::class)
class ResectionAnomalyActivityTest {

    /**
     * Set by start; every helper reads the activity through it, so start or open must run first in
     * each test.
     */
    private lateinit var a: ResectionAnomalyActivity

    @Before
    fun reset() {
        resetAppState()
    }

    /** As CreateRecordActivity does: patient data and mode in the report, then the screen. */
    private fun start(residual: Boolean, info: PatientInformation = PatientInformation(heightCm = 50f), shown: Boolean = true) {
        // Set before the build because the title, body text and select-all button already follow
        // isResidual when the screen opens.
        PatientReport.patientInformation = info
        PatientReport.isResidual = residual
        val c = Robolectric.buildActivity(ResectionAnomalyActivity::class.java)
        // setup() also makes the activity visible; the explicit chain runs the same lifecycle
        // without that last step.
        a = (if (shown) c.setup() else c.create().start().postCreate(null).resume()).get()
    }

    /** Window not attached: each toggle switch of the shown screen costs seconds under legacy graphics. */
    private fun open(residual: Boolean) = start(residual, shown = false)

    private fun idle() = ShadowLooper.idleMainLooper()
    private fun s(id: Int, vararg args: Any) = a.getString(id, *args)
    private fun v(id: Int): View = a.findViewById(id)
    private fun tap(id: Int) { v(id).performClick(); idle() }
    private fun text(id: Int) = (v(id) as TextView).text.toString()
    private fun shown(id: Int) = v(id).visibility == View.VISIBLE
    /**
     * Only a dialog that is still showing counts, so a dismissed one reads as null.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    private fun message() = shadowOf(dialog()).message.toString()
    /**
     * The !! fails the test at once if no dialog is showing.
     */
    private fun answer(which: Int) { dialog()!!.getButton(which).performClick(); idle() }
    private fun fragment() = a.supportFragmentManager.findFragmentByTag("resection_anomaly_dialog") as ResectionAnomalyDialogFragment?
    private fun inDialog(id: Int): View = fragment()!!.requireView().findViewById(id)
    private fun dTap(id: Int) { inDialog(id).performClick(); idle() }
    private fun edit() = inDialog(R.id.dialog_item_add_edit) as EditText
    /**
     * Types into the add field, then presses the item's Done button inside the dialog.
     */
    private fun type(t: String) { edit().setText(t); dTap(R.id.dialog_item_done_button) }
    /** Types and presses the keyboard's Done. */
    private fun enter(e: EditText, t: String) { e.setText(t); e.onEditorAction(EditorInfo.IME_ACTION_DONE); idle() }
    private fun next() = shadowOf(a).nextStartedActivity.component!!.className
    private fun rows() = inDialog(R.id.resection_anomaly_values) as RecyclerView
    /**
     * findViewHolderForAdapterPosition gives null for rows not laid out, and the cast then fails
     * the test.
     */
    private fun row(i: Int) = rows().findViewHolderForAdapterPosition(i) as ResectionAnomalyAdapter.ViewHolder
    private fun picture(id: Int) = shadowOf((v(id) as ImageView).drawable).createdFromResId
    private fun checked() = (v(R.id.resection_anomaly_measurement_estimation_button_group) as MaterialButtonToggleGroup).checkedButtonId
    private fun lengths() = PatientReport.measurements.map { it.area to it.length }
    /**
     * The tests expect the don't-ask-again answers to be saved in the preference file with this
     * name.
     */
    private fun prefs() = a.getSharedPreferences("com.bravinor.residualbowelapp.userSettings", Context.MODE_PRIVATE)

    /** Opens an area, adds each length with the item's Done, then taps the dialog's Done. */
    private fun addLengths(area: Int, vararg typed: String) {
        tap(area)
        typed.forEach { type(it) }
        dTap(R.id.dialog_done_button)
    }

    @Test
    fun resectionLengthIsAddedEditedAndRemoved() {
        start(false)
        assertEquals(s(R.string.resection_data), text(R.id.resection_toolbar_title))
        assertEquals(s(R.string.please_select_area_of_resection), text(R.id.resection_anomaly_body_text))
        assertFalse(shown(ALL) || v(REPORT).isEnabled)

        tap(R.id.jejunum_text)
        assertEquals(s(R.string.area_selected, s(R.string.jejunum)), (inDialog(R.id.delete_report_title_text) as TextView).text.toString())
        // Text that is not a positive number adds nothing, by button or by keyboard.
        listOf("abc", "", "0", "-3", ".").forEach { type(it) }
        enter(edit(), "0")
        assertEquals(0, rows().adapter!!.itemCount)
        type("30")
        enter(edit(), "12.5")
        assertEquals(2, rows().adapter!!.itemCount)

        // Edited in place: the row shows "30.0 cm", focus leaves the number to change.
        assertEquals(s(R.string.resection_area_item_value, 30f), row(0).inputText.text.toString())
        row(0).inputText.requestFocus()
        assertEquals("30.0", row(0).inputText.text.toString())
        row(0).inputText.setText("45"); row(0).doneButton.performClick(); idle()
        // An invalid "x" leaves row 1 unchanged, then "20" replaces it; both row edits reach
        // filteredMeasurements.
        enter(row(1).inputText, "x")
        enter(row(1).inputText, "20")
        assertEquals(listOf(45f, 20f), PatientReport.filteredMeasurements.map { it.length })

        // Removed after the confirm dialog: No keeps the row, Yes removes it.
        row(1).removeButton.performClick(); idle()
        assertEquals(s(R.string.confirm_delete), shadowOf(dialog()).title.toString())
        answer(NO)
        row(1).removeButton.performClick(); idle()
        answer(YES)
        assertEquals(1, rows().adapter!!.itemCount)

        dTap(R.id.dialog_done_button)
        assertNull(fragment())
        assertEquals(listOf(BowelArea.JEJUNUM to 45f), lengths())
        assertEquals(s(R.string.resection_area_values, s(R.string.jejunum), 45f), text(R.id.jejunum_text))
        // Once an area has a length, its label is selected and the report button is enabled.
        assertTrue(v(R.id.jejunum_text).isSelected && v(REPORT).isEnabled)

        tap(REPORT)
        assertEquals(AdditionalInfo::class.java.name, next())
        // In resection mode the report button leaves progress at RESECTION_DATA; in the anomaly
        // test below it becomes REPORT.
        assertEquals(ReportProgress.RESECTION_DATA, PatientReport.reportProgress)
    }

    @Test
    fun closingWithUnsavedLengthAsksSaveDontSaveOrCancel() {
        start(false)
        tap(R.id.sigmoid_colon_text)
        // Text typed but never added counts as an unsaved change when the dialog is closed.
        edit().setText("7"); dTap(R.id.dialog_close_buttton)
        assertEquals(s(R.string.unsaved_changes), message())
        answer(NEUTRAL) // Cancel: the dialog stays with its text
        assertEquals("7", edit().text.toString())
        dTap(R.id.dialog_close_buttton)
        answer(NO) // Don't save
        assertNull(fragment())
        assertTrue(PatientReport.measurements.isEmpty())
        tap(R.id.sigmoid_colon_text)
        dTap(R.id.dialog_close_buttton) // nothing typed: closes at once
        assertNull(fragment())
        tap(R.id.sigmoid_colon_text)
        edit().setText("8"); dTap(R.id.dialog_close_buttton)
        answer(YES) // Save
        assertNull(fragment())
        // Save adds the typed 8 as if the item's Done had been pressed.
        assertEquals(listOf(BowelArea.SIGMOID_COLON to 8f), lengths())
        assertEquals(s(R.string.resection_area_values, s(R.string.sigmoid_colon), 8f), text(R.id.sigmoid_colon_text))
    }

    @Test
    fun anomalyModeDuodenumChoiceSelectAllAndReport() {
        start(true)
        assertEquals(s(R.string.anomaly_data), text(R.id.resection_toolbar_title))
        assertEquals(s(R.string.please_select_area_of_anomaly), text(R.id.resection_anomaly_body_text))
        assertTrue(shown(ALL))
        // Anomaly mode opens with an intro dialog, and answering Yes leaves the visual-estimation
        // toggle checked.
        assertEquals(s(R.string.residual_intro_dialog), message())
        answer(YES)
        assertEquals(VISUAL, checked())
        assertTrue(shown(R.id.visual_25_percent_text))

        // The duodenum dialog offers only missing / remaining.
        tap(R.id.duodenum_text)
        assertFalse(inDialog(R.id.dialog_item_add_layout).isShown || inDialog(R.id.dialog_done_button).isShown)
        assertTrue(inDialog(R.id.dialog_missing_button).isShown)
        dTap(R.id.dialog_remaining_button)
        assertNull(fragment())
        assertEquals(true, PatientReport.hasResidualDuodenum)
        // Remaining records the duodenum in measurements with this very small length and sets the
        // flag to true.
        assertEquals(listOf(BowelArea.DUODENUM to 0.00001f), lengths())
        assertEquals(s(R.string.duodenum), text(R.id.duodenum_text))
        assertTrue(v(R.id.duodenum_text).isSelected)
        tap(R.id.duodenum_text)
        dTap(R.id.dialog_missing_button)
        // Missing removes the entry and sets the flag to false, not null.
        assertEquals(false, PatientReport.hasResidualDuodenum)
        assertTrue(PatientReport.measurements.isEmpty())
        assertFalse(v(R.id.duodenum_text).isSelected)

        // Select-all over a typed length asks first: No keeps it, "yes, don't ask again" marks all.
        addLengths(R.id.jejunum_text, "40")
        tap(ALL)
        assertEquals(s(R.string.residual_select_text), message())
        answer(YES) // the positive slot holds No
        assertEquals(listOf(BowelArea.JEJUNUM to 40f), lengths())
        tap(ALL)
        answer(NEUTRAL) // yes, don't ask again
        // Select-all replaces the typed 40 with duodenum, jejunum and ileum entries of the same
        // small length and sets hasFullSmallBowel.
        assertEquals(listOf(BowelArea.DUODENUM, BowelArea.JEJUNUM, BowelArea.ILEUM).map { it to 0.00001f }, lengths())
        assertTrue(PatientReport.hasFullSmallBowel)
        assertEquals(s(R.string.residual_deselect_all), text(ALL))
        // A fully selected area shows only its name, without a length.
        assertEquals(s(R.string.jejunum), text(R.id.jejunum_text))
        assertFalse(prefs().getBoolean("user_show_residual_dialogs", true))
        tap(ALL) // deselect: the saved setting is honoured, no dialog
        assertNull(dialog())
        assertTrue(PatientReport.measurements.isEmpty() && !PatientReport.hasFullSmallBowel)
        assertEquals(s(R.string.residual_select_all), text(ALL))

        // Selecting all is enough to enable the report button; in anomaly mode it moves progress
        // to REPORT.
        tap(ALL)
        tap(REPORT)
        assertEquals(ReportProgress.REPORT, PatientReport.reportProgress)
        assertEquals(AdditionalInfo::class.java.name, next())
    }

    @Test
    fun newReportAfterResetStartsWithoutSmallBowelOrDuodenumChoices() {
        open(true)
        answer(YES)
        tap(ALL)
        tap(R.id.duodenum_text)
        dTap(R.id.dialog_remaining_button)
        // After the reset, a fresh screen offers select-all again and marks the three areas
        // without asking.
        PatientReport.resetReport() // as the menu's new report and the report's delete do
        assertNull(PatientReport.hasResidualDuodenum)
        open(true)
        answer(YES)
        assertEquals(s(R.string.residual_select_all), text(ALL))
        tap(ALL) // selects at once, no "clear" question
        assertNull(dialog())
        assertEquals(3, PatientReport.measurements.size)
    }

    @Test
    fun visualEstimateIsChosenAndUnchosen() {
        open(false)
        tap(VISUAL)
        // With no colon data yet, the first switch shows only the estimate notice.
        answer(YES) // the estimate notice's OK
        assertTrue(shown(R.id.visual_25_percent_text) && !shown(R.id.ascending_colon_text))
        tap(R.id.visual_25_percent_text)
        assertTrue(v(R.id.visual_25_percent_text).isSelected && v(REPORT).isEnabled)
        assertEquals(listOf(PERCENT_25), PatientReport.colonVisualEstimation.map { it.percentage })
        // Choosing an estimate greys the ascending colon picture.
        assertEquals(R.drawable.img_ascending_grey, picture(R.id.img_ascending_colon))
        tap(R.id.visual_60_percent_text)
        // Tapping a selected estimate removes it, so only 60 remains, and the picture shows the
        // selected drawable.
        tap(R.id.visual_25_percent_text)
        assertFalse(v(R.id.visual_25_percent_text).isSelected)
        assertEquals(listOf(PERCENT_60), PatientReport.colonVisualEstimation.map { it.percentage })
        assertEquals(R.drawable.img_ascending_selected, picture(R.id.img_ascending_colon))
    }

    @Test
    fun jejunumAndIleumPicturesFollowTheirBuckets() {
        // 28 weeks: small bowel 100 cm; jejunum share 55 (first limit 20.625), ileum 45 (16.875).
        start(false, PatientInformation(ageWeeks = 28))
        // A length exactly at the 20.625 limit stays in the lower picture; a second 0.1 cm entry
        // for the same area moves it past the limit.
        addLengths(R.id.jejunum_text, "20.625")
        assertEquals(R.drawable.img_jejunum_25grey, picture(R.id.img_jejunum))
        addLengths(R.id.jejunum_text, "0.1")
        assertEquals(R.drawable.img_jejunum_50grey, picture(R.id.img_jejunum))
        addLengths(R.id.ileum_text, "16.875")
        assertEquals(R.drawable.img_ileum_50grey, picture(R.id.img_ileum))
        addLengths(R.id.ileum_text, "0.1")
        assertEquals(R.drawable.img_ileum_states, picture(R.id.img_ileum))
    }

    @Test
    fun toggleDialogAnswersSwitchOrPutTheToggleBack() {
        open(false)
        addLengths(R.id.ascending_colon_text, "5")
        // A colon length exists, so switching to estimates asks about the data first.
        tap(VISUAL) // colon lengths: the data dialog
        assertEquals(s(R.string.switch_to_visual_estimation_popup), message())
        // No puts the toggle back on measurement and keeps the length.
        answer(NO)
        assertEquals(MEASURE, checked())
        assertTrue(shown(R.id.ascending_colon_text) && PatientReport.measurements.size == 1)
        tap(VISUAL)
        // Yes clears the colon lengths and shows the estimate labels instead of the colon areas.
        answer(YES)
        assertTrue(PatientReport.measurements.isEmpty())
        assertTrue(shown(R.id.visual_60_percent_text) && !shown(R.id.ascending_colon_text))

        tap(R.id.visual_60_percent_text)
        tap(MEASURE) // estimates: the data dialog the other way
        assertEquals(s(R.string.switch_to_resection_anomaly_popup), message())
        answer(NO)
        assertEquals(VISUAL, checked())
        assertTrue(shown(R.id.visual_60_percent_text) && PatientReport.colonVisualEstimation.size == 1)
        tap(MEASURE)
        answer(YES)
        assertTrue(PatientReport.colonVisualEstimation.isEmpty())
        assertTrue(shown(R.id.ascending_colon_text) && !shown(R.id.visual_60_percent_text))

        tap(VISUAL) // no colon data: the estimate notice
        assertEquals(s(R.string.estimate_dialog_text), message())
        // On this notice the negative button is Cancel, which puts the toggle back.
        answer(NO) // Cancel
        assertEquals(MEASURE, checked())
        assertTrue(shown(R.id.ascending_colon_text))
        tap(VISUAL)
        answer(YES)
        // With no estimate chosen, going back to measurement needs no question.
        tap(MEASURE) // no estimates: switches without a dialog
        assertNull(dialog())
        assertTrue(shown(R.id.ascending_colon_text))
    }

    @Test
    fun notAgainAnswersAreSavedAndHonoured() {
        open(false)
        addLengths(R.id.descending_colon_text, "5")
        tap(VISUAL)
        answer(NEUTRAL) // yes, don't ask again
        // The neutral answer is saved as false and also performs the switch, clearing the length.
        assertFalse(prefs().getBoolean("user_show_data_dialogs", true))
        assertTrue(PatientReport.measurements.isEmpty())
        tap(R.id.visual_75_percent_text)
        tap(MEASURE) // no data dialog any more
        assertNull(dialog())
        assertTrue(PatientReport.colonVisualEstimation.isEmpty() && shown(R.id.descending_colon_text))
        tap(VISUAL)
        assertEquals(s(R.string.estimate_dialog_text), message())
        answer(NEUTRAL) // OK, don't ask again
        assertFalse(prefs().getBoolean("user_show_estimate_dialogs", true))
        assertTrue(shown(R.id.visual_75_percent_text))

        // A new screen loads the saved settings: switching over a colon length asks nothing.
        UserSettings.userShowDataDialogs = true
        UserSettings.userShowEstimateDialogs = true
        open(false)
        addLengths(R.id.transverse_colon_text, "6")
        tap(VISUAL)
        assertNull(dialog())
        assertTrue(PatientReport.measurements.isEmpty() && shown(R.id.visual_50_percent_text))
    }

    @Test
    fun tutorialStepThirteenNamesTheButtonOfTheDialogThatFollows() {
        open(false)
        tap(R.id.jejunum_text)
        type("30")
        Tutorial.inTutorial = true
        // The tutorial is placed at the done step just before the dialog's Done, which then shows
        // the tutorial dialog read below.
        Tutorial.currentStep = TutorialSteps.RESECTION_ANOMALY_DONE.tutorialStep
        dTap(R.id.dialog_done_button)
        val body = a.supportFragmentManager.findFragmentByTag("tutorial_dialog")!!.requireView()
            .findViewById<TextView>(R.id.tutorial_body_text).text.toString()
        tap(VISUAL) // no colon lengths: the estimate notice
        assertEquals(s(R.string.estimate_dialog_text), message())
        // The tutorial text must contain the exact label of the next notice's positive button.
        assertTrue(body.contains(dialog()!!.getButton(YES).text))
        answer(YES)
        // Answering that button moves the tutorial on to the visual-estimation selection step.
        assertEquals(TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep, Tutorial.currentStep)
    }
}
