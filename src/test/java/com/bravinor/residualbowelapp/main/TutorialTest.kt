/*
 * Walks the tutorial across CreateRecordActivity, ResectionAnomalyActivity and AdditionalInfo
 * under Robolectric. Each user action must move Tutorial.currentStep to the expected step, and the
 * dialog tagged "tutorial_dialog" must show that step's title and body. The helpers drain the main
 * looper before reading the dialog, because the dialog and the highlights appear through posted
 * work. Tutorial and PatientReport are global, so each test sets inTutorial and currentStep
 * itself. The last test shows every step's dialog directly, without driving the screens.
 */
package com.bravinor.residualbowelapp.main

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps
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
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class TutorialTest {

    @Before
    fun resetState() {
        resetAppState()
    }

    private fun shownDialog(activity: AppCompatActivity): TutorialDialogFragment {
        // Fragment transactions and posted callbacks run only when the looper is idled; without
        // this the dialog may not be attached yet when it is looked up.
        ShadowLooper.idleMainLooper()
        val dialog = activity.supportFragmentManager.findFragmentByTag("tutorial_dialog") as TutorialDialogFragment
        assertTrue(dialog.isVisible)
        return dialog
    }

    private fun TutorialDialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /**
     * The expected body is rendered through HtmlCompat in legacy mode, so it matches the
     * TextView's plain text rather than the raw resource string.
     */
    private fun html(activity: AppCompatActivity, id: Int) =
        HtmlCompat.fromHtml(activity.getString(id), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

    private fun assertStep(activity: AppCompatActivity, step: TutorialSteps, title: String, bodyId: Int): TutorialDialogFragment {
        val dialog = shownDialog(activity)
        // step.tutorialStep is the number kept in Tutorial.currentStep, which ties each enum value
        // to the counter the activities advance.
        assertEquals(step.tutorialStep, Tutorial.currentStep)
        assertEquals(title, dialog.text(R.id.tutorial_title_text))
        assertEquals(html(activity, bodyId), dialog.text(R.id.tutorial_body_text))
        return dialog
    }

    private fun TutorialDialogFragment.next() {
        requireView().findViewById<Button>(R.id.tutorial_next_button).performClick()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun tutorialWalksFromIntroThroughTheFirstStepsAndExits() {
        Tutorial.inTutorial = true
        val create = Robolectric.buildActivity(CreateRecordActivity::class.java).setup().get()
        val steps = create.getString(R.string.tutorial_title_steps)
        val toolbarMenu = create.findViewById<Toolbar>(R.id.create_record_toolbar).menu
        assertNotNull(toolbarMenu.findItem(R.id.exit_tutorial_button))
        // In tutorial mode the toolbar has the exit item in place of the main menu item.
        assertNull(toolbarMenu.findItem(R.id.main_menu_button))

        // Intro: Next highlights the patient inputs; entering a height completes the step.
        assertStep(create, TutorialSteps.INTRO,
            create.getString(R.string.tutorial_title, create.getString(R.string.tutorial_intro)),
            R.string.tutorial_intro_body).next()
        val height = create.findViewById<EditText>(R.id.patient_height_edit_text)
        // Idling 350 ms of simulated time lets the delayed highlight run, after which the height
        // field carries the tutorial background.
        ShadowLooper.idleMainLooper(350, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertEquals(R.drawable.bg_patient_input_text_tutorial, shadowOf(height.background).createdFromResId)
        height.requestFocus()
        height.setText("50")
        // Pressing Done with a height entered completes the intro's task and moves the tutorial on
        // to the patient-info step.
        height.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertStep(create, TutorialSteps.PATIENT_INFO, steps, R.string.tutorial_step_1_body).next()
        create.findViewById<Button>(R.id.capture_resection_button).performClick()

        // The resection screen: tapping an area, then adding a length, each move one step on.
        val resection = Robolectric.buildActivity(ResectionAnomalyActivity::class.java,
            shadowOf(create).nextStartedActivity).setup().get()
        assertStep(resection, TutorialSteps.RESECTION_ANOMALY, steps, R.string.tutorial_step_2_resection_body).next()
        resection.findViewById<TextView>(R.id.jejunum_text).performClick()
        assertStep(resection, TutorialSteps.ADD_LENGTH, steps, R.string.tutorial_step_3_body).next()
        val lengthDialog = resection.supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")!!.requireView()
        // While the tutorial runs, the length dialog's close button is disabled, so the step is
        // left by entering a length and pressing done.
        assertFalse(lengthDialog.findViewById<ImageButton>(R.id.dialog_close_buttton).isEnabled)
        lengthDialog.findViewById<EditText>(R.id.dialog_item_add_edit).setText("20")
        lengthDialog.findViewById<ImageButton>(R.id.dialog_item_done_button).performClick()
        val edit = assertStep(resection, TutorialSteps.EDIT_LENGTH, steps, R.string.tutorial_step_4_body)

        // Exit resets the tutorial and the report and opens a fresh CreateRecordActivity.
        edit.requireView().findViewById<Button>(R.id.tutorial_exit_button).performClick()
        assertFalse(Tutorial.inTutorial)
        // Exit sets the counter back to 0 and clears the report, with isResidual null and no
        // measurements.
        assertEquals(0, Tutorial.currentStep)
        assertNull(PatientReport.isResidual)
        assertTrue(PatientReport.measurements.isEmpty())
        val fresh = shadowOf(resection).nextStartedActivity
        assertEquals(CreateRecordActivity::class.java.name, fresh.component!!.className)
        // With these two flags, an existing CreateRecordActivity in the task is reused and the
        // screens above it are dropped.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, fresh.flags)
    }

    @Test
    fun exitItemEndsTheTutorialAndStepsOnlyMoveForward() {
        Tutorial.inTutorial = true
        val create = Robolectric.buildActivity(CreateRecordActivity::class.java).setup().get()
        Tutorial.currentStep = 3
        // Asking for step 1 while at step 3 leaves the counter alone, while asking for the current
        // step 3 advances it to 4.
        create.showTutorialStep(1)
        assertEquals(3, Tutorial.currentStep)
        create.showTutorialStep(3)
        assertEquals(4, Tutorial.currentStep)

        shadowOf(create).clickMenuItem(R.id.exit_tutorial_button)
        assertFalse(Tutorial.inTutorial)
        // The menu exit finishes this activity as well as starting a new CreateRecordActivity.
        assertTrue(create.isFinishing)
        assertEquals(CreateRecordActivity::class.java.name, shadowOf(create).nextStartedActivity.component!!.className)
    }

    @Test
    fun additionalInfoInputsStillWorkWhileHighlighted() {
        Tutorial.inTutorial = true
        // Set to the go-to-report step so that AdditionalInfo opens on ADDITIONAL_INFO.
        Tutorial.currentStep = TutorialSteps.RESECTION_ANOMALY_GO_TO_REPORT.tutorialStep
        PatientReport.isResidual = false
        val info = Robolectric.buildActivity(AdditionalInfo::class.java).setup().get()
        assertStep(info, TutorialSteps.ADDITIONAL_INFO, info.getString(R.string.tutorial_title_steps),
            R.string.tutorial_step_16_body).next()
        info.findViewById<Button>(R.id.stoma_button).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The popup is answered through its listener, and choosing item 1 must store that item's
        // title as the stoma even while the screen is highlighted.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        assertEquals(popup.menu.getItem(1).title.toString(), PatientReport.stoma)
    }

    @Test
    fun everyStepHasABodyAndItsTitle() {
        // Tutorial mode stays off here, and a dialog is shown by hand for each step.
        val create = Robolectric.buildActivity(CreateRecordActivity::class.java).setup().get()
        val fm = create.supportFragmentManager
        PatientReport.isResidual = false
        for (step in TutorialSteps.values()) {
            Tutorial.currentStep = step.tutorialStep
            val dialog = TutorialDialogFragment()
            dialog.show(fm, "step")
            ShadowLooper.idleMainLooper()
            val body = dialog.text(R.id.tutorial_body_text)
            // Passing step.name as the message names the failing step.
            assertTrue(step.name, body.isNotBlank())
            // Only these three steps have their own title; every other step shares the steps
            // title.
            val title = when (step) {
                TutorialSteps.INTRO -> create.getString(R.string.tutorial_title, create.getString(R.string.tutorial_intro))
                TutorialSteps.REPORT_DONE -> create.getString(R.string.tutorial_residual_complete)
                TutorialSteps.RESIDUAL_STEP9 -> create.getString(R.string.tutorial_title, create.getString(R.string.tutorial_complete))
                else -> create.getString(R.string.tutorial_title_steps)
            }
            assertEquals(step.name, title, dialog.text(R.id.tutorial_title_text))
            dialog.dismiss()
        }

        // The loop ran with isResidual false; with it true, the RESECTION_ANOMALY step shows the
        // anomaly body instead.
        PatientReport.isResidual = true
        Tutorial.currentStep = TutorialSteps.RESECTION_ANOMALY.tutorialStep
        val anomaly = TutorialDialogFragment()
        anomaly.show(fm, "anomaly")
        ShadowLooper.idleMainLooper()
        assertEquals(html(create, R.string.tutorial_step_2_anomaly_body), anomaly.text(R.id.tutorial_body_text))
    }
}
