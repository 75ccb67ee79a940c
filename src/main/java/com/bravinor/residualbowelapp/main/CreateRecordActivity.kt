/*
 * Collects a patient's height, weight and age, writes them into the shared PatientReport object,
 * and then opens either the resection/anomaly capture screen or the report screen. The two text
 * fields switch between localized and point-decimal text as they gain and lose focus. Age is
 * chosen in a NumberPickerFragment from a label list built once in onCreate. Picker and field
 * listeners all call updateButtonState, which enables the buttons once any one value is valid.
 * onResume reloads every field from PatientReport, so entered data survives through the report
 * rather than through activity state. Tutorial animator sets are built lazily in
 * waitingForTutorialAction.
 */
package com.bravinor.residualbowelapp.main

import android.animation.AnimatorSet
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums.ReportProgress
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps
import com.bravinor.residualbowelapp.helpers.NumberFormatHelper
import com.bravinor.residualbowelapp.helpers.TutorialObjectAnimator
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial

/**
 * Acts as the NumberPickerListener, so the picker reports a chosen index through updateAgeField
 * and a close through fragmentDismiss, and as the listener for tutorial dialogs.
 */
class CreateRecordActivity : RBAMenuActivity(), NumberPickerFragment.NumberPickerListener,
    TutorialDialogFragment.TutorialDialogFragmentListener {

    private lateinit var heightEditText: EditText
    private lateinit var weightEditText: EditText
    private lateinit var ageText: TextView
    private lateinit var resectionButton: Button
    private lateinit var anomalyButton: Button
    private lateinit var reportButton: ImageButton

    /**
     * Set only in populateDataFromReport, where it is turned back into text for the field; 0F
     * stands for no stored height.
     */
    private var heightEnteredValue = 0F
    private var weightEnteredValue = 0F
    /**
     * Index into ageData, not a number of weeks; index 0 is the "select age" placeholder, so 0
     * means no age chosen.
     */
    private var ageSelectedValue = 0

    /**
     * Picker labels in display order; a label's position is the picker index passed to
     * updateAgeField.
     */
    private val ageData = arrayListOf<String>()
    /**
     * Maps each label to its age in weeks (-1 for the placeholder); insertion order matches
     * ageData.
     */
    private val ageDataMap = linkedMapOf<String, Int>()

    /**
     * Guards setupTutorialAnimations so the animators are built only once, on the first tutorial
     * wait.
     */
    private var animationsSet = false
    /**
     * Starts as an empty set so onResume can cancel it before any tutorial animators exist.
     */
    private var patientInputAnimatorSet = AnimatorSet()
    private var resectionAnomalyAnimatorSet = AnimatorSet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_record)

        title = getString(R.string.input_patient_data)
        setSupportActionBar(findViewById(R.id.create_record_toolbar))
        findViewById<TextView>(R.id.create_record_toolbar_title).text = title

        // On the keyboard's Done action, re-evaluates the buttons and hides the keyboard;
        // returning false leaves the action unconsumed, so the default IME handling still runs.
        val stateChangeListener = TextView.OnEditorActionListener { textView, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                updateButtonState()
                val imm =
                    textView.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(textView.windowToken, 0)
                if (shouldEnableResectionAnomalyButtons()) {
                    super.showTutorialStep(TutorialSteps.INTRO.tutorialStep)
                }
            }
            false
        }

        // Shared by both number fields: losing focus shows the value in localized form and
        // re-checks the buttons, gaining focus turns it back into point-decimal text for editing.
        val decimalChangeListener = View.OnFocusChangeListener { view, focus ->
            val textView = (view as EditText)
            if (!focus) {
                textView.setText(
                    NumberFormatHelper.formatDecimalPointStringToLocalizedDecimalString(
                        textView.text.toString()
                    )
                )
                updateButtonState()
                if (shouldEnableResectionAnomalyButtons()) {
                    super.showTutorialStep(TutorialSteps.INTRO.tutorialStep)
                }
            } else {
                textView.setText(
                    NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(
                        textView.text.toString()
                    )
                )
                // Removes the age picker if showNumberPickerFragment added it to the back stack,
                // so the picker and keyboard are not open at once.
                supportFragmentManager.popBackStack()
                val imm =
                    textView.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(view, 0)
            }
        }

        findViewById<EditText>(R.id.patient_height_edit_text).apply {
            heightEditText = this
            onFocusChangeListener = decimalChangeListener
            setOnEditorActionListener(stateChangeListener)
        }

        findViewById<EditText>(R.id.patient_weight_edit_text).apply {
            weightEditText = this
            onFocusChangeListener = decimalChangeListener
            setOnEditorActionListener(stateChangeListener)
        }

        ageText = findViewById(R.id.patient_age_text)
        // Must run before onResume, because populateDataFromReport looks up stored ages in ageData
        // and ageDataMap.
        populateAgePicker()

        resectionButton = findViewById(R.id.capture_resection_button)
        anomalyButton = findViewById(R.id.capture_anomaly_button)

        reportButton = findViewById(R.id.create_record_report_button)
    }

    override fun onResume() {
        // The tutorial step is set to INTRO before the base class's onResume runs, on every return
        // to this screen.
        super.setTutorialStep(TutorialSteps.INTRO.tutorialStep)
        super.onResume()
        // Fields are filled from the report before the buttons are evaluated, so the button state
        // reflects the restored values.
        populateDataFromReport()
        updateButtonState()
        // Stops any tutorial highlight left running from an earlier visit.
        patientInputAnimatorSet.cancel()
        resectionAnomalyAnimatorSet.cancel()
        invalidateOptionsMenu()
        // Only clearing a field re-checks the buttons at once; other edits wait for Done or for
        // focus loss. Each onResume adds another watcher to each field.
        heightEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString() == "") {
                    updateButtonState()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        weightEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString() == "") {
                    updateButtonState()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // If a field held focus, this runs the focus listener's losing branch, which reformats its
        // text.
        heightEditText.clearFocus()
        weightEditText.clearFocus()
    }

    /**
     * false marks a resection record; the report is updated before the next screen reads it.
     */
    fun onResectionButtonClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        updateReport(false)
        val intent = Intent(this, ResectionAnomalyActivity::class.java)
        startActivity(intent)
    }

    /**
     * true marks an anomaly (residual) record.
     */
    fun onAnomalyButtonClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        updateReport(true)
        val intent = Intent(this, ResectionAnomalyActivity::class.java)
        startActivity(intent)
    }

    fun onReportButtonClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        // populateDataFromReport shows this button only when isResidual is non-null, so the
        // current value is kept.
        updateReport(PatientReport.isResidual!!)
        val intent = Intent(this, ReportActivity::class.java)
        startActivity(intent)
    }

    /**
     * Passes the full label list and the current index, so the picker opens on the present
     * selection.
     */
    fun onAgeInputClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        val bundle = Bundle()
        bundle.putStringArrayList("picker_data", ageData)
        bundle.putInt("selected_val", ageSelectedValue)
        showNumberPickerFragment(bundle)
    }

    /**
     * Adds the picker only when the container is empty, so repeated taps do not stack pickers; the
     * "numberPicker" back stack entry is what popBackStack later removes.
     */
    private fun showNumberPickerFragment(bundle: Bundle) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.number_picker_fragment)
        if (currentFragment == null) {
            supportFragmentManager.commit {
                setReorderingAllowed(true)
                addToBackStack("numberPicker")
                add(R.id.number_picker_fragment, NumberPickerFragment::class.java, bundle)
            }
        }
    }

    /**
     * Called by the picker when it closes; pops the entry added in showNumberPickerFragment.
     */
    override fun fragmentDismiss(fragment: Fragment) {
        if (shouldEnableResectionAnomalyButtons()) {
            super.showTutorialStep(TutorialSteps.INTRO.tutorialStep)
        }
        supportFragmentManager.popBackStack()
    }

    /**
     * pickerVal must be a valid ageData index; for example index 0 shows the placeholder label and
     * leaves isAgeValid false.
     */
    override fun updateAgeField(pickerVal: Int) {
        ageText.text = ageData[pickerVal]
        ageSelectedValue = pickerVal
        updateButtonState()
    }

    private fun shouldEnableResectionAnomalyButtons(): Boolean {
        // Any single valid value is enough, e.g. an age chosen with both number fields empty
        // enables both buttons.
        return isHeightValid() || isWeightValid() || isAgeValid()
    }

    /**
     * The report button is recomputed only while visible, and needs both a valid input and the
     * conditions in shouldEnableReportButton.
     */
    private fun updateButtonState() {
        val canEnableResectionAnomalyButton = shouldEnableResectionAnomalyButtons()
        resectionButton.isEnabled = canEnableResectionAnomalyButton
        anomalyButton.isEnabled = canEnableResectionAnomalyButton

        if (reportButton.visibility == View.VISIBLE) {
            reportButton.isEnabled = canEnableResectionAnomalyButton && shouldEnableReportButton()
        }
    }

    /**
     * Empty or unparsable text makes toFloat throw and counts as invalid; text that parses to zero
     * is also invalid.
     */
    private fun isHeightValid(): Boolean {
        val heightString =
            NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(heightEditText.text.toString().trim())
        return try {
            heightString.toFloat() != 0.0F
        } catch (exception: NumberFormatException) {
            false
        }
    }

    private fun isWeightValid(): Boolean {
        val weightString =
            NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(weightEditText.text.toString().trim())
        return try {
            weightString.toFloat() != 0.0F
        } catch (exception: NumberFormatException) {
            false
        }
    }

    /**
     * Index 0 is the placeholder, so any real label counts as valid.
     */
    private fun isAgeValid(): Boolean {
        return ageSelectedValue > 0
    }

    /**
     * Copies the screen's values into PatientReport; a height or weight that is empty, unparsable
     * or zero is stored as null rather than 0.
     */
    private fun updateReport(isResidual: Boolean) {

        PatientReport.isResidual = isResidual

        // Height
        val height =
            NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(heightEditText.text.toString()).toFloatOrNull()
        PatientReport.patientInformation.heightCm = if (height == null || height == 0F) null else height

        // Weight
        val weight =
            NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(weightEditText.text.toString()).toFloatOrNull()
        PatientReport.patientInformation.weightKg = if (weight == null || weight == 0F) null else weight

        // Age
        if (ageSelectedValue > 0) {
            // Converts the picker index to its label, then to weeks through ageDataMap; the label
            // is stored too, for display elsewhere.
            val selectedAgeKey = ageData[ageSelectedValue]
            PatientReport.patientInformation.ageWeeks = ageDataMap[selectedAgeKey]
            PatientReport.patientInformation.ageWeeksString = selectedAgeKey
        } else {
            PatientReport.patientInformation.ageWeeks = null
            PatientReport.patientInformation.ageWeeksString = ""
        }

        // Moves progress forward only from CREATE_RECORD, so a report already further along is not
        // set back.
        if (PatientReport.reportProgress == ReportProgress.CREATE_RECORD) {
            PatientReport.reportProgress = ReportProgress.RESECTION_DATA
        }
    }

    /**
     * Inverse of updateReport: null values clear the fields, and the age field is restored through
     * updateAgeField so its label and the buttons update too.
     */
    private fun populateDataFromReport() {
        val reportedHeight = PatientReport.patientInformation.heightCm
        if (reportedHeight != null) {
            heightEnteredValue = reportedHeight
            heightEditText.setText(
                NumberFormatHelper.formatDecimalPointStringToLocalizedDecimalString(
                    heightEnteredValue.toString()
                )
            )
        } else {
            heightEnteredValue = 0F
            heightEditText.setText("")
        }

        val reportedWeight = PatientReport.patientInformation.weightKg
        if (reportedWeight != null) {
            weightEnteredValue = reportedWeight
            weightEditText.setText(
                NumberFormatHelper.formatDecimalPointStringToLocalizedDecimalString(
                    weightEnteredValue.toString()
                )
            )
        } else {
            weightEnteredValue = 0F
            weightEditText.setText("")
        }

        val reportedAgeInteger = PatientReport.patientInformation.ageWeeks
        if (reportedAgeInteger != null) {
            // Reverse lookup by weeks. Each weeks value is added once (24–36, 39–92, 96–300,
            // 352–976 never overlap), so this yields a single label when ageWeeks came from this
            // map; first() throws if none matches.
            val ageDataMapReversed = ageDataMap.filterValues { it == reportedAgeInteger }
            val reportedAgeStringVal = ageDataMapReversed.keys.first()
            ageSelectedValue = ageData.indexOf(reportedAgeStringVal)
            updateAgeField(ageSelectedValue)
        } else {
            ageSelectedValue = 0
            updateAgeField(ageSelectedValue)
        }

        // A non-null isResidual means a path was already chosen: only that path's button stays
        // visible, next to the report button.
        if (PatientReport.isResidual != null) {
            anomalyButton.visibility = if (PatientReport.isResidual as Boolean) View.VISIBLE else View.GONE
            resectionButton.visibility = if (!(PatientReport.isResidual as Boolean)) View.VISIBLE else View.GONE
            reportButton.isEnabled = shouldEnableReportButton()
            reportButton.visibility = View.VISIBLE
        } else {
            anomalyButton.visibility = View.VISIBLE
            resectionButton.visibility = View.VISIBLE
            reportButton.isEnabled = false
            reportButton.visibility = View.GONE
        }
    }

    private fun shouldEnableReportButton(): Boolean {
        // Requires progress to have reached REPORT and at least one measurement or a visual colon
        // estimation.
        return PatientReport.reportProgress == ReportProgress.REPORT &&
                (PatientReport.measurements.size > 0 || PatientReport.colonVisualEstimation != null)
    }

    private fun populateAgePicker() {
        // Placeholder at index 0 with value -1; isAgeValid and updateReport both treat index 0 as
        // no age.
        addAgeEntry(getString(R.string.select_age), -1)

        // Gives x = 24, 27, 30, 33, 36, each labelled as a range x to x+2, e.g. 36 to 38.
        for (x in 24..38 step 3) {
            val ageString = getString(R.string.age_picker_weeks_range_preterm, x, (x + 2))
            addAgeEntry(ageString, x)
        }

        // Number of weeks in each month of the year
        val monthsList = arrayOf(4, 5, 4, 4, 5, 4, 4, 5, 4, 5, 4, 4)

        // Week at which the next month label falls; the first month is at week 44.
        var yearCalendar = 44
        var year = 0

        // Trace: w=44 takes the first-month branch (year=1, yearCalendar stays 44); then
        // 44+monthsList[1]=49 is month 2, 53 month 3, and so on until 88+4=92 makes year 12, and
        // calendarYear=1 gives a one-year label. All other weeks get a plain weeks label.
        for (w in 39..92) {
            if (w == 39) {
                val age = getString(R.string.age_picker_weeks_preterm, w)
                addAgeEntry(age, w)
            } else if (w == 40) {
                val age = getString(R.string.age_picker_weeks_full_term, w)
                addAgeEntry(age, w)
            } else if (w == yearCalendar) {
                year += 1
                val age = resources.getQuantityString(R.plurals.age_picker_weeks_with_month, year, w, year)
                addAgeEntry(age, w)
            } else if (w == yearCalendar + monthsList[year]) {
                yearCalendar = w
                year += 1
                val calendarYear = (year / 12)
                if (calendarYear == 0) {
                    val age = resources.getQuantityString(R.plurals.age_picker_weeks_with_month, year, w, year)
                    addAgeEntry(age, w)
                } else {
                    val age = resources.getQuantityString(R.plurals.age_picker_weeks_with_year, calendarYear, w, calendarYear)
                    addAgeEntry(age, w)
                }
            } else {
                val age = getString(R.string.age_picker_weeks, w)
                addAgeEntry(age, w)
            }
        }

        // Continue with monthly entries from the last week entry, for years one to four
        yearCalendar = 92

        // monthsList sums to 52, so each pass adds one year: x=1 yields 96 through 144, and x=4
        // ends at 300.
        for (x in 1..4) {
            var yearMonth = 0
            for (monthIndex in 0..11) {
                yearMonth += 1
                yearCalendar += monthsList[monthIndex]

                // Start year change increment here
                if (yearMonth == 12) {
                    val target = x + 1
                    var age = resources.getQuantityString(R.plurals.age_picker_weeks_with_year, target, yearCalendar, target)
                    addAgeEntry(age, yearCalendar)
                } else {
                    var age = resources.getQuantityString(R.plurals.age_picker_weeks_with_months_and_years, x, yearCalendar, x, yearMonth)
                    addAgeEntry(age, yearCalendar)
                }
            }
        }

        // Yearly entries, 52 week increments
        for (x in 352..976 step 52) {
            // Integer division, e.g. x=352 gives target 6 and x=976 gives 18.
            val target = x/52
            val age = resources.getQuantityString(R.plurals.age_picker_weeks_with_year, target, x, target)
            addAgeEntry(age, x)
        }
    }

    /**
     * Keeps the list and the map in step; a repeated label would add a second list entry but
     * overwrite the map value.
     */
    private fun addAgeEntry(key: String, value: Int) {
        ageData.add(key)
        ageDataMap[key] = value
    }

    /**
     * Builds one set that animates the three input fields together and a second that animates only
     * the resection button, replacing the empty placeholder sets.
     */
    private fun setupTutorialAnimations() {
        val patientHeightAnimator = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            heightEditText,
            R.drawable.bg_patient_input_text,
            R.drawable.bg_patient_input_text_tutorial,
            700L, 0.95F, 0.95F)

        val patientWeightAnimator = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            weightEditText,
            R.drawable.bg_patient_input_text,
            R.drawable.bg_patient_input_text_tutorial,
            700L, 0.95F, 0.95F)

        val patientAgeAnimator = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            ageText,
            R.drawable.bg_patient_input_text,
            R.drawable.bg_patient_input_text_tutorial,
            700L, 0.95F, 0.95F)

        patientInputAnimatorSet = AnimatorSet()
        patientInputAnimatorSet
            .playTogether(patientHeightAnimator, patientWeightAnimator, patientAgeAnimator)

        val resectionButtonAnimator = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            resectionButton,
            R.drawable.bg_button_pill_on_surface,
            R.drawable.bg_button_pill_on_surface_tutorial,
            700L, 0.95F, 0.95F)

        resectionAnomalyAnimatorSet = AnimatorSet()
        resectionAnomalyAnimatorSet.playTogether(resectionButtonAnimator)

        animationsSet = true
    }

    /**
     * Builds the animators on first use; at the INTRO step the input fields are highlighted, and
     * at any other step that highlight stops and the resection button is highlighted instead.
     */
    override fun waitingForTutorialAction() {
        if (!animationsSet) {
            setupTutorialAnimations()
        }

        if (Tutorial.currentStep == TutorialSteps.INTRO.tutorialStep) {
            patientInputAnimatorSet.start()
        } else {
            patientInputAnimatorSet.cancel()
            resectionAnomalyAnimatorSet.start()
        }
    }
}
