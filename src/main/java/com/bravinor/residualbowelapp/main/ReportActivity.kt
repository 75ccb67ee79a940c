/*
 * Builds the report screen from the shared PatientReport state, in either the resection mode or
 * the residual (anomaly) mode. It totals the measured lengths for each bowel area, sets the
 * diagram images, and fills text sections with the resected or anomaly values and the remaining
 * lengths and percentages. onCreate must call updateBowelLayout before updateReportSections,
 * because the layout pass fills smallBowelTotal, colonTotal, duodenumLength and ileumPercent,
 * which the section methods read. Sharing renders a newly inflated copy of the same layout to a
 * bitmap, writes it as a one-page PDF under the app's files directory and passes a content URI to
 * an ACTION_SEND intent. The tutorial hooks pick a step on resume and pulse the email and delete
 * buttons as the tutorial dialog reports progress.
 */
package com.bravinor.residualbowelapp.main

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps.REPORT_DELETE
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps.REPORT_DONE
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps.REPORT_PDFTYPE
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps.REPORT_SEND_EMAIL
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps.RESIDUAL_STEP7
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps.RESIDUAL_STEP8
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps.RESIDUAL_STEP9
import com.bravinor.residualbowelapp.helpers.TutorialObjectAnimator
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly
import com.bravinor.residualbowelapp.models.Tutorial
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

/**
 * A class to show results (report) from the Resection/Anomaly measurements and patient information
 * values.
 * The report shows data based on the anatomy selections (measurements) made, patient
 * information and the calculations made to this data.
 * The report can be shared via email or deleted from the App.
 */
class ReportActivity : RBAMenuActivity(), TutorialDialogFragment.TutorialDialogFragmentListener  {

    private var reportType: String? = null
    /**
     * Set once in onCreate from the current time. The on-screen report and every PDF generated
     * later in the same activity show this same date.
     */
    private lateinit var reportDate: String
    /**
     * Chosen in onCreate from the report mode and sent as EXTRA_SUBJECT by shareDocument.
     */
    private lateinit var emailSubject: String
    /**
     * Length of the last duodenum measurement seen by updateBowelLayout. It is not reset at the
     * start of that method, so it keeps its earlier value when no duodenum measurement exists. A
     * value above 0.00001 adds a residual duodenum line in updateResectionAnomalySection.
     */
    private var duodenumLength = 0f
    /**
     * Sum of all jejunum and ileum measurement lengths, zero lengths included. updateBowelLayout
     * resets it to 0 and, when hasFullSmallBowel is set, replaces it with the full small bowel
     * length.
     */
    private var smallBowelTotal = 0f
    /**
     * Sum of the lengths in the ascending, transverse and descending areas and in the area handled
     * by the sigmoid else branch. It is reset to 0 at the start of every updateBowelLayout call.
     */
    private var colonTotal = 0f
    /**
     * Ileum band (0.25, 0.5, 0.75 or 1.0) chosen from the ileum total in updateBowelLayout. The
     * ascending colon image methods compare it exactly. It stays 0.0 until an ileum measurement is
     * processed and is not reset between calls.
     */
    private var ileumPercent: Double = 0.0
    /**
     * Assigned in genPDFImage just before the PDF is written and shared.
     */
    private lateinit var pdfReport: File
    private lateinit var emailButton: ImageButton
    private lateinit var deleteButton: ImageButton
    private lateinit var includeLayoutBowel: View
    /**
     * false in resection mode and flipped to true in onCreate for residual mode. Measured areas
     * get isEnabled = imageState and unmeasured areas get the opposite, so which images are
     * enabled reverses between the two modes.
     */
    private var imageState: Boolean = false
    /**
     * Starts as an empty animator so onResume can cancel it before setupTutorialAnimations
     * replaces it with the real pulse. The same holds for the delete animator below.
     */
    private var emailButtonAnimation = ObjectAnimator()
    private var deleteButtonAnimation = ObjectAnimator()
    /**
     * Guards setupTutorialAnimations so the animators are built only once per activity instance.
     */
    private var animationsSet = false

    /**
     * Manages the result activity (report) when created. Shows or hides data based if the
     * user selected "anomaly" or "resection" report type
     */
    override fun onCreate (savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_report)
        title = getString(R.string.report)
        setSupportActionBar(findViewById(R.id.report_toolbar))
        val actionBar = supportActionBar
        // The `!!` requires the toolbar registered on the line above to yield an action bar;
        // otherwise it throws NullPointerException.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        val reportToolbarTitle = findViewById<TextView>(R.id.report_toolbar_title)
        // The custom toolbar TextView shows the same title that was set on the activity above.
        reportToolbarTitle.text = title

        includeLayoutBowel = findViewById(R.id.include_layout_bowel)

        // in the result activity, images opposite to the input have to be turned on
        if (PatientReport.isResidual == true) {
            // imageState starts false, so this sets it to true only in residual mode. A null
            // isResidual counts as not residual in this test.
            imageState = !imageState
        }

        // Must run before updateReportSections at the end of onCreate. It fills the length totals,
        // duodenumLength and ileumPercent that those sections turn into strings.
        updateBowelLayout(includeLayoutBowel)

        emailButton = findViewById(R.id.report_email_button)
        deleteButton = findViewById(R.id.report_delete_button)

        // Establishes the email content subject that will come up when attaching the report
        emailSubject = if (PatientReport.isResidual as Boolean) {
            getString(R.string.report_email_subject_anomaly)
        } else {
            getString(R.string.report_email_subject_resection)
        }

        val currentDate = Date()
        // The pattern comes from a string resource and is formatted in the device's default
        // locale.
        val reportDateFormat = SimpleDateFormat(getString(R.string.date_pattern))
        reportDate = reportDateFormat.format(currentDate)

        val scrollView = findViewById<View>(R.id.report_scroll_layout)
        // report_scroll_layout is passed as the parent view, and each section method looks up its
        // own child views beneath it.
        updateReportSections(scrollView)
    }

    /**
     * Sets the current step of the feature walkthrough tutorial for this screen.
     */
    override fun onResume () {
        // Logs the raw tutorial step on every resume, whether or not a tutorial is active.
        Log.v("RBA_LOG", Tutorial.currentStep.toString())
        if (Tutorial.inTutorial) {
            // The when takes the first branch that matches. A step at or below REPORT_SEND_EMAIL
            // goes to the email step. A higher step at or below REPORT_DELETE goes to the delete
            // step. A step still below RESIDUAL_STEP7 goes to RESIDUAL_STEP7, and any other step
            // goes to RESIDUAL_STEP8.
            when {
                Tutorial.currentStep <= REPORT_SEND_EMAIL.tutorialStep  -> {  // Email button
                    Log.v("RBA_LOG", "send email")
                    super.setTutorialStep(REPORT_SEND_EMAIL.tutorialStep)
                }
                Tutorial.currentStep <= REPORT_DELETE.tutorialStep  -> {  // Delete button
                    Log.v("RBA_LOG", "report delete")
                    super.setTutorialStep(REPORT_DELETE.tutorialStep)
                }
                Tutorial.currentStep < RESIDUAL_STEP7.tutorialStep -> {
                    super.setTutorialStep(RESIDUAL_STEP7.tutorialStep)
                }
                else -> {
                    super.setTutorialStep(RESIDUAL_STEP8.tutorialStep)
                }
            }
        }

        super.onResume()
        // Stops any button pulse still running from an earlier step on each resume.
        // waitingForTutorialAction starts the animation that the current step needs again.
        emailButtonAnimation.cancel()
        deleteButtonAnimation.cancel()
    }

    /**
     * Updates all the views that show result information for the user
     * @param view the parent view
     */
    private fun updateReportSections (view: View) {
        // The sections only read activity fields and PatientReport, not each other's output, so
        // their order among themselves does not affect the values.
        updateHeaderSection(view)
        updatePatientInformationSection(view)
        updateResectionAnomalySection(view)
        updateEstimationSection(view)
        updateAnatomyTypeSection(view)
        updateAdditionalInfo(view)
    }

    /**
     * Builds a plain-text block of up to six lines: jejunum, ileum, ileocecal valve, G-tube,
     * distal feeding tube and stoma. Each line ends in \r\n and is skipped when its flag is off or
     * its value is NONE. When nothing applies, the TextView gets an empty string.
     */
    private fun updateAdditionalInfo(view: View) {
        val additionalInfoTextView = view.findViewById<TextView>(R.id.report_additional_info_text)
        // Each enum name is lowercased and its first letter capitalised, so a constant named
        // PROXIMAL would appear as Proximal after the label.
        val additionalInfoString =
            (if (PatientReport.resectedMissingJejunum != Enums.DistalProximal.NONE) {
                "${resources.getString(R.string.resected_missing_jejunum_label)}: ${PatientReport.resectedMissingJejunum
                    .toString().toLowerCase().capitalize()}\r\n"
            } else {
                ""
            }) + (if (PatientReport.resectedMissingIleum != Enums.DistalProximal.NONE) {
                "${resources.getString(R.string.resected_missing_ileum_label)}: ${PatientReport.resectedMissingIleum
                    .toString().toLowerCase().capitalize()}\r\n"
            } else {
                ""
            }) + (if (PatientReport.hasIleocecalValve) {
                "\u2022 ${resources.getString(R.string.ileocecal_value_removed_missing)}\r\n"
            } else {
                ""
            }) + (if (PatientReport.hasGTube) {
                "\u2022 ${resources.getString(R.string.gtube)}\r\n"
            } else {
                ""
            }) + (if (PatientReport.hasDistalFeedingTube) {
                "\u2022 ${resources.getString(R.string.distal_feeding_tube)}\r\n"
            } else {
                ""
            })

        // The stoma line is added last, and only when the stoma string is non-empty.
        additionalInfoTextView.text = if (PatientReport.stoma.isNotEmpty()) {
            additionalInfoString + "${resources.getString(R.string.stoma)}: ${PatientReport.stoma}\r\n"
        } else {
            additionalInfoString
        }
    }

    /**
     * Updates the image based on the type of calculator chosen
     * @param view the parent view
     */
    private fun updateHeaderSection (view: View) {
        // Sets the appropriate pink/grey header image
        val reportHeaderImage = view.findViewById<ImageView>(R.id.report_header)
        // Only residual mode replaces the header image; resection mode keeps the image defined in
        // the layout.
        if (PatientReport.isResidual as Boolean) {
            reportHeaderImage.setImageResource(R.drawable.img_anomaly_report_header)
        }
    }

    /**
     * Updates the patient information and the date the report is being run, displaying the information
     * that the user entered for reference
     * @param view the parent view
     */
    private fun updatePatientInformationSection(view: View) {
        // Uses the date fixed in onCreate, so a PDF made later shows the same date.
        val reportDateTextView = view.findViewById<TextView>(R.id.report_date_text)
        reportDateTextView.text = reportDate

        val reportTypeTextView = view.findViewById<TextView>(R.id.report_type_text)
        reportTypeTextView.text = if (PatientReport.isResidual as Boolean) {
            getString(R.string.report_type_anomaly)
        } else {
            getString(R.string.report_type_resection)
        }

        val patientInfoTextView = view.findViewById<TextView>(R.id.report_patient_info_text)
        // Height, weight and age are each included only when valid and joined with "\n", so there
        // is never a leading or trailing newline. For example, an invalid height with a valid
        // weight and age gives "weight\nage".
        var patientInfoString = if (PatientReport.patientInformation.isHeightValid()) {
            getString(R.string.report_input_height_formatted, PatientReport.patientInformation.heightCm)
        } else {
            ""
        }
        if (PatientReport.patientInformation.isWeightValid()) {
            val weightString = getString(R.string.report_input_weight_formatted,
                                PatientReport.patientInformation.weightKg)
            patientInfoString = if (patientInfoString.isEmpty()) {
                weightString
            } else {
                patientInfoString + "\n" + weightString
            }
        }

        if (PatientReport.patientInformation.isAgeValid()) {
            // Age is passed as a ready-made string (ageWeeksString), while height and weight are
            // passed as values for the format resource.
            val ageString = getString(R.string.report_input_postconception_age_formatted,
                                     PatientReport.patientInformation.ageWeeksString)
            patientInfoString = if (patientInfoString.isEmpty()) {
                ageString
            } else {
                patientInfoString + "\n" + ageString
            }
        }
        patientInfoTextView.text = patientInfoString
    }

    /**
     * Updates the values of the resection or anomaly performed on the patient data that the user
     * entered.
     * @param view the parent view
     */
    private fun updateResectionAnomalySection(view: View) {
        val resectionAnomalyTitleTextView =
            view.findViewById<TextView>(R.id.report_resection_anomaly_title_text)
        val resectionAnomalyTextView = view.findViewById<TextView>(R.id.report_resection_anomaly_text)

        // convert total small bowel and colon to percentages based the specified lengths
        val totalSmallBowelLength = PatientReport.patientInformation.getSmallBowelLength()
        // Both totals come from patientInformation. If either is 0, the float divisions below give
        // NaN or Infinity rather than throwing.
        val totalColonLength = PatientReport.patientInformation.getColonLength()
        // In residual mode this starts as the measured remaining length and is turned into its
        // complement after the mode branches.
        var smallBowelLength = smallBowelTotal
        var percentSmallBowel = smallBowelLength / totalSmallBowelLength * 100
        val percentSmallBowelString: String
        val colonString: String

        // Residual mode: the entered values describe bowel that is present, so the resected colon
        // figures are derived from them here.
        if (PatientReport.isResidual == true) {
            // A residual report with no small bowel lengths (or only zero lengths) is read as a
            // fully present small bowel. The complement step below then reports 0% and 0 resected.
            if (smallBowelTotal == 0F) {
                smallBowelLength = totalSmallBowelLength
                percentSmallBowel = 100F
            }

            // A colon visual estimate takes precedence over measured colon lengths whenever at
            // least one option was selected.
            if (PatientReport.colonVisualEstimation.size > 0) {
                // Each selected option adds a fixed share: 25, 25, 10, 15 and 25 for the five
                // options, which sum to 100 when all are selected. Apart from PERCENT_25, the
                // share added is not the number in the option's name.
                var percentColon = 0
                for (colon in PatientReport.colonVisualEstimation) {
                    when (colon.percentage) {
                        Enums.VisualEstimationPercentages.PERCENT_25 ->
                            percentColon += 25
                        Enums.VisualEstimationPercentages.PERCENT_50 ->
                            percentColon += 25
                        Enums.VisualEstimationPercentages.PERCENT_60 ->
                            percentColon += 10
                        Enums.VisualEstimationPercentages.PERCENT_75 ->
                            percentColon += 15
                        Enums.VisualEstimationPercentages.PERCENT_100 ->
                            percentColon += 25
                        else -> {
                            percentColon += 0
                        }

                    }
                }

                // The selected options are present colon in residual mode, so resected = 100 -
                // sum. For example, PERCENT_25 plus PERCENT_75 gives 40, so 60% is reported; with
                // a 80 cm colon, colonLength is 48.
                percentColon = 100 - percentColon
                // The Int percentage divided by 100F yields a Float length in the same unit as
                // totalColonLength.
                val colonLength = percentColon / 100F * totalColonLength

                colonString = getString(R.string.report_colon_resected_visual,
                                            percentColon, colonLength, totalColonLength)
            } else {
                // Resected colon is the total minus the measured remaining colon. For example, a
                // total of 80 with colonTotal 30 gives 50 and 62.5%.
                val colonLength = totalColonLength - colonTotal
                val percentColon = colonLength / totalColonLength * 100F

                colonString = getString(R.string.report_colon_resected, percentColon,
                                        colonLength, totalColonLength)
            }
        } else {
            // Resection mode: colonTotal already holds the resected colon length.
            val totalColon = colonTotal

            if (PatientReport.colonVisualEstimation.size > 0) {
                var percentColon = 0

                for (colon in PatientReport.colonVisualEstimation) {
                    when (colon.percentage) {
                        Enums.VisualEstimationPercentages.PERCENT_25 ->
                            percentColon += 25
                        Enums.VisualEstimationPercentages.PERCENT_50 ->
                            percentColon += 25
                        Enums.VisualEstimationPercentages.PERCENT_60 ->
                            percentColon += 10
                        Enums.VisualEstimationPercentages.PERCENT_75 ->
                            percentColon += 15
                        Enums.VisualEstimationPercentages.PERCENT_100 ->
                            percentColon += 25
                        else -> {
                            percentColon += 0
                        }

                    }
                }

                // In resection mode the summed share is the resected percentage as it stands. For
                // example, PERCENT_50 plus PERCENT_60 gives 35, which is 28 of an 80 cm colon.
                val colonLength = percentColon / 100F * totalColonLength

                colonString = getString(R.string.report_colon_resected_visual, percentColon,
                                            colonLength, totalColonLength)
            } else {
                // Measured resected colon as a percentage of the total. For example, 20 of 80
                // gives 25%.
                val percentColon = totalColon / totalColonLength * 100F

                colonString = getString(R.string.report_colon_resected, percentColon,
                                        totalColon, totalColonLength)
            }
        }

        // Residual mode turns the measured remaining small bowel into resected values. For
        // example, a total of 200 with 150 measured gives 75%, which becomes 25% and 50 resected.
        if (PatientReport.isResidual as Boolean) {
            resectionAnomalyTitleTextView.text = getString(R.string.anomaly_measurements)
            percentSmallBowel = 100F - percentSmallBowel
            smallBowelLength = totalSmallBowelLength - smallBowelLength
        }

        // if a duodenum length was measured, add it to the small bowel string
        if (duodenumLength > 0.00001f) {
            // The duodenum value goes on its own line under the small bowel line, indented by two
            // non-breaking spaces inside the HTML.
            percentSmallBowelString = getString( R.string.report_small_bowel_resected,
                                                percentSmallBowel,
                                                smallBowelLength,
                                                totalSmallBowelLength) +
                                            "<br/>&nbsp;&nbsp;" +
                                    getString( R.string.report_residual_duodenum,
                                               duodenumLength)
        } else {
            // No duodenum length above the 0.00001 threshold, so only the small bowel line is
            // shown.
            percentSmallBowelString = getString( R.string.report_small_bowel_resected,
                                                percentSmallBowel,
                                                smallBowelLength,
                                                totalSmallBowelLength)
        }

        // The parts are joined with HTML breaks and parsed in legacy mode, so markup in the format
        // strings is rendered as well.
        val stringWithBr = percentSmallBowelString + "<br/>" + colonString
        val finalString = Html.fromHtml(stringWithBr, Html.FROM_HTML_MODE_LEGACY)
        resectionAnomalyTextView.text = finalString

    }

    /**
     * Updates the values of the remaining bowel and colon length in the patient.
     * @param view the parent view
     */
    private fun updateEstimationSection(view: View) {
        // Shows the remaining small bowel and colon, mirroring the resected values computed in
        // updateResectionAnomalySection.
        val remainingTextView = view.findViewById<TextView>(R.id.report_remaining_text)

        // convert total small bowel and colon to percentages based the specified lengths
        val totalSmallBowelLength = PatientReport.patientInformation.getSmallBowelLength()
        val percentSmallBowel: Float
        val totalColonLength = PatientReport.patientInformation.getColonLength()
        val percentColon: Float
        val smallBowelString: String
        val colonString: String
        val smallBowelLength: Float
        val colonLength: Float

        // Residual mode: the measured lengths are the remaining bowel, so they are used directly.
        if (PatientReport.isResidual == true) {
            smallBowelLength = smallBowelTotal
            percentSmallBowel = smallBowelLength / totalSmallBowelLength * 100

            colonLength = colonTotal
            // Computed for the measured-colon case below; a visual estimate does not use it.
            percentColon = colonLength / totalColonLength * 100

            // In residual mode the summed visual shares are the remaining colon percentage, used
            // directly. For example, PERCENT_25 plus PERCENT_100 gives 50%, which is 40 of an 80
            // cm colon.
            if (PatientReport.colonVisualEstimation.size > 0) {
                var resectionColonTotal = 0
                for (resection in PatientReport.colonVisualEstimation) {
                    when (resection.percentage) {
                        Enums.VisualEstimationPercentages.PERCENT_25 ->
                            resectionColonTotal += 25
                        Enums.VisualEstimationPercentages.PERCENT_50 ->
                            resectionColonTotal += 25
                        Enums.VisualEstimationPercentages.PERCENT_60 ->
                            resectionColonTotal += 10
                        Enums.VisualEstimationPercentages.PERCENT_75 ->
                            resectionColonTotal += 15
                        Enums.VisualEstimationPercentages.PERCENT_100 ->
                            resectionColonTotal += 25
                        else -> {
                            resectionColonTotal += 0
                        }

                    }
                }

                // The remaining length is computed here as share × total / 100 rather than stored.
                colonString = getString(R.string.report_colon_remaining_visual,
                    resectionColonTotal, resectionColonTotal * totalColonLength / 100F, totalColonLength)
            } else {
                colonString = getString( R.string.report_colon_remaining,
                    percentColon,
                    colonTotal,
                    totalColonLength)
            }
        } else {
            // Resection mode: remaining = total - resected. For example, 200 - 60 gives 140, which
            // is 70%.
            smallBowelLength = totalSmallBowelLength - smallBowelTotal
            percentSmallBowel = smallBowelLength / totalSmallBowelLength * 100

            // Computed before the visual-estimate check, but only the measured-colon case uses it.
            val remainingColonLength = totalColonLength - colonTotal
            percentColon = remainingColonLength / totalColonLength * 100

            if (PatientReport.colonVisualEstimation.size > 0) {
                var resectionColonTotal = 0
                for (resection in PatientReport.colonVisualEstimation) {
                    when (resection.percentage) {
                        Enums.VisualEstimationPercentages.PERCENT_25 ->
                            resectionColonTotal += 25
                        Enums.VisualEstimationPercentages.PERCENT_50 ->
                            resectionColonTotal += 25
                        Enums.VisualEstimationPercentages.PERCENT_60 ->
                            resectionColonTotal += 10
                        Enums.VisualEstimationPercentages.PERCENT_75 ->
                            resectionColonTotal += 15
                        Enums.VisualEstimationPercentages.PERCENT_100 ->
                            resectionColonTotal += 25
                        else -> {
                            resectionColonTotal += 0
                        }

                    }
                }

                // In resection mode the selected shares were removed, so remaining = 100 - sum.
                // For example, a sum of 35 leaves 65%.
                resectionColonTotal = 100 - resectionColonTotal
                colonString = getString( R.string.report_colon_remaining_visual,
                                                resectionColonTotal,
                                                resectionColonTotal * totalColonLength / 100F,
                                                totalColonLength)
            } else {
                colonString = getString( R.string.report_colon_remaining,
                    percentColon,
                    remainingColonLength,
                    totalColonLength)
            }
        }
        // Built after both branches from the small bowel values that the chosen branch assigned.
        smallBowelString = getString( R.string.report_small_bowel_remaining,
                               percentSmallBowel,
                               smallBowelLength,
                               totalSmallBowelLength)

        // Shows "(-duodenum)" unless hasResidualDuodenum is true or the full small bowel is
        // present; a null flag counts as not true.
        val hasDuodenum = if (PatientReport.hasResidualDuodenum != true && !PatientReport.hasFullSmallBowel) {
            "<BR/>" + "&nbsp;&nbsp;(-" + getString(R.string.duodenum) + ")"
        } else {
            "<BR/>" + "&nbsp;&nbsp;(+" + getString(R.string.duodenum) + ")"
        }

        // The duodenum marker starts with its own break, so the final text has three lines: small
        // bowel, duodenum marker and colon.
        val stringWithBr = smallBowelString + hasDuodenum + "<br>" + colonString
        val finalString = Html.fromHtml(stringWithBr, Html.FROM_HTML_MODE_LEGACY)

        // The text is set as parsed HTML, so the breaks and non-breaking spaces render as layout.
        remainingTextView.text = finalString
    }

    /**
     * Updates the values based on the Anatomy Type.
     * @param view the parent view
     */
    private fun updateAnatomyTypeSection (view: View) {

        // Container for the anatomy image and text, hidden as a whole in residual mode.
        val constraintLayout = view.findViewById<ConstraintLayout>(R.id.report_scroll_layout_anatomy_type)

        if (PatientReport.isResidual as Boolean) {
            constraintLayout.visibility = View.GONE
        } else {
            val anatomyImage = view.findViewById<ImageView>(R.id.report_anatomy_type_image)
            val anatomyText = view.findViewById<TextView>(R.id.report_anatomy_type_text)
            // TYPE_1 to TYPE_3 set a background drawable and a label; any other value leaves the
            // layout's defaults untouched.
            when (PatientReport.sbsType) {
                Enums.SBSType.TYPE_1 -> {
                    anatomyImage.setBackgroundResource(R.drawable.type_1_anatomy_states)
                    anatomyText.text = getString(R.string.type_1_anatomy)
                }
                Enums.SBSType.TYPE_2 -> {
                    anatomyImage.setBackgroundResource(R.drawable.type_2_anatomy_states)
                    anatomyText.text = getString(R.string.type_2_anatomy)
                }
                Enums.SBSType.TYPE_3 -> {
                    anatomyImage.setBackgroundResource(R.drawable.type_3_anatomy_states)
                    anatomyText.text = getString(R.string.type_3_anatomy)
                }
                else -> {
                    // do nothing
                }
            }
        }

    }

    /**
     * private function to pick the measurements taken in one bowel area
     * @param area the area of the bowel
     */
    private fun filterMeasurements(area: Enums.BowelArea): ArrayList<PatientResectionAnomaly> {
        // Returns a new list of the measurements for the given area, in their original order. The
        // list is empty when there are none.
        return ArrayList(PatientReport.measurements.filter{ patientResectionAnomaly ->
            patientResectionAnomaly.area == area
        })
    }

    /**
     * private function to traverse all the bowel areas from the previous screen
     * @param view the bowel layout view
     */
    private fun updateBowelLayout(view: View) {

        // Reset on every call because genPDFImage runs this method again. Without the reset the
        // totals would double. duodenumLength and ileumPercent are not reset here.
        smallBowelTotal = 0F
        colonTotal = 0F

        // Visits every BowelArea value. Any area not listed in the when falls to the else branch
        // and writes into the sigmoid colon views.
        for (area in Enums.BowelArea.values()) {

            val areaText = getString(area.stringResId)
            val measurements = filterMeasurements(area)
            // The same list as measurements under a second name; it is not filtered further.
            val segmentFiltered = measurements

            // Per-area running total, reset for each area; only the jejunum and ileum branches
            // read it.
            var total = 0.0

            var areaTextView: TextView
            var areaImageView: ImageView
            when (area) {
                Enums.BowelArea.DUODENUM -> {
                    areaTextView = view.findViewById(R.id.duodenum_text)
                    areaImageView = view.findViewById(R.id.img_duodenun)
                    // An area without measurements hides its label and gets the opposite enabled
                    // state from measured areas.
                    if(segmentFiltered.size==0) {
                        areaTextView.visibility = View.GONE
                        areaImageView.isEnabled = !imageState
                    }
                    else {
                        areaTextView.text = areaText
                        // The label gains one formatted value per nonzero measurement.
                        // duodenumLength is overwritten on each pass, so the last measurement
                        // wins.
                        for (patientResectionAnomaly in segmentFiltered) {
                            // The 0.00001 threshold treats zero lengths as not entered. A
                            // zero-length measurement still marks the area as selected.
                            if (patientResectionAnomaly.length > 0.00001f) {
                                areaTextView.text = getString(R.string.resection_area_values, areaTextView.text, patientResectionAnomaly.length)
                            }
                            duodenumLength = patientResectionAnomaly.length
                            areaImageView.isEnabled = imageState
                        }
                    }
                }
                Enums.BowelArea.JEJUNUM -> {
                    areaTextView = view.findViewById(R.id.jejunum_text)
                    areaImageView = view.findViewById(R.id.img_jejunum)
                    if(segmentFiltered.size==0) {
                        areaTextView.visibility = View.GONE
                        areaImageView.isEnabled = !imageState
                    }
                    else {
                        areaTextView.text =  areaText

                        val smallBowel: Double
                        for (patientResectionAnomaly in segmentFiltered) {
                            if (patientResectionAnomaly.length > 0.00001f) {
                                // Only lengths above the threshold feed the band total, while
                                // smallBowelTotal below adds every length.
                                total += patientResectionAnomaly.length
                                areaTextView.text =  getString(R.string.resection_area_values, areaTextView.text, patientResectionAnomaly.length)
                            }
                            smallBowelTotal += patientResectionAnomaly.length
                        }
                        // The jejunum bands are measured against 0.55 of the small bowel length.
                        // For example, 200 gives 110, with band limits 41.25, 68.75 and 96.25; a
                        // total of 50 picks the 50 image.
                        smallBowel = PatientReport.patientInformation.getSmallBowelLength() * .55
                        // The pink drawables are used in residual mode and the grey ones in
                        // resection mode.
                        if ((total > 0.00001f) && (total <= .375 * smallBowel)) {
                            areaImageView.setImageResource(if (PatientReport.isResidual == true) R.drawable.img_jejunum_25pink
                            else  R.drawable.img_jejunum_25grey)
                        } else if ((total > .375 * smallBowel) && (total <= .625 * smallBowel)) {
                            areaImageView.setImageResource(if (PatientReport.isResidual == true) R.drawable.img_jejunum_50pink
                            else R.drawable.img_jejunum_50grey)
                        } else if ((total > .625 * smallBowel) && (total <= .875 * smallBowel)) {
                            areaImageView.setImageResource(if (PatientReport.isResidual == true) R.drawable.img_jejunum_75pink
                            else R.drawable.img_jejunum_75grey)
                        } else {
                            // Reached when the total is zero (only zero-length entries) or above
                            // 0.875 of the share. The image then uses the states drawable and
                            // follows imageState like other measured areas.
                            areaImageView.setImageResource(R.drawable.img_jejunum_states)
                            areaImageView.isEnabled = imageState
                        }
                    }

                }
                Enums.BowelArea.ILEUM -> {
                    areaTextView = view.findViewById(R.id.ileum_text)
                    areaImageView = view.findViewById(R.id.img_ileum)
                    if(segmentFiltered.size==0){
                        areaTextView.visibility = View.GONE
                        areaImageView.isEnabled = !imageState
                    }
                    else {
                        areaTextView.text = areaText

                        val smallBowel: Double
                        for (patientResectionAnomaly in segmentFiltered) {
                            if (patientResectionAnomaly.length > 0.00001f) {
                                total += patientResectionAnomaly.length
                                areaTextView.text = getString(R.string.resection_area_values, areaTextView.text, patientResectionAnomaly.length)
                            }
                            smallBowelTotal += patientResectionAnomaly.length
                        }
                        // The ileum bands use 0.45 of the small bowel length. For example, 200
                        // gives 90, with limits 33.75, 56.25 and 78.75; a total of 40 sets
                        // ileumPercent to 0.5.
                        smallBowel = PatientReport.patientInformation.getSmallBowelLength() * .45
                            if ((total > 0.00001f) && (total <= .375 * smallBowel)) {
                                // The lowest band records 0.25 but shows the 50 drawable.
                                ileumPercent = 0.25
                                areaImageView.setImageResource(if (PatientReport.isResidual == true) R.drawable.img_ileum_50pink
                                else R.drawable.img_ileum_50grey)
                            } else if ((total > .375 * smallBowel) && (total <= .625 * smallBowel)) {
                                ileumPercent = 0.5
                                areaImageView.setImageResource(R.drawable.img_ileum_states)
                                areaImageView.isEnabled = imageState
                            } else if ((total > .625 * smallBowel) && (total <= .875 * smallBowel))   {
                                ileumPercent = 0.75
                                areaImageView.setImageResource(R.drawable.img_ileum_states)
                                areaImageView.isEnabled = imageState
                            } else {
                                // A total of zero or above 0.875 of the share records 1.0, which
                                // the ascending colon image methods treat as the whole ileum.
                                ileumPercent = 1.0
                                areaImageView.setImageResource(R.drawable.img_ileum_states)
                                areaImageView.isEnabled = imageState
                            }
                    }

                }
                Enums.BowelArea.ASCENDING_COLON -> {
                    areaTextView = view.findViewById(R.id.ascending_colon_text)
                    areaImageView = view.findViewById(R.id.img_ascending_colon)
                    if(segmentFiltered.size==0){
                        areaTextView.visibility = View.GONE
                        areaImageView.isEnabled = !imageState
                    }
                    else {
                        areaTextView.text = areaText

                        // The colon areas apply no threshold: every measurement, zero included,
                        // adds to colonTotal and to the label and enables the image by imageState.
                        for (patientResectionAnomaly in segmentFiltered) {
                            colonTotal += patientResectionAnomaly.length
                            areaTextView.text = getString(R.string.resection_area_values, areaTextView.text, patientResectionAnomaly.length)
                            areaImageView.isEnabled = imageState
                        }
                    }

                }
                Enums.BowelArea.TRANSVERSE_COLON -> {
                    areaTextView = view.findViewById(R.id.transverse_colon_text)
                    areaImageView = view.findViewById(R.id.img_transverse_colon)
                    if(segmentFiltered.size==0){
                        areaTextView.visibility = View.GONE
                        areaImageView.isEnabled = !imageState
                    }
                    else {
                        areaTextView.text = areaText
                        for (patientResectionAnomaly in segmentFiltered) {
                            colonTotal += patientResectionAnomaly.length
                            areaTextView.text = getString(R.string.resection_area_values, areaTextView.text, patientResectionAnomaly.length)
                            areaImageView.isEnabled = imageState
                        }
                    }
                }
                Enums.BowelArea.DESCENDING_COLON -> {
                    areaTextView = view.findViewById(R.id.descending_colon_text)
                    areaImageView = view.findViewById(R.id.img_descending_colon)
                    if(segmentFiltered.size==0){
                        areaTextView.visibility = View.GONE
                        areaImageView.isEnabled = !imageState
                    }
                    else {
                        areaTextView.text = areaText
                        for (patientResectionAnomaly in segmentFiltered) {
                            colonTotal += patientResectionAnomaly.length
                            areaTextView.text = getString(R.string.resection_area_values, areaTextView.text, patientResectionAnomaly.length)
                            areaImageView.isEnabled = imageState
                        }
                    }
                }
                else -> {
                    // Covers BowelArea values not matched above and always uses the sigmoid colon
                    // view IDs.
                    areaTextView = view.findViewById(R.id.sigmoid_colon_text)
                    areaImageView = view.findViewById(R.id.img_sigmoid_colon)
                    if(segmentFiltered.size==0){
                        areaTextView.visibility = View.GONE
                        areaImageView.isEnabled = !imageState
                    }
                    else {
                        areaTextView.text = areaText
                        for (patientResectionAnomaly in segmentFiltered) {
                            colonTotal += patientResectionAnomaly.length
                            areaTextView.text = getString(R.string.resection_area_values, areaTextView.text, patientResectionAnomaly.length)
                            areaImageView.isEnabled = imageState
                        }
                    }
                }
            }
        } // end for loop (traverse all bowel areas)

        // A visual estimate overrides the colon images. All four segments are reset to the
        // unselected state, then each selected option shows its label and enables its segment by
        // imageState. PERCENT_25 maps to ascending, PERCENT_50 and PERCENT_60 to transverse,
        // PERCENT_75 to descending and PERCENT_100 to sigmoid.
        if (PatientReport.colonVisualEstimation.size > 0) {
            var ascendingColonImage = view.findViewById<ImageView>(R.id.img_ascending_colon)
            // Every branch of the ascending image methods called after this loop sets this same
            // image again, so this drawable is always replaced; only the enabled state set below
            // remains.
            ascendingColonImage.setImageResource(R.drawable.img_ascending_visual_estimation_states)
            val transverseColonImage = view.findViewById<ImageView>(R.id.img_transverse_colon)
            val descendingColonImage = view.findViewById<ImageView>(R.id.img_descending_colon)
            val sigmoidColonImage = view.findViewById<ImageView>(R.id.img_sigmoid_colon)
            ascendingColonImage.isEnabled = !imageState
            transverseColonImage.isEnabled = !imageState
            descendingColonImage.isEnabled = !imageState
            sigmoidColonImage.isEnabled = !imageState
            for (colon in PatientReport.colonVisualEstimation) {
                when (colon.percentage) {
                    Enums.VisualEstimationPercentages.PERCENT_25 -> {
                        val t = view.findViewById<TextView>(R.id.visual_25_percent_text)
                        t.visibility = View.VISIBLE
                        ascendingColonImage.isEnabled = imageState
                    }
                    Enums.VisualEstimationPercentages.PERCENT_50 -> {
                        val t = view.findViewById<TextView>(R.id.visual_50_percent_text)
                        t.visibility = View.VISIBLE
                        transverseColonImage.isEnabled = imageState
                        // The transverse drawable depends on which of the 50 and 60 options are
                        // present, so the choice is made by the helper rather than per option.
                        if (PatientReport.isResidual == true) {
                            setTColonResidualImages(view)
                        } else {
                            setTColonResectionImages(view)
                        }

                    }
                    Enums.VisualEstimationPercentages.PERCENT_60 -> {
                        val t = view.findViewById<TextView>(R.id.visual_60_percent_text)
                        t.visibility = View.VISIBLE
                        transverseColonImage.isEnabled = imageState
                        if (PatientReport.isResidual == true) {
                            setTColonResidualImages(view)
                        } else {
                            setTColonResectionImages(view)
                        }

                    }
                    Enums.VisualEstimationPercentages.PERCENT_75 -> {
                        val t = view.findViewById<TextView>(R.id.visual_75_percent_text)
                        t.visibility = View.VISIBLE
                        descendingColonImage.isEnabled = imageState
                    }
                    Enums.VisualEstimationPercentages.PERCENT_100 -> {
                        val t = view.findViewById<TextView>(R.id.visual_100_percent_text)
                        t.visibility = View.VISIBLE
                        sigmoidColonImage.isEnabled = imageState
                    }
                    else -> {
                    }

                }
            }
        }   // end if

        // Runs after the visual-estimate pass so the ascending colon drawable reflects both the
        // ascending and the ileum selections.
        if (PatientReport.isResidual == true) {
            setResidualIliumAColonImages(view)
        } else {
            setIliumAColonImages(view)
        }

        // Applied after the per-area sums, so the section methods see the full small bowel length
        // whatever was measured.
        if (PatientReport.hasFullSmallBowel) {
            smallBowelTotal = PatientReport.patientInformation.getSmallBowelLength()
        }

    }
    /**
     * Picks the resection-mode ascending colon drawable from whether the ascending colon was
     * selected (measured or by the PERCENT_25 estimate), whether the ileum was measured, and the
     * ileum band. Branch order matters: with both selected and ileumPercent 0.25, none of the
     * first three match and the hasAColon branch is used. An ileum at 0.5 without an ascending
     * colon falls to the final else.
     */
    private fun setIliumAColonImages(view: View) {
        var hasAColon = false
        var hasIlium = false

        for (patientResectionAnomaly in PatientReport.measurements) {
            if (patientResectionAnomaly.area == Enums.BowelArea.ASCENDING_COLON) hasAColon = true
            if (patientResectionAnomaly.area == Enums.BowelArea.ILEUM) hasIlium = true
        }

        if (PatientReport.colonVisualEstimation.size > 0) {
            for (colon in PatientReport.colonVisualEstimation) {
                if (colon.percentage == Enums.VisualEstimationPercentages.PERCENT_25)
                    hasAColon = true
            }
        }
        val img = view.findViewById<ImageView>(R.id.img_ascending_colon)
        // The exact Double comparisons match because ileumPercent is only ever assigned these same
        // literals.
        if (hasAColon && hasIlium && ileumPercent == 0.75) {
            img.setImageResource(R.drawable.img_acolon_noillium_topgray)
        }
        else if (hasAColon && hasIlium && ileumPercent == 0.5) {
            img.setImageResource(R.drawable.img_ascending_grey)
        }
        else if (hasAColon && hasIlium && ileumPercent == 1.0) {
            img.setImageResource(R.drawable.img_acolon_noilium)
        }
        else if(hasAColon) {
            img.setImageResource(R.drawable.img_ascending_grey)
        }
        else if(hasIlium && ileumPercent == 0.75) {
            img.setImageResource(R.drawable.img_acolon_topgray)
        }
        else if(hasIlium && ileumPercent == 1.0) {
            img.setImageResource(R.drawable.img_ascending_ilium)
        }
        else {
            img.setImageResource(R.drawable.img_ascending_selected)
        }
    }

    /**
     * The same decision table as setIliumAColonImages, with the residual-mode drawables. For
     * example, an ascending colon with no ileum shows img_ascending_ilium here.
     */
    private fun setResidualIliumAColonImages(view: View) {
        var hasAColon = false
        var hasIlium = false

        for (patientResectionAnomaly in PatientReport.measurements) {
            if (patientResectionAnomaly.area == Enums.BowelArea.ASCENDING_COLON) hasAColon = true
            if (patientResectionAnomaly.area == Enums.BowelArea.ILEUM) hasIlium = true
        }

        if (PatientReport.colonVisualEstimation.size > 0) {
            for (colon in PatientReport.colonVisualEstimation) {
                if (colon.percentage == Enums.VisualEstimationPercentages.PERCENT_25)
                    hasAColon = true
            }
        }
        val img = view.findViewById<ImageView>(R.id.img_ascending_colon)
        if (hasAColon && hasIlium && ileumPercent == 0.75) {
            img.setImageResource(R.drawable.img_acolon_bottomgray)
        }
        else if (hasAColon && hasIlium && ileumPercent == 0.5) {
            img.setImageResource(R.drawable.img_ascending_ilium)
        }
        else if (hasAColon && hasIlium && ileumPercent == 1.0) {
            img.setImageResource(R.drawable.img_ascending_selected)
        }
        else if(hasAColon) {
            img.setImageResource(R.drawable.img_ascending_ilium)
        }
        else if(hasIlium && ileumPercent == 0.75) {
            img.setImageResource(R.drawable.img_acolon_noillium_bottomgray)
        }
        else if(hasIlium && ileumPercent == 1.0) {
            img.setImageResource(R.drawable.img_ascending_grey)
        }
        else {
            img.setImageResource(R.drawable.img_ascending_no_ilium)
        }
    }

    /**
     * Resection-mode transverse image. Both options give the grey image, only PERCENT_50 gives the
     * drawable named for 60, and only PERCENT_60 gives the one named for 50. It is called once per
     * matching option, and repeat calls set the same result.
     */
    private fun setTColonResectionImages(view: View) {
        var has50 = false
        var has60 = false

        if (PatientReport.colonVisualEstimation.size > 0) {
            for (colon in PatientReport.colonVisualEstimation) {
                if (colon.percentage == Enums.VisualEstimationPercentages.PERCENT_50)
                    has50 = true
                if (colon.percentage == Enums.VisualEstimationPercentages.PERCENT_60)
                    has60 = true
            }
        }
        val img = view.findViewById<ImageView>(R.id.img_transverse_colon)
        if (has50 && has60) {
            img.setImageResource(R.drawable.img_transverse_grey)
        }
        else if(has50) {
            img.setImageResource(R.drawable.img_transverse_60_percent)
        }
        else if(has60) {
            img.setImageResource(R.drawable.img_transverse_50_percent)
        }
    }

    /**
     * Residual-mode counterpart. Both options give the selected image, and each single option
     * gives the drawable named after that option.
     */
    private fun setTColonResidualImages(view: View) {
        var has50 = false
        var has60 = false

        if (PatientReport.colonVisualEstimation.size > 0) {
            for (colon in PatientReport.colonVisualEstimation) {
                if (colon.percentage == Enums.VisualEstimationPercentages.PERCENT_50)
                    has50 = true
                if (colon.percentage == Enums.VisualEstimationPercentages.PERCENT_60)
                    has60 = true
            }
        }
        val img = view.findViewById<ImageView>(R.id.img_transverse_colon)
        if (has50 && has60) {
            img.setImageResource(R.drawable.img_transverse_selected)
        }
        else if(has50) {
            img.setImageResource(R.drawable.img_transverse_50_percent)
        }
        else if(has60) {
            img.setImageResource(R.drawable.img_transverse_60_percent)
        }
    }

    /**
     * Shows the dialog that lets the user delete the report and advances the tutorial
     * @param view the view of the current app
     */
    fun deleteReport(@Suppress("UNUSED_PARAMETER") view: View) {
        // The delete dialog opens first, then the tutorial moves on. A step at or below
        // REPORT_DONE - 1 shows that step, and any later step shows RESIDUAL_STEP8.
        val deleteReportDialogFragment = DeleteReportDialogFragment()
        deleteReportDialogFragment.show(supportFragmentManager, "delete_report_dialog")
        when {
            Tutorial.currentStep <= REPORT_DONE.tutorialStep - 1 -> super.showTutorialStep(REPORT_DONE.tutorialStep - 1)
            else -> {
                super.showTutorialStep(RESIDUAL_STEP8.tutorialStep)
            }
        }
    }

    /**
     * redirect to the patient info screen (input values) in order to edit the information,
     * reusing an existing instance of that screen if it is in the back stack
     * @param view the view of the current app
     */
    fun editReport(@Suppress("UNUSED_PARAMETER") view: View) {

        val intent = Intent (this, CreateRecordActivity::class.java)
        // With CLEAR_TOP and SINGLE_TOP, an existing CreateRecordActivity in the task is brought
        // forward with the screens above it, this one included, removed, and it receives the
        // intent instead of being recreated.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * Checks what kind of format the user wants to send the report as--if the user wants the report
     * to be detailed, a different file will be crafted.
     * @param view the view of the current app
     */
    fun emailPDF(@Suppress("UNUSED_PARAMETER") view: View) {

        // The tutorial step is shown before the format dialog appears.
        super.showTutorialStep(REPORT_PDFTYPE.tutorialStep - 1)
        val alert = AlertDialog.Builder(this)
        alert.setTitle(R.string.email_report)
        alert.setMessage(getString(R.string.email_report_text))

        // The detailed report uses genPDFImage's default argument, which renders the whole scroll
        // view.
        alert.setPositiveButton(R.string.detailed_report) { _, _ ->
            genPDFImage()
        }
        // The illustration option renders only the bowel diagram layout.
        alert.setNegativeButton(R.string.illustration_only) { _, _ ->
            genPDFImage("illustration")
        }
        alert.setNeutralButton( R.string.cancel) { _, _ ->
            //Do nothing if cancelled
        }

        val alertDialog = alert.create()
        // AlertDialog buttons exist only once the dialog is shown, so the wrapping is set in the
        // show listener rather than right after create.
        alertDialog.setOnShowListener( DialogInterface.OnShowListener {
            // make the buttons wrap text
            val positive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Turning off single-line lets long button labels wrap instead of being cut off.
            positive.isSingleLine = false
            val negative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negative.isSingleLine = false
        })
        alertDialog.show()
    }

    /**
     * private function to set up the image file for the pdf
     */
    @SuppressLint("InflateParams")
    private fun genPDFImage(image: String = "detailed") {
        // Works on a newly inflated copy of the report layout so the on-screen views are not
        // measured or resized.
        val inflater = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A null root means layout parameters on the XML root are ignored, which the InflateParams
        // suppression above covers.
        val reportView = inflater.inflate(R.layout.activity_report, null)
        val reportScrollView = reportView.findViewById<ScrollView>(R.id.report_scroll)
        val includeLayoutBowel = reportView.findViewById<View>(R.id.include_layout_bowel)
        // Fills the copy's diagram and sections again from PatientReport. This also resets and
        // recomputes the activity's totals, which come to the same values as long as PatientReport
        // is unchanged.
        updateBowelLayout(includeLayoutBowel)
        updateReportSections(reportScrollView)

        val layout = reportView.findViewById<ConstraintLayout>(R.id.report_scroll_layout_header)
        // The header section is forced visible in the copy so it appears in the PDF.
        layout.visibility = View.VISIBLE

        // Any value other than "illustration" gives the detailed scroll view render.
        val reportBitmap = if (image == "illustration") {
            createBitmapFromView(this, includeLayoutBowel)
        } else {
            createBitmapFromScrollView(this, reportScrollView)
        }
        val width = reportBitmap.width
        val height = reportBitmap.height

        val src = Rect(0, 0, width, height)

        val document = PdfDocument()
        // The page is sized to the bitmap, and 1 is the page number.
        val pageInfo =
            PdfDocument.PageInfo.Builder(reportBitmap.width, reportBitmap.height, 1).create()
        val page = document.startPage(pageInfo)

        val canvas = page.canvas

        val canvasWidth = canvas.width
        val canvasHeight = canvas.height

        // Fits the bitmap into the canvas while keeping its aspect ratio. Because the page matches
        // the bitmap size, this normally comes to 1; for example, a 1080×4000 bitmap on a
        // 1080×4000 page gives 1.0.
        val scale = minOf(canvasWidth.toFloat() / src.width(), canvasHeight.toFloat() / src.height())

        val scaledWidth = src.width() * scale
        val scaledHeight = src.height() * scale

        val dest = RectF(0F, 0F, scaledWidth, scaledHeight)
        canvas.drawBitmap(reportBitmap, src, dest, null)
        document.finishPage(page)

        try {

            val folder = File(filesDir, "report")
            // Creates the report folder if it is missing; the result is ignored when the folder
            // already exists.
            folder.mkdirs()
            // The name is fixed, so each share overwrites the previous PDF.
            pdfReport = File(folder, getString(R.string.report_file_name)+ ".pdf")

            // This authority must match a FileProvider declared for the app whose paths cover
            // files/report, or getUriForFile throws IllegalArgumentException.
            val authorities = packageName + ".fileprovider"
            val uri = FileProvider.getUriForFile(this, authorities, pdfReport)

            val stream = FileOutputStream(pdfReport)
            // use closes the stream even when writeTo throws.
            stream.use { document.writeTo(it) }

            // Sharing happens only after the PDF has been written without an exception.
            shareDocument(uri)
        } catch (e: IOException) {
            // A write failure is recorded to Crashlytics, and no share sheet is opened.
            FirebaseCrashlytics.getInstance().recordException(e)
        } finally {
            // The PdfDocument is closed whether or not writing succeeded.
            document.close()
        }
    }

    /**
     * private function to create a bitmap from a scrollview in order to create an image for the PDF.
     * create a bitmap with the size of the scroll view
     * measure scrollView (off-screen)
     * @param context of the current report
     * @param scrollView the scrollview that is being created from
     * @return The Bitmap that contains the exported image as PDF
     * Creates a bitmap with the exact size of the scrollable area of the view
     */
    private fun createBitmapFromScrollView (context: Context, scrollView: ScrollView) : Bitmap {

        // Measure the content of the ScrollView
        val displayMetrics = context.resources.displayMetrics
        // The copied view is not attached to a window, so it is measured to exactly the screen
        // size before it has any dimensions.
        scrollView.measure(
            View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.EXACTLY)
        )

        // Layout assigns the child its final size, which the bitmap size below depends on.
        scrollView.layout(0, 0, scrollView.measuredWidth, scrollView.measuredHeight)

        // Takes the height of the scroll view's single content child, so a long report yields a
        // bitmap taller than the screen.
        val h = scrollView.getChildAt(0).height
        // RGB_565 stores 2 bytes per pixel with no alpha; for example, 1080×5000 pixels take about
        // 10.8 MB.
        val bitmap = Bitmap.createBitmap(scrollView.getChildAt(0).width, h, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)

        // Lays the view out again with the bounds it already has before drawing.
        scrollView.layout(scrollView.left, scrollView.top, scrollView.right, scrollView.bottom)
        scrollView.draw(canvas)

        return bitmap
    }

    /**
     * private function to create a bitmap from a view in order to create an image for the PDF.
     * @param context of the current report element
     * @param view the view that is being created as an image
     * @return The Bitmap that contains the exported image as PDF
     * Creates a bitmap with the exact size of the complete layout
     */
    private fun createBitmapFromView(context: Context, view: View): Bitmap {
        // Measure the content of the  View
        val displayMetrics = context.resources.displayMetrics
        // The diagram is measured to exactly the screen width and height, so the bitmap is always
        // screen-sized.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val h = view.measuredHeight
        // ARGB_8888 keeps transparency at 4 bytes per pixel; for example, a 1080×2340 screen gives
        // about 10.1 MB.
        val bitmap = Bitmap.createBitmap(view.measuredWidth, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        view.layout(view.left, view.top, view.right, view.bottom)
        // Draws the laid-out view into the bitmap's canvas.
        view.draw(canvas)

        return bitmap
    }

    /**
     * private function that shares the generated PDF document with the email subject of the report
     * @param uri the path the PDF is saved
     */
    private fun shareDocument(uri: Uri) {
        val intent =  Intent(Intent.ACTION_SEND)
        // Receiving apps filter on the PDF MIME type.
        intent.type = "application/pdf"
        // Grants the receiving app read access to the content URI from FileProvider.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // Starts the send intent directly rather than through a chooser.
        startActivity(intent)
    }

    /**
     * Steps to setup the animation for each of the fields required for the tutorial screen,
     * where the user will have to push the delete and send email button to get rid the report and
     * share it via email.
     */
    private fun setupTutorialAnimations() {
        // Each button pulses between its normal icon and its tutorial icon; the remaining
        // arguments are passed to the helper as they stand.
        emailButtonAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(emailButton,
            R.drawable.ic_email,
            R.drawable.ic_email_tutorial, 700,
            1.15f, 1.15f)
        deleteButtonAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(deleteButton,
            R.drawable.ic_delete,
            R.drawable.ic_delete_tutorial, 700,
            1.15f, 1.15f)

        // Set after both animators exist, so waitingForTutorialAction does not build them again.
        animationsSet = true
    }

    /**
     * waitingForTutorialAction is a method from the interface in TutorialDialogFragment and
     * signals the controller that a tutorial dialog was launched.
     */
    override fun waitingForTutorialAction() {

        // Animators are built on the first tutorial callback, when the buttons are already bound
        // in onCreate.
        if (!animationsSet) {
            setupTutorialAnimations()
        }

        // Only steps listed here act; any other step leaves the buttons as they are.
        when (Tutorial.currentStep) {
            REPORT_SEND_EMAIL.tutorialStep -> {
                emailButtonAnimation.start()
            }
            REPORT_DELETE.tutorialStep -> {
                emailButtonAnimation.cancel()
                deleteButtonAnimation.start()
            }
            REPORT_DONE.tutorialStep -> {
                // REPORT_DONE advances the step by one and empties the measurements and colon
                // estimates, so the next screen starts blank. It then returns to
                // ResectionAnomalyActivity, clearing the screens above it.
                Tutorial.currentStep = Tutorial.currentStep + 1
                PatientReport.measurements = ArrayList()
                PatientReport.colonVisualEstimation = ArrayList()
                val intent = Intent(this, ResectionAnomalyActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                               Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
            }
            RESIDUAL_STEP7.tutorialStep -> {
                emailButtonAnimation.start()
            }
            RESIDUAL_STEP8.tutorialStep -> {
                // Moving to the delete step stops the email pulse before starting the delete
                // pulse, so only one button animates.
                emailButtonAnimation.cancel()
                deleteButtonAnimation.start()
            }
            RESIDUAL_STEP9.tutorialStep -> {
                // At RESIDUAL_STEP9 the tutorial opens the delete dialog itself, with the same tag
                // that deleteReport uses.
                val deleteReportDialogFragment = DeleteReportDialogFragment()
                deleteReportDialogFragment.show(supportFragmentManager, "delete_report_dialog")
            }
            else -> {
            }
        }
    }
}
