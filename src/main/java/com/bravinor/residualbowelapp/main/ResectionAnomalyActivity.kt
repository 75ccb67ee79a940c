/*
 * Records which parts of the bowel were removed (resection mode) or remain (residual mode,
 * PatientReport.isResidual true) for the shared PatientReport, either as per-area lengths entered
 * in a dialog or as colon percentage estimates. Every edit path works the same way. Dialog
 * dismissal, a percentage tap, the toggle group and select-all each write to
 * PatientReport.measurements or PatientReport.colonVisualEstimation, then call updateView or
 * updateVisualEstimationView, which rebuild the labels, selection flags, image enabled states and
 * drawables from that data. onCreate picks the mode, and with it the title, copy and imageState,
 * and onResume can force a mode while a tutorial runs. Tutorial highlighting is built lazily in
 * waitingForTutorialAction, which starts and cancels animators according to Tutorial.currentStep.
 */
package com.bravinor.residualbowelapp.main

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.google.android.material.button.MaterialButtonToggleGroup
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums.BowelArea
import com.bravinor.residualbowelapp.helpers.Enums.ReportProgress
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps
import com.bravinor.residualbowelapp.helpers.Enums.VisualEstimationPercentages
import com.bravinor.residualbowelapp.helpers.TutorialObjectAnimator
import com.bravinor.residualbowelapp.helpers.UserSettings
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly
import com.bravinor.residualbowelapp.models.PatientVisualResectionAnomaly
import com.bravinor.residualbowelapp.models.Tutorial

/**
 * Implements both dialog listener interfaces, so the area dialog hands its edited data back
 * through onDialogDismiss and reports finished tutorial actions through
 * onTutorialActionDoneInDialogFragment.
 */
class ResectionAnomalyActivity :
    RBAMenuActivity(),
    ResectionAnomalyDialogFragment.ResectionAnomalyDialogListener,
    TutorialDialogFragment.TutorialDialogFragmentListener {

    /**
     * Set to true only at the end of setupTutorialAnimations, so waitingForTutorialAction builds
     * the animators once and reuses them on later steps.
     */
    private var animationsSet: Boolean = false

    private lateinit var duodenumTextView: TextView
    private lateinit var jejunumTextView: TextView
    private lateinit var ileumTextView: TextView
    private lateinit var ascendingColonTextView: TextView
    private lateinit var transverseColonTextView: TextView
    private lateinit var descendingColonTextView: TextView
    private lateinit var sigmoidColonTextView: TextView

    /**
     * Holds only the four colon labels, the group that toggleTextViews hides in visual estimation
     * mode; the duodenum, jejunum and ileum labels stay visible in both modes.
     */
    private lateinit var colonTextViews: ArrayList<TextView>

    private lateinit var measurementButton: Button
    private lateinit var visualEstimationButton: Button

    private lateinit var duodenumImageView: ImageView
    private lateinit var jejunumImageView: ImageView
    private lateinit var ileumImageView: ImageView
    private lateinit var ascendingColonImageView: ImageView
    private lateinit var transverseColonImageView: ImageView
    private lateinit var descendingColonImageView: ImageView
    private  lateinit var sigmoidColonImageView: ImageView

    private lateinit var visual25PercentTextView: TextView
    private lateinit var visual50PercentTextView: TextView
    private lateinit var visual60PercentTextView: TextView
    private lateinit var visual75PercentTextView: TextView
    private lateinit var visual100PercentTextView: TextView

    /**
     * The five percentage labels, shown and enabled only in visual estimation mode.
     */
    private lateinit var visualPercentageTextViews: ArrayList<TextView>

    private lateinit var measurementEstimationButtonGroup: MaterialButtonToggleGroup
    /**
     * Kept as a field so checkMeasurementEstimationButton can remove and re-add this exact
     * instance; it must be assigned before the first call to that method, or the lateinit access
     * throws.
     */
    private lateinit var  measurementEstimationButtonGroupOnButtonCheckedListener: MaterialButtonToggleGroup.OnButtonCheckedListener

    private lateinit var bodyText: TextView
    private lateinit var reportButton: ImageButton
    /**
     * Visible only in residual mode; onResidualSelectAllClicked keeps its text and selected state
     * in step with PatientReport.hasFullSmallBowel.
     */
    private lateinit var residualSelectAllButton: TextView

    /**
     * Written only by the ILEUM branch of updateView, always as one of 0.25, 0.5, 0.75 or 1.0, and
     * read by the two ascending colon image methods; it keeps its last value when the ileum has no
     * entries, but those readers only consult it when an ileum measurement exists.
     */
    private var ileumPercent: Double = 0.0



    /**
     * False in resection mode and true in residual mode. Image views take this value as isEnabled
     * when their area has data and the inverse when it has none, so the enabled state that the
     * drawables can react to is inverted between the modes.
     */
    private var imageState:Boolean=false

    /**
     * Message for the confirmation shown before switching to visual estimation; chosen per mode in
     * onCreate and replaced in onResume for the residual tutorial step.
     */
    private var visualEstimationResectionAnomalyCopy: String? = null

    /**
     * HTML text for the instruction label; set per mode, then rendered through Html.fromHtml.
     */
    private var bodyCopy: String = ""



    /**
     * Order matters here: every view and list is looked up and the toggle listener registered
     * before the mode branch, because that branch and the dialogs it may show call
     * checkMeasurementEstimationButton and onVisualEstimationButtonClicked, which use those
     * fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resection_anomaly)

        // Load user settings from a store.
        UserSettings.load(this)
        // Looked up early because the mode branch below sets its visibility.
        residualSelectAllButton = findViewById<TextView>(R.id.residual_select_all_button)



        // Initialize toolbar.
        setSupportActionBar(findViewById(R.id.resection_toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        // At this point title is still the activity's default; the mode branch changes it and the
        // toolbar text is written again after it.
        findViewById<TextView>(R.id.resection_toolbar_title).text = title



        // Initialize bowel text views and show the dialog when clicked.
        duodenumTextView = findViewById(R.id.duodenum_text)
        // All seven area labels start enabled; toggleTextViews later enables or disables only the
        // colon group together with its visibility.
        duodenumTextView.isEnabled = true
        // Every area label shares one handler, which tells the areas apart by view id.
        duodenumTextView.setOnClickListener {
            showResectionAnomalyDialog(it)
        }
        jejunumTextView = findViewById(R.id.jejunum_text)
        jejunumTextView.isEnabled = true
        jejunumTextView.setOnClickListener {
            showResectionAnomalyDialog(it)
        }

        ileumTextView = findViewById(R.id.ileum_text)
        ileumTextView.isEnabled = true
        ileumTextView.setOnClickListener {
            showResectionAnomalyDialog(it)
        }

        ascendingColonTextView = findViewById(R.id.ascending_colon_text)
        ascendingColonTextView.isEnabled = true
        ascendingColonTextView.setOnClickListener {
            showResectionAnomalyDialog(it)
        }

        transverseColonTextView = findViewById(R.id.transverse_colon_text)
        transverseColonTextView.isEnabled = true
        transverseColonTextView.setOnClickListener {
            showResectionAnomalyDialog(it)

        }

        descendingColonTextView = findViewById(R.id.descending_colon_text)
        descendingColonTextView.isEnabled = true
        descendingColonTextView.setOnClickListener {
            showResectionAnomalyDialog(it)

        }

        sigmoidColonTextView = findViewById(R.id.sigmoid_colon_text)
        sigmoidColonTextView.isEnabled = true
        sigmoidColonTextView.setOnClickListener {
            showResectionAnomalyDialog(it)

        }

        // Each percentage label passes its own isSelected, which updateVisualEstimationView last
        // set from the report, so true means the value is already stored and this tap removes it.
        visual25PercentTextView=findViewById(R.id.visual_25_percent_text)
        visual25PercentTextView.setOnClickListener {
            setVisualEstimationSelection(VisualEstimationPercentages.PERCENT_25, it.isSelected)
            // During the tutorial, a tap at or before the visual-selection step re-shows that
            // step.
            if(Tutorial.currentStep <= TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep) {
                super.showTutorialStep(TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep)
            }
            else if (Tutorial.currentStep == TutorialSteps.RESIDUAL_STEP5.tutorialStep) {
                super.showTutorialStep(TutorialSteps.RESIDUAL_STEP5.tutorialStep)
            }
        }
        visual50PercentTextView=findViewById(R.id.visual_50_percent_text)
        visual50PercentTextView.setOnClickListener {
            setVisualEstimationSelection(VisualEstimationPercentages.PERCENT_50, it.isSelected)
            if(Tutorial.currentStep <= TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep) {
                super.showTutorialStep(TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep)
            } else {
                super.showTutorialStep(TutorialSteps.RESIDUAL_STEP5.tutorialStep)
            }
        }
        visual60PercentTextView=findViewById(R.id.visual_60_percent_text)
        visual60PercentTextView.setOnClickListener {
            setVisualEstimationSelection(VisualEstimationPercentages.PERCENT_60, it.isSelected)
            if(Tutorial.currentStep <= TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep) {
                super.showTutorialStep(TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep)
            } else {
                super.showTutorialStep(TutorialSteps.RESIDUAL_STEP5.tutorialStep)
            }
        }
        visual75PercentTextView=findViewById(R.id.visual_75_percent_text)
        visual75PercentTextView.setOnClickListener {
            setVisualEstimationSelection(VisualEstimationPercentages.PERCENT_75, it.isSelected)
            if (Tutorial.currentStep <= TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep) {
                super.showTutorialStep(TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep)
            } else {
                super.showTutorialStep(TutorialSteps.RESIDUAL_STEP5.tutorialStep)
            }
        }
        visual100PercentTextView=findViewById(R.id.visual_100_percent_text)
        visual100PercentTextView.setOnClickListener {
            setVisualEstimationSelection(VisualEstimationPercentages.PERCENT_100, it.isSelected)
            if(Tutorial.currentStep <= TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep) {
                super.showTutorialStep(TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep)
            } else {
                super.showTutorialStep(TutorialSteps.RESIDUAL_STEP5.tutorialStep)
            }
        }

        // The image views get no click handling here; the update methods only change their
        // isEnabled state and drawable.
        duodenumImageView = findViewById(R.id.img_duodenun)
        jejunumImageView = findViewById(R.id.img_jejunum)
        ileumImageView = findViewById(R.id.img_ileum)
        ascendingColonImageView = findViewById(R.id.img_ascending_colon)
        transverseColonImageView = findViewById(R.id.img_transverse_colon)
        descendingColonImageView = findViewById(R.id.img_descending_colon)
        sigmoidColonImageView=findViewById(R.id.img_sigmoid_colon )


        colonTextViews = arrayListOf(
            ascendingColonTextView,
            transverseColonTextView,
            descendingColonTextView,
            sigmoidColonTextView)

        visualPercentageTextViews = arrayListOf(
            visual25PercentTextView,
            visual50PercentTextView,
            visual60PercentTextView,
            visual75PercentTextView,
            visual100PercentTextView)



        // The group's two buttons decide which label set is visible: colon lengths for
        // measurement, or percentages for visual estimation.
        measurementEstimationButtonGroup = findViewById(R.id.resection_anomaly_measurement_estimation_button_group)
        measurementButton = findViewById(R.id.resection_anomaly_measurement_button)
        visualEstimationButton = findViewById(R.id.resection_anomaly_visual_estimation_button)

        measurementEstimationButtonGroupOnButtonCheckedListener =
            MaterialButtonToggleGroup.OnButtonCheckedListener { _, checkedId, isChecked ->
                if (isChecked) {
                    if (checkedId == measurementButton.id) {
                        onMeasurementButtonClicked()
                    } else if (checkedId == visualEstimationButton.id) {
                        // Switching to visual estimation replaces the colon measurements, so ask first.
                        val builder = AlertDialog.Builder(this)
                        builder.setMessage(visualEstimationResectionAnomalyCopy)
                        builder.setPositiveButton(R.string.yes) { dialog, id ->
                            clearColonMeasurementsFromReport()
                            onVisualEstimationButtonClicked()
                        }
                        builder.setNegativeButton(R.string.no) { dialog, id ->
                            checkMeasurementEstimationButton(measurementButton.id)
                        }
                        builder.create().show()
                    }
                }
            }
        // The toggle listener does the inline one's job and adds the data-loss dialogs and their
        // "don't ask again" settings, so it is the one registered.
        measurementEstimationButtonGroupOnButtonCheckedListener = ResectionAnomalyToggleListener(this)
        // From here on, every programmatic check of a button must go through
        // checkMeasurementEstimationButton so that this listener does not react to it.
        measurementEstimationButtonGroup.addOnButtonCheckedListener(measurementEstimationButtonGroupOnButtonCheckedListener)



        reportButton = findViewById(R.id.resection_anomaly_report_button)

        // isResidual is compared to true, so both null and false lead to resection mode; the else
        // branch then makes it false explicitly.
        if (PatientReport.isResidual == true) {
            setTitle(getString(R.string.anomaly_data))
            bodyCopy = getString(R.string.please_select_area_of_anomaly)
            visualEstimationResectionAnomalyCopy = getString(R.string.switch_to_visual_estimation_popup_anomaly)
            // onCreate starts from false, so flipping the value sets it true.
            imageState=!imageState
            residualSelectAllButton.visibility = View.VISIBLE
            // The intro dialog is optional. OK and "OK, not again" both switch to visual
            // estimation, and the second also saves the opt-out; with dialogs turned off, the
            // switch happens at once.
            if (UserSettings.userShowResidualDialogs) {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.residual_intro_dialog))
                builder.setPositiveButton(R.string.ok) { dialog, id ->
                    checkMeasurementEstimationButton(R.id.resection_anomaly_visual_estimation_button)
                    onVisualEstimationButtonClicked()
                }
                builder.setNeutralButton(R.string.oknotagain) { dialog, id ->
                    checkMeasurementEstimationButton(R.id.resection_anomaly_visual_estimation_button)
                    onVisualEstimationButtonClicked()
                    UserSettings.userShowResidualDialogs = false
                    UserSettings.save(this)
                }
                builder.create().show()
            } else {
                // Same switch as the dialog buttons, done immediately because the user opted out
                // of the intro dialog.
                checkMeasurementEstimationButton(R.id.resection_anomaly_visual_estimation_button)
                onVisualEstimationButtonClicked()
            }
        } else{
            PatientReport.isResidual = false // Assume resection if unspecified
            setTitle(getString(R.string.resection_data))
            bodyCopy = getString(R.string.please_select_area_of_resection)
            visualEstimationResectionAnomalyCopy = getString(R.string.switch_to_visual_estimation_popup_resection)
            // The select-all control applies only to residual mode.
            residualSelectAllButton.visibility = View.GONE
        }
        // The branch above sets the mode's title, so the toolbar text is set again from it here.
        findViewById<TextView>(R.id.resection_toolbar_title).text = title
        bodyText = findViewById(R.id.resection_anomaly_body_text)
        // bodyCopy is parsed as HTML, so markup in the string resources is rendered rather than
        // shown as text.
        bodyText.text = Html.fromHtml(bodyCopy, Html.FROM_HTML_MODE_COMPACT)

        // Draws every area from the report before the mode is chosen, which also refreshes the
        // percentage labels when visual estimates already exist.
        updateView()

        // Residual mode or any stored visual estimate opens visual mode. The labels are toggled
        // directly instead of through onVisualEstimationButtonClicked, so no tutorial step is
        // shown here. In the else branch toggleTextViews is not called, so the labels keep their
        // current visibility.
        if (PatientReport.colonVisualEstimation.size > 0 || PatientReport.isResidual == true) {
            toggleTextViews(visualPercentageTextViews, true)
            toggleTextViews(colonTextViews, false)
            checkMeasurementEstimationButton(R.id.resection_anomaly_visual_estimation_button)
            updateVisualEstimationView()
        } else {
            checkMeasurementEstimationButton(R.id.resection_anomaly_measurement_button)

        }

    }
    /**
     * The tutorial handling runs before super.onResume. Any tutorial step other than
     * RESECTION_ANOMALY_DONE and RESIDUAL_STEP1 resets the screen to the start of the resection
     * tutorial. RESIDUAL_STEP1 puts the screen into residual mode the same way onCreate does, but
     * without the intro dialog.
     */
    override fun onResume() {
        val currentTutStep = Tutorial.currentStep
        if (Tutorial.inTutorial){
            if (currentTutStep != TutorialSteps.RESECTION_ANOMALY_DONE.tutorialStep &&
                currentTutStep != TutorialSteps.RESIDUAL_STEP1.tutorialStep){
                // Rewinds the tutorial to the resection step, because the state it expects is
                // rebuilt below.
                super.setTutorialStep(TutorialSteps.RESECTION_ANOMALY.tutorialStep)

                // close length fragment if it is open
                val thisFragment = supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
                // Removes the area dialog by the tag it was shown with, so a dialog left open from
                // an earlier step does not stay over the reset screen.
                if (thisFragment != null) supportFragmentManager.beginTransaction().remove(thisFragment).commit()

                // Visual estimates are cleared and the measurement button checked with the
                // listener detached, so the measurement-mode tutorial starts from a clean colon
                // state without any confirmation dialog.
                clearColonVisualEstimationFromReport()
                checkMeasurementEstimationButton(R.id.resection_anomaly_measurement_button)
                onMeasurementButtonClicked()

            } else if (currentTutStep == TutorialSteps.RESIDUAL_STEP1.tutorialStep) {
                // Mirrors the residual branch of onCreate. imageState is assigned true here rather
                // than flipped, so it is correct however often onResume runs.
                super.setTutorialStep(TutorialSteps.RESIDUAL_STEP1.tutorialStep)
                PatientReport.isResidual = true
                imageState=true
                visualEstimationResectionAnomalyCopy = getString(R.string.switch_to_visual_estimation_popup_anomaly)
                residualSelectAllButton.visibility = View.VISIBLE
                // Old visual estimates are dropped before switching to visual mode, so the
                // residual tutorial starts with no percentage selected.
                clearColonVisualEstimationFromReport()
                onVisualEstimationButtonClicked()
                setTitle(getString(R.string.anomaly_data))
                bodyCopy = getString(R.string.please_select_area_of_anomaly)
                findViewById<TextView>(R.id.resection_toolbar_title).text = title
                bodyText.text = Html.fromHtml(bodyCopy, Html.FROM_HTML_MODE_COMPACT)
                // Redraws the images with the new imageState, since their enabled state depends on
                // it.
                updateView()

            }
        }
        super.onResume()
        // These fields start as empty animators at construction, so cancelling is possible before
        // setupTutorialAnimations has ever run; it stops highlights left running by a previous
        // step.
        bowelSectionsAnimationSet.cancel()
        measurementEstimationButtonGroupAnimation.cancel()
        reportButtonAnimation.cancel()
    }

    fun checkMeasurementEstimationButton(buttonId: Int) {
        // We need to remove the OnButtonCheckedListener to prevent getting caught in a loop
        // between onButtonChecked and onClick.
        Log.v("KAI", "in check measure function")
        // check fires OnButtonCheckedListener callbacks, so without the remove and re-add, a
        // programmatic switch would trigger the listener's dialogs and clears.
        measurementEstimationButtonGroup.removeOnButtonCheckedListener(measurementEstimationButtonGroupOnButtonCheckedListener)
        measurementEstimationButtonGroup.check(buttonId)
        measurementEstimationButtonGroup.addOnButtonCheckedListener(measurementEstimationButtonGroupOnButtonCheckedListener)
    }

    /**
     * Changes visibility only; callers that must drop data, such as onResume, clear the report
     * themselves first.
     */
    fun onMeasurementButtonClicked() {
        // Show the colon section text views and hide the visual estimation ones.
        toggleTextViews(visualPercentageTextViews, false)
        toggleTextViews(colonTextViews, true)
    }

    /**
     * Changes visibility, then asks the base class for the visual-estimation tutorial step; this
     * happens on every switch into visual mode, including the one made from onCreate in residual
     * mode.
     */
    fun onVisualEstimationButtonClicked() {
        // Show the visual estimation text views and hide the colon section ones.
        toggleTextViews(visualPercentageTextViews, true)
        toggleTextViews(colonTextViews, false)
        super.showTutorialStep(TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION.tutorialStep)

    }

    /**
     * Clears the colon lengths in the report, then redraws so the labels, images and report button
     * reflect the removal.
     */
    fun clearColonMeasurementsFromReport() {
        PatientReport.clearColonMeasurements()
        updateView()
    }


    /**
     * Same pattern for the percentage estimates; updateVisualEstimationView resets every
     * percentage label and colon image before reapplying the, now empty, list.
     */
    fun clearColonVisualEstimationFromReport() {
        PatientReport.clearColonVisualEstimation()
        updateVisualEstimationView()
    }

    /**
     * Toggles one percentage in the report. Example: the report holds 25 and 50; tapping the
     * selected 50 label rebuilds the list as [25], and tapping the unselected 75 label appends 75,
     * giving [25, 50, 75]. The append path relies on isSelected matching the report, which the
     * redraw at the end keeps true.
     */
    private fun setVisualEstimationSelection(percentage: VisualEstimationPercentages, isSelected: Boolean) {
        val visualResection = PatientVisualResectionAnomaly(percentage, true)

        if (isSelected) {
            // The removal path builds a new list without the tapped percentage, recreating each
            // kept entry with the flag set to true, and swaps it into the report.
            val newRes = ArrayList<PatientVisualResectionAnomaly>()
            for (estimation in PatientReport.colonVisualEstimation) {
                if (estimation.percentage != percentage) {
                    newRes.add(PatientVisualResectionAnomaly(estimation.percentage, true))
                }
            }

            PatientReport.colonVisualEstimation = newRes

        } else {
            PatientReport.colonVisualEstimation.add(visualResection)
        }
        updateVisualEstimationView()

    }

    /**
     * Resets all five percentage labels and four colon images to their default state, then marks
     * each stored percentage. The mapping is 25 to ascending, 50 and 60 to transverse, 75 to
     * descending and 100 to sigmoid. Last, the ascending image is chosen by the ileum-aware
     * method. Stored percentages override any enabled state the colon measurements gave these
     * images in updateView.
     */
    private fun updateVisualEstimationView() {
        // Runs first, so the button reflects visual estimates even when no length measurements
        // exist.
        updateReportButtonState()
        visual25PercentTextView.isSelected=false
        visual50PercentTextView.isSelected=false
        visual60PercentTextView.isSelected=false
        visual75PercentTextView.isSelected=false
        visual100PercentTextView.isSelected=false
        // The default for each colon image is the "no data" state, !imageState; each stored
        // percentage below flips its image to imageState.
        ascendingColonImageView.isEnabled = !imageState
        transverseColonImageView.isEnabled = !imageState
        descendingColonImageView.isEnabled = !imageState
        sigmoidColonImageView.isEnabled = !imageState

        // The default drawables are restored because the transverse and ascending images may have
        // been replaced by specific drawables on an earlier pass.
        ascendingColonImageView.setImageResource(R.drawable.img_ascending_states)
        transverseColonImageView.setImageResource(R.drawable.img_transverse_states)
        descendingColonImageView.setImageResource(R.drawable.img_descending_states)
        sigmoidColonImageView.setImageResource(R.drawable.img_sigmoid_states)


        for (res in PatientReport.colonVisualEstimation){
            when (res.percentage){
                VisualEstimationPercentages.PERCENT_25 -> {
                    visual25PercentTextView.isSelected=true
                        ascendingColonImageView.isEnabled=imageState
                }
                VisualEstimationPercentages.PERCENT_50 -> {
                    visual50PercentTextView.isSelected=true
                    transverseColonImageView.isEnabled=imageState
                    // The transverse drawable depends on whether 50, 60 or both are stored, so it
                    // is recomputed whenever either appears; with both present it is set twice to
                    // the same result.
                    if(PatientReport.isResidual == true){setTColonResidualImages() }else{setTColonResectionImages() }

                }
                VisualEstimationPercentages.PERCENT_60 -> {
                    visual60PercentTextView.isSelected=true
                    transverseColonImageView.isEnabled=imageState
                    if(PatientReport.isResidual == true){setTColonResidualImages() }else{setTColonResectionImages() }

                }
                VisualEstimationPercentages.PERCENT_75 -> {
                    visual75PercentTextView.isSelected=true
                        descendingColonImageView.isEnabled=imageState

                }
                VisualEstimationPercentages.PERCENT_100 -> {
                    visual100PercentTextView.isSelected=true
                    sigmoidColonImageView.isEnabled=imageState
                }
                else -> {}
            }

        }
        // Runs after the loop so the ascending drawable, which depends on the 25 percent estimate
        // and on ileumPercent, replaces the default set at the reset above.
        if(PatientReport.isResidual == true){setResidualIliumAColonImages() }else{setIliumAColonImages() }

    }

    /**
     * Sets isEnabled together with visibility, so hidden labels also stop reacting to input.
     */
    private fun toggleTextViews(viewList: ArrayList<TextView>, state: Boolean) {
        // Show or hide the bowel detail text views.
        for (view in viewList) {
            view.visibility = if (state) View.VISIBLE else View.GONE
            view.isEnabled = state
        }
    }

    /**
     * Any view id other than the six listed maps to SIGMOID_COLON, which is the id the sigmoid
     * label has. The dialog gets the area's display name and the enum itself, and it is shown
     * under the tag that onResume and waitingForTutorialAction look it up by.
     */
    private fun showResectionAnomalyDialog(view: View) {
        // Create a new resection dialog and open it.
        val bowelArea = when (view.id) {
            R.id.duodenum_text -> BowelArea.DUODENUM
            R.id.jejunum_text -> BowelArea.JEJUNUM
            R.id.ileum_text -> BowelArea.ILEUM
            R.id.ascending_colon_text -> BowelArea.ASCENDING_COLON
            R.id.transverse_colon_text -> BowelArea.TRANSVERSE_COLON
            R.id.descending_colon_text -> BowelArea.DESCENDING_COLON
            else -> BowelArea.SIGMOID_COLON
        }
        val dialog = ResectionAnomalyDialogFragment()
        val bundle = Bundle()
        bundle.putString("sectionName", getString(bowelArea.stringResId))
        bundle.putSerializable("resectionArea", bowelArea)
        PatientReport.filterMeasurementsByArea(bowelArea)
        dialog.arguments = bundle
        dialog.show(supportFragmentManager, "resection_anomaly_dialog")


        // Steps up to RESECTION_ANOMALY re-show that step; any later step is treated as the
        // residual tutorial and shows RESIDUAL_STEP1.
        if(Tutorial.currentStep <= TutorialSteps.RESECTION_ANOMALY.tutorialStep) {
            super.showTutorialStep(TutorialSteps.RESECTION_ANOMALY.tutorialStep)
        } else {
            super.showTutorialStep(TutorialSteps.RESIDUAL_STEP1.tutorialStep)
        }

    }

    /**
     * Replaces all of the area's entries with the dialog's edited list. Example: measurements
     * [DUODENUM 10, JEJUNUM 30, JEJUNUM 20]; the jejunum dialog returns [JEJUNUM 45], giving
     * [DUODENUM 10, JEJUNUM 45]. An empty dialog list removes the area entirely. The cast throws
     * if any other DialogFragment type is passed.
     */
    override fun onDialogDismiss(dialog: DialogFragment) {
        // Filter out this area's current data, then add it back to keep un-edited data.
        val thisDialog = dialog as ResectionAnomalyDialogFragment
        val currentArea = PatientReport.filterMeasurementsByArea(thisDialog.bowelArea)
        PatientReport.measurements.removeAll(currentArea)
        PatientReport.measurements.addAll(thisDialog.data)

        // Redraws everything, since one area's lengths can change the jejunum and ileum buckets,
        // ileumPercent and the ascending colon image.
        updateView()
    }

    override fun onTutorialActionDoneInDialogFragment(stepCompleted: Int) {
        super.showTutorialStep(stepCompleted)
    }

    // Filters the total list of resection measurements for measurements from the requested area.
    private fun filterMeasurements(bowelArea: BowelArea): ArrayList<PatientResectionAnomaly> {
        // Returns a new list in report order, empty when the area has no entries; updateView uses
        // its size to choose between the "no data" and "has data" branches.
        return ArrayList(PatientReport.measurements.filter { it.area == bowelArea })
    }

    /**
     * Resection-mode ascending colon drawable. The colon counts as removed when it has a length
     * entry or a 25 percent estimate, and the ileum bucket refines the choice only when the ileum
     * has an entry. Example: ascending measured and ileum bucket 0.5 gives img_ascending_grey. Not
     * removed with ileum bucket 0.25 falls to img_ascending_selected.
     */
    private fun setIliumAColonImages(){
        val hasResectedAColon = PatientReport.measurements.any { it.area == BowelArea.ASCENDING_COLON }
        val hasEstimatedIleum = PatientReport.measurements.any { it.area == BowelArea.ILEUM }
        val hasResectedAColonWithV = PatientReport.colonVisualEstimation.size > 0 && PatientReport.colonVisualEstimation.any {it.percentage == VisualEstimationPercentages.PERCENT_25}

        if(hasResectedAColon ||  hasResectedAColonWithV) {
            // Exact equality on doubles works here because ileumPercent is only ever assigned
            // these literal constants.
            if(hasEstimatedIleum && (ileumPercent==0.75)){
                ascendingColonImageView.setImageResource(R.drawable.img_acolon_noillium_topgray)
            }else if(hasEstimatedIleum && (ileumPercent == 0.5)){
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_grey)
            }else if(hasEstimatedIleum && (ileumPercent==1.0)){
                ascendingColonImageView.setImageResource(R.drawable.img_acolon_noilium)
            }else{
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_grey)
            }
        } else{
            if(hasEstimatedIleum && (ileumPercent==0.75)){
                ascendingColonImageView.setImageResource(R.drawable.img_acolon_topgray)
            }else if(hasEstimatedIleum && (ileumPercent == 1.0)){
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_ilium)
            }else{
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_selected)
            }
        }
    }
    /**
     * Residual-mode counterpart with the same inputs and decision shape but different drawables.
     * Example: ascending has a 25 percent estimate and ileum bucket 1.0 gives
     * img_ascending_selected. No colon data with no ileum entry gives img_ascending_no_ilium.
     */
    private fun setResidualIliumAColonImages(){
        val hasResectedAColon = PatientReport.measurements.any { it.area == BowelArea.ASCENDING_COLON }
        val hasREstimatedIleum = PatientReport.measurements.any { it.area == BowelArea.ILEUM }
        val hasResectedAColonWithV = PatientReport.colonVisualEstimation.size > 0 && PatientReport.colonVisualEstimation.any {it.percentage == VisualEstimationPercentages.PERCENT_25}

        if(hasResectedAColon || hasResectedAColonWithV) {
            if(hasREstimatedIleum && (ileumPercent==0.75)){
                ascendingColonImageView.setImageResource(R.drawable.img_acolon_bottomgray)
            }else if(hasREstimatedIleum && (ileumPercent == 0.5)){
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_ilium)
            }else if(hasREstimatedIleum && (ileumPercent==1.0)){
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_selected)
            }else{
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_ilium)
            }
        } else{
            if(hasREstimatedIleum && (ileumPercent==0.75)){
                ascendingColonImageView.setImageResource(R.drawable.img_acolon_noillium_bottomgray)
            }else if(hasREstimatedIleum && (ileumPercent == 1.0)){
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_grey)
            }else{
                ascendingColonImageView.setImageResource(R.drawable.img_ascending_no_ilium)
            }
        }
    }

    /**
     * Called only when 50 or 60 is stored: both present gives img_transverse_grey, only 50 gives
     * img_transverse_60_percent and only 60 gives img_transverse_50_percent.
     */
    private fun setTColonResectionImages(){
        val has50 = PatientReport.colonVisualEstimation.any { it.percentage == VisualEstimationPercentages.PERCENT_50 }
        val has60 = PatientReport.colonVisualEstimation.any { it.percentage == VisualEstimationPercentages.PERCENT_60 }
        if(has50 && has60){
            transverseColonImageView.setImageResource(R.drawable.img_transverse_grey)
        }
        else if(has50){
            transverseColonImageView.setImageResource(R.drawable.img_transverse_60_percent)
        }
        else if(has60){
            transverseColonImageView.setImageResource(R.drawable.img_transverse_50_percent)
        }


    }
    /**
     * Residual counterpart: both present gives img_transverse_selected, only 50 gives
     * img_transverse_50_percent and only 60 gives img_transverse_60_percent.
     */
    private fun setTColonResidualImages(){
        val has50 = PatientReport.colonVisualEstimation.any { it.percentage == VisualEstimationPercentages.PERCENT_50 }
        val has60 = PatientReport.colonVisualEstimation.any { it.percentage == VisualEstimationPercentages.PERCENT_60 }
        if(has50 && has60){
            transverseColonImageView.setImageResource(R.drawable.img_transverse_selected)
        }
        else if(has50){
            transverseColonImageView.setImageResource(R.drawable.img_transverse_50_percent)
        }
        else if(has60){
            transverseColonImageView.setImageResource(R.drawable.img_transverse_60_percent)
        }


    }

    /**
     * Rebuilds every area label and image from PatientReport.measurements. Each label is the area
     * name followed by one R.string.resection_area_values formatting per entry, nested, so lengths
     * 30 then 20 give format(format(name, 30), 20). Colon images are later overridden by visual
     * estimates, and the ascending image is chosen last.
     */
    private fun updateView() {
        // Set bowel section text details to show estimations in this area.
        val bowelAreas = BowelArea.values()
        // Runs first, so the button and reportProgress follow the current data even if nothing
        // else changes.
        updateReportButtonState()

        for (area in bowelAreas) {
            val areaName = getString(area.stringResId)
            val filteredMeasurements = filterMeasurements(area)
            // Reset for each area, so jejunum and ileum totals are measured separately despite the
            // name.
            var totalSmallBowel = 0.0
            when (area) {

                BowelArea.DUODENUM -> {
                    if (filteredMeasurements.size == 0) {
                        duodenumTextView.text = areaName
                        duodenumTextView.isSelected = false
                        duodenumImageView.isEnabled = !imageState
                    } else {
                        duodenumTextView.text = areaName

                        for (measurement in filteredMeasurements) {
                            // Select-all stores placeholder entries of exactly 0.00001f, which
                            // fail this strict test, so they add no length text yet still mark the
                            // label selected.
                            if (measurement.length > 0.00001f) {

                                duodenumTextView.text = getString(
                                    R.string.resection_area_values, duodenumTextView.text, measurement.length
                                )
                            }
                            duodenumImageView.isEnabled = imageState
                            duodenumTextView.isSelected = true
                        }
                    }
                }
                BowelArea.JEJUNUM -> {
                    if (filteredMeasurements.size == 0) {
                        jejunumTextView.text = areaName
                        jejunumTextView.isSelected = false
                        jejunumImageView.setImageResource(R.drawable.img_jejunum_states)
                        jejunumImageView.isEnabled = !imageState
                    } else {
                        jejunumTextView.text = areaName
                        for (measurement in filteredMeasurements) {
                            if (measurement.length > 0.00001f) {
                                totalSmallBowel += measurement.length
                                jejunumTextView.text = getString(
                                    R.string.resection_area_values, jejunumTextView.text, measurement.length
                                )
                            }
                            jejunumTextView.isSelected = true
                        }
                        // The jejunum is taken as 55 percent of the patient's small bowel length.
                        // Example: 400 gives 220, with bucket limits 82.5, 137.5 and 192.5; a
                        // total of 80 picks the 25 drawable, 130 the 50 drawable and 190 the 75
                        // drawable. Above 192.5, the full-area default is shown with isEnabled set
                        // to imageState.
                        val smallBowelLength = PatientReport.patientInformation.getSmallBowelLength()
                        val jejunumLength = 0.55 * smallBowelLength
                        if (totalSmallBowel > 0.00001f) {
                            if (totalSmallBowel  <= 0.375*jejunumLength){
                                if(PatientReport.isResidual == true){
                                    jejunumImageView.setImageResource(R.drawable.img_jejunum_25pink)
                                }else{
                                    jejunumImageView.setImageResource(R.drawable.img_jejunum_25grey)
                                }
                            }
                            else if (totalSmallBowel  <= 0.625*jejunumLength){
                                if(PatientReport.isResidual == true){
                                    jejunumImageView.setImageResource(R.drawable.img_jejunum_50pink)
                                }else{
                                    jejunumImageView.setImageResource(R.drawable.img_jejunum_50grey)
                                }

                            }
                            else if (totalSmallBowel  <= 0.875*jejunumLength){
                                if(PatientReport.isResidual == true){
                                    jejunumImageView.setImageResource(R.drawable.img_jejunum_75pink)
                                }else{
                                    jejunumImageView.setImageResource(R.drawable.img_jejunum_75grey)
                                }

                            }
                            else{
                                jejunumImageView.setImageResource(R.drawable.img_jejunum_states)
                                jejunumImageView.isEnabled = imageState
                            }
                        } else{
                            jejunumImageView.setImageResource(R.drawable.img_jejunum_states)
                            jejunumImageView.isEnabled = imageState
                        }

                    }
                }
                BowelArea.ILEUM -> {
                    if (filteredMeasurements.size == 0) {
                        ileumTextView.text = areaName
                        ileumTextView.isSelected = false
                        ileumImageView.setImageResource(R.drawable.img_ileum_states)
                        ileumImageView.isEnabled = !imageState
                    } else {
                        ileumTextView.text = areaName
                        for (measurement in filteredMeasurements) {
                            if (measurement.length > 0.00001f) {
                                totalSmallBowel += measurement.length
                                ileumTextView.text = getString(
                                    R.string.resection_area_values, ileumTextView.text, measurement.length
                                )
                            }
                            ileumTextView.isSelected = true
                        }
                        val smallBowelLength = PatientReport.patientInformation.getSmallBowelLength()
                        // The ileum is taken as 45 percent of the small bowel length, and the
                        // bucket is stored in ileumPercent. Example: 400 gives 180, with limits
                        // 67.5, 112.5 and 157.5; a total of 60 gives 0.25, 100 gives 0.5, 150
                        // gives 0.75 and 170 gives 1.0.
                        val ileumLength = 0.45*smallBowelLength
                        if (totalSmallBowel > 0.00001f) {

                            if (totalSmallBowel  <= 0.375*ileumLength){
                                ileumPercent=0.25
                                if(PatientReport.isResidual == true){
                                    ileumImageView.setImageResource(R.drawable.img_ileum_50pink)
                                }else {
                                    ileumImageView.setImageResource(R.drawable.img_ileum_50grey)
                                }
                            }
                            else if (totalSmallBowel <= 0.625*ileumLength){
                                ileumPercent = 0.5
                                ileumImageView.setImageResource(R.drawable.img_ileum_states)
                                ileumImageView.isEnabled = imageState
                            }

                            else if (totalSmallBowel <= 0.875*ileumLength){
                                ileumPercent = 0.75
                                ileumImageView.setImageResource(R.drawable.img_ileum_states)
                                ileumImageView.isEnabled = imageState
                            }

                            else{
                                ileumPercent = 1.0
                                ileumImageView.setImageResource(R.drawable.img_ileum_states)
                                ileumImageView.isEnabled = imageState
                            }
                        } else{
                            ileumImageView.setImageResource(R.drawable.img_ileum_states)
                            ileumImageView.isEnabled = imageState
                            ileumPercent = 1.0
                        }

                    }
                }
                BowelArea.ASCENDING_COLON -> {
                    if (filteredMeasurements.size == 0) {
                        ascendingColonTextView.text = areaName
                        ascendingColonTextView.isSelected = false
                        ascendingColonImageView.isEnabled = !imageState
                    } else {
                        ascendingColonTextView.text = areaName
                        for (measurement in filteredMeasurements) {
                            // Colon areas apply no length threshold, so every entry's length is
                            // appended, including any placeholder.
                            ascendingColonTextView.text = getString(
                                R.string.resection_area_values, ascendingColonTextView.text, measurement.length
                            )
                            ascendingColonTextView.isSelected = true
                            ascendingColonImageView.isEnabled = imageState
                        }
                    }
                }
                BowelArea.TRANSVERSE_COLON -> {
                    if (filteredMeasurements.size == 0) {
                        transverseColonTextView.text = areaName
                        transverseColonTextView.isSelected = false
                        transverseColonImageView.isEnabled = !imageState

                    } else {
                        transverseColonTextView.text = areaName
                        for (measurement in filteredMeasurements) {
                            transverseColonTextView.text = getString(
                                R.string.resection_area_values, transverseColonTextView.text, measurement.length
                            )
                            transverseColonTextView.isSelected = true
                            transverseColonImageView.isEnabled = imageState

                        }
                    }
                }
                BowelArea.DESCENDING_COLON -> {
                    if (filteredMeasurements.size == 0) {
                        descendingColonTextView.text = areaName
                        descendingColonTextView.isSelected = false
                        descendingColonImageView.isEnabled = !imageState

                    } else {
                        descendingColonTextView.text = areaName
                        for (measurement in filteredMeasurements) {
                            descendingColonTextView.text = getString(
                                R.string.resection_area_values, descendingColonTextView.text, measurement.length
                            )
                            descendingColonTextView.isSelected = true
                            descendingColonImageView.isEnabled = imageState
                        }

                    }
                }
                else -> {
                    // Covers SIGMOID_COLON and any other BowelArea value not matched above.
                    if (filteredMeasurements.size == 0) {
                        sigmoidColonTextView.text = areaName
                        sigmoidColonTextView.isSelected = false
                        sigmoidColonImageView.isEnabled = !imageState

                    } else {
                        sigmoidColonTextView.text = areaName
                        for (measurement in filteredMeasurements) {
                            sigmoidColonTextView.text = getString(
                                R.string.resection_area_values, sigmoidColonTextView.text, measurement.length
                            )
                            sigmoidColonTextView.isSelected = true
                            sigmoidColonImageView.isEnabled = imageState

                        }
                    }
                }
            }
        }
        // Stored percentages take precedence over measurement-based colon image states, so they
        // are reapplied after the loop.
        if (PatientReport.colonVisualEstimation.size>0){
            updateVisualEstimationView()
        }
        if(PatientReport.isResidual == true){setResidualIliumAColonImages() }else{setIliumAColonImages() }
    }


     /**
      * Enabled when any length or visual estimate exists; with none, reportProgress is also set
      * back to RESECTION_DATA.
      */
     private fun updateReportButtonState() {
        if (PatientReport.measurements.size > 0 || PatientReport.colonVisualEstimation.size > 0) {
            reportButton.isEnabled = true
        } else {
            reportButton.isEnabled = false
            PatientReport.reportProgress = ReportProgress.RESECTION_DATA
        }
    }

    // region Button Onclicks
    fun onReportButtonClicked(view: View) {
        // isResidual is non-null here because onCreate sets it to false whenever it was not true.
        // Only residual mode sets reportProgress to REPORT before opening AdditionalInfo; both
        // modes open the same screen.
        if(PatientReport.isResidual as Boolean){
            PatientReport.reportProgress = ReportProgress.REPORT
            val intent = Intent(this, AdditionalInfo::class.java)
            startActivity(intent)
        }
        else{
            val intent = Intent(this, AdditionalInfo::class.java)
            startActivity(intent)
        }

    }

    /**
     * Toggles "whole small bowel" on or off. Selecting replaces every duodenum, jejunum and ileum
     * entry with one 0.00001f placeholder per area. Deselecting removes them all. Each path asks
     * for confirmation only when residual dialogs are enabled, and selecting asks only if
     * small-bowel entries already exist.
     */
    fun onResidualSelectAllClicked(view: View) {
        // Captured before any dialog opens, so the dialog callbacks remove the entries that
        // existed at the time of the click.
        val duodenum = PatientReport.filterMeasurementsByArea(BowelArea.DUODENUM)
        val jejunum = PatientReport.filterMeasurementsByArea(BowelArea.JEJUNUM)
        val ileum = PatientReport.filterMeasurementsByArea(BowelArea.ILEUM)
        if (!PatientReport.hasFullSmallBowel) {
            // Example: with no small-bowel entries, selection happens at once; with an existing
            // jejunum entry and dialogs enabled, the user must confirm overwriting it.
            if (!(duodenum.size > 0 || jejunum.size > 0 || ileum.size > 0) || !UserSettings.userShowResidualDialogs) {
                PatientReport.measurements.removeAll(duodenum)
                PatientReport.measurements.removeAll(jejunum)
                PatientReport.measurements.removeAll(ileum)
                residualSelectAllButton.setText(R.string.residual_deselect_all)
                residualSelectAllButton.isSelected = true
                // Placeholders at the threshold length show no length text, mark the labels
                // selected and make the jejunum and ileum count as whole in updateView.
                PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.DUODENUM, 0.00001f))
                PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.JEJUNUM, 0.00001f))
                PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.ILEUM, 0.00001f))
                PatientReport.hasFullSmallBowel = true

                updateView()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.residual_select_text))
                // The positive slot carries the "no" label and only dismisses; the negative slot
                // is the "yes" that performs the replacement.
                builder.setPositiveButton(R.string.no) { dialog, id ->
                    dialog.dismiss()
                }
                builder.setNegativeButton(R.string.yes) { dialog, id ->
                    PatientReport.measurements.removeAll(duodenum)
                    PatientReport.measurements.removeAll(jejunum)
                    PatientReport.measurements.removeAll(ileum)
                    residualSelectAllButton.setText(R.string.residual_deselect_all)
                    residualSelectAllButton.isSelected = true
                    PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.DUODENUM, 0.00001f))
                    PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.JEJUNUM, 0.00001f))
                    PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.ILEUM, 0.00001f))
                    PatientReport.hasFullSmallBowel = true

                    updateView()
                }
                // "Yes, not again" performs the same replacement and also saves the opt-out, so
                // later clicks skip these dialogs.
                builder.setNeutralButton(R.string.yesnotagain) { dialog, id ->
                    UserSettings.userShowResidualDialogs = false
                    UserSettings.save(this)
                    PatientReport.measurements.removeAll(duodenum)
                    PatientReport.measurements.removeAll(jejunum)
                    PatientReport.measurements.removeAll(ileum)
                    residualSelectAllButton.setText(R.string.residual_deselect_all)
                    residualSelectAllButton.isSelected = true
                    PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.DUODENUM, 0.00001f))
                    PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.JEJUNUM, 0.00001f))
                    PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.ILEUM, 0.00001f))
                    PatientReport.hasFullSmallBowel = true
                    updateView()
                }
                builder.create().show()
            }
        } else if (UserSettings.userShowResidualDialogs) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.residual_deselect_text))
            builder.setPositiveButton(R.string.no) { dialog, id ->
                dialog.dismiss()
            }
            builder.setNegativeButton(R.string.yes) { dialog, id ->
                PatientReport.measurements.removeAll(duodenum)
                PatientReport.measurements.removeAll(jejunum)
                PatientReport.measurements.removeAll(ileum)
                residualSelectAllButton.setText(R.string.residual_select_all)
                PatientReport.hasFullSmallBowel = false
                residualSelectAllButton.isSelected = false
                updateView()
            }
            builder.setNeutralButton(R.string.yesnotagain) { dialog, id ->
                UserSettings.userShowResidualDialogs = false
                UserSettings.save(this)
                PatientReport.measurements.removeAll(duodenum)
                PatientReport.measurements.removeAll(jejunum)
                PatientReport.measurements.removeAll(ileum)
                residualSelectAllButton.setText(R.string.residual_select_all)
                PatientReport.hasFullSmallBowel = false
                residualSelectAllButton.isSelected = false
                updateView()
            }
            builder.create().show()
        } else {
            // With dialogs turned off, all small-bowel entries are removed immediately and the
            // control returns to its "select all" state.
            PatientReport.measurements.removeAll(duodenum)
            PatientReport.measurements.removeAll(jejunum)
            PatientReport.measurements.removeAll(ileum)
            residualSelectAllButton.setText(R.string.residual_select_all)
            PatientReport.hasFullSmallBowel = false
            residualSelectAllButton.isSelected = false
            updateView()
        }
        // Shown after every path, including before the user answers a dialog.
        super.showTutorialStep(TutorialSteps.RESIDUAL_STEP4.tutorialStep)

    }


    //endregion

    private var measurementEstimationButtonGroupAnimation: ObjectAnimator = ObjectAnimator()
    /**
     * Created empty at construction, so onResume can cancel them before setup;
     * setupTutorialAnimations replaces the ObjectAnimators and fills the AnimatorSets through
     * playTogether.
     */
    private var reportButtonAnimation: ObjectAnimator = ObjectAnimator()
    private var selectAllButtonAnimation: ObjectAnimator = ObjectAnimator()
    private var bowelSectionsAnimationSet = AnimatorSet()
    private var residualBowelSectionsAnimationSet = AnimatorSet()
    private var visualSectionsAnimationSet = AnimatorSet()

    /**
     * Builds one scale-and-background animator per highlighted view from its normal and tutorial
     * drawables, with a duration of 700 ms and a scale of 1.08. The duodenum, jejunum and ileum
     * animators are placed in both section sets, so starting or cancelling either set acts on the
     * same three animators.
     */
    private fun setupTutorialAnimations() {
        val animationDuration = 700L
        val maxScale = 1.08f
        val duodenumAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.duodenumTextView,
            R.drawable.ic_bubble_bottom_right,
            R.drawable.ic_bubble_bottom_right_tutorial, animationDuration, maxScale, maxScale)
        val jejunumAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.jejunumTextView,
            R.drawable.ic_bubble_bottom_left_corner,
            R.drawable.ic_bubble_bottom_left_corner_tutorial, animationDuration, maxScale, maxScale)
        val ileumAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.ileumTextView,
            R.drawable.ic_bubble_bottom_left_corner,
            R.drawable.ic_bubble_bottom_left_corner_tutorial, animationDuration, maxScale, maxScale)
        val ascendingColonAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.ascendingColonTextView,
            R.drawable.ic_bubble_top_center,
            R.drawable.ic_bubble_top_center_tutorial, animationDuration, maxScale, maxScale)
        val transverseColonAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.transverseColonTextView,
            R.drawable.ic_bubble_bottom_left,
            R.drawable.ic_bubble_bottom_left_tutorial, animationDuration, maxScale, maxScale)
        val descendingColonAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.descendingColonTextView,
            R.drawable.ic_bubble_center_left,
            R.drawable.ic_bubble_center_left_tutorial, animationDuration, maxScale, maxScale)
        val sigmoidColonAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.sigmoidColonTextView,
            R.drawable.ic_bubble_top_left,
            R.drawable.ic_bubble_top_left_tutorial, animationDuration, maxScale, maxScale)

        selectAllButtonAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.residualSelectAllButton, R.drawable.bg_button_pill_on_surface, R.drawable.bg_button_pill_on_surface_tutorial, animationDuration, maxScale, maxScale)

        bowelSectionsAnimationSet.playTogether(
            duodenumAnim,
            jejunumAnim,
            ileumAnim,
            ascendingColonAnim,
            transverseColonAnim,
            descendingColonAnim,
            sigmoidColonAnim)

        residualBowelSectionsAnimationSet.playTogether(
            duodenumAnim,
            jejunumAnim,
            ileumAnim)

        measurementEstimationButtonGroupAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.measurementEstimationButtonGroup,
            0,
            R.drawable.bg_button_group_tutorial, animationDuration, maxScale, maxScale)

        val visual25PercentTextViewAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.visual25PercentTextView,
            R.drawable.ic_bubble_top_center_visual,
            R.drawable.ic_bubble_top_center_visual_tutorial, animationDuration, maxScale, maxScale)
        val visual50PercentTextViewAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.visual50PercentTextView,
            R.drawable.ic_bubble_bottom_left_visual,
            R.drawable.ic_bubble_bottom_left_visual_tutorial, animationDuration, maxScale, maxScale)
        val visual60PercentTextViewAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.visual60PercentTextView,
            R.drawable.ic_bubble_center_left_visual,
            R.drawable.ic_bubble_center_left_visual_tutorial, animationDuration, maxScale, maxScale)
        val visual75PercentTextViewAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.visual75PercentTextView,
            R.drawable.ic_bubble_center_left_visual,
            R.drawable.ic_bubble_center_left_visual_tutorial, animationDuration, maxScale, maxScale)
        val visual100PercentTextViewAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.visual100PercentTextView,
            R.drawable.ic_bubble_center_left_visual,
            R.drawable.ic_bubble_center_left_visual_tutorial, animationDuration, maxScale, maxScale)

        visualSectionsAnimationSet.playTogether(
            visual25PercentTextViewAnimation,
            visual50PercentTextViewAnimation,
            visual60PercentTextViewAnimation,
            visual75PercentTextViewAnimation,
            visual100PercentTextViewAnimation)

        // The report button uses a larger scale of 1.15 than the other highlights.
        reportButtonAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(this.reportButton,
            R.drawable.ic_report,
            R.drawable.ic_report_tutorial, animationDuration, 1.15f, 1.15f)

        // Set only after every animator exists, so a partial setup is never treated as complete.
        animationsSet = true
    }

    /**
     * Builds the animators on first use, then dispatches on the current step. Each step cancels
     * the highlight of the step before it and starts its own. Steps handled inside the area dialog
     * are forwarded to the fragment found by its tag; the casts require that dialog to be showing,
     * or they throw.
     */
    override fun waitingForTutorialAction() {
        if (!this.animationsSet){
            setupTutorialAnimations()
        }
        val currentTutStep = Tutorial.currentStep
        // Start of the resection tutorial: every area label pulses.
        if (currentTutStep == TutorialSteps.RESECTION_ANOMALY.tutorialStep) {
            bowelSectionsAnimationSet.start()
        } else if (currentTutStep == TutorialSteps.ADD_LENGTH.tutorialStep) {
            // The area dialog is open by now, so the section highlight stops and the dialog
            // handles the step.
            bowelSectionsAnimationSet.cancel()
            val thisFragment = supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
            (thisFragment as ResectionAnomalyDialogFragment).waitingForTutorialAction(TutorialSteps.ADD_LENGTH.tutorialStep)
        } else if (currentTutStep == TutorialSteps.EDIT_LENGTH.tutorialStep) {
            val thisFragment = supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
            (thisFragment as ResectionAnomalyDialogFragment).waitingForTutorialAction(TutorialSteps.EDIT_LENGTH.tutorialStep)
        } else if (currentTutStep == TutorialSteps.REMOVE_LENGTH.tutorialStep) {
            val thisFragment = supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
            (thisFragment as ResectionAnomalyDialogFragment).waitingForTutorialAction(TutorialSteps.REMOVE_LENGTH.tutorialStep)
        } else if (currentTutStep == TutorialSteps.SCAN_LENGTH.tutorialStep) {
            val thisFragment = supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
            (thisFragment as ResectionAnomalyDialogFragment).waitingForTutorialAction(TutorialSteps.SCAN_LENGTH.tutorialStep)
        } else if (currentTutStep == TutorialSteps.RESECTION_ANOMALY_DONE.tutorialStep) {
            val thisFragment = supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
            (thisFragment as ResectionAnomalyDialogFragment).waitingForTutorialAction(TutorialSteps.RESECTION_ANOMALY_DONE.tutorialStep)
        } else if (currentTutStep == TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION.tutorialStep) {
            // Points the user at the measurement/estimation toggle.
            measurementEstimationButtonGroupAnimation.start()
        } else if (currentTutStep == TutorialSteps.RESECTION_ANOMALY_VISUAL_ESTIMATION_SELECTION.tutorialStep) {
            measurementEstimationButtonGroupAnimation.cancel()
            bowelSectionsAnimationSet.cancel()
            // Moves the highlight from the toggle and area labels to the percentage labels.
            visualSectionsAnimationSet.start()
        } else if (currentTutStep == TutorialSteps.RESECTION_ANOMALY_GO_TO_REPORT.tutorialStep) {
            visualSectionsAnimationSet.cancel()
            reportButtonAnimation.start()
        } else if  (currentTutStep ==TutorialSteps.RESIDUAL_STEP1.tutorialStep){
            // The residual tutorial highlights only the three small-bowel labels.
            residualBowelSectionsAnimationSet.start()

        } else if  (currentTutStep ==TutorialSteps.RESIDUAL_STEP2.tutorialStep){
            val thisFragment = supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
            (thisFragment as ResectionAnomalyDialogFragment).waitingForTutorialAction(TutorialSteps.RESIDUAL_STEP2.tutorialStep)
        } else if (currentTutStep == TutorialSteps.RESIDUAL_STEP3.tutorialStep){
            val thisFragment = supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
            (thisFragment as ResectionAnomalyDialogFragment).waitingForTutorialAction(TutorialSteps.RESIDUAL_STEP3.tutorialStep)
        } else if (currentTutStep == TutorialSteps.RESIDUAL_STEP4.tutorialStep){
            residualBowelSectionsAnimationSet.cancel()
            // Moves the highlight from the small-bowel labels to the select-all control.
            selectAllButtonAnimation.start()
        } else if (currentTutStep == TutorialSteps.RESIDUAL_STEP5.tutorialStep){
            selectAllButtonAnimation.cancel()
            // Moves the highlight to the percentage labels; RESIDUAL_STEP6 then switches it to the
            // report button.
            visualSectionsAnimationSet.start()
        } else if (currentTutStep == TutorialSteps.RESIDUAL_STEP6.tutorialStep){
            visualSectionsAnimationSet.cancel()
            reportButtonAnimation.start()
        }
    }
}
