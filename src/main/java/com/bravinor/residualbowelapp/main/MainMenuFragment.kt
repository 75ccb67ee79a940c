/*
 * Shows the app's main menu as a fragment that slides in from the right over whichever activity
 * hosts it, and routes each button to a screen or action. The host must implement
 * MainMenuFragmentListener, which is checked in onAttach; closing the menu, or picking the screen
 * the host already shows, goes back through that listener's fragmentDismiss. Which buttons are
 * enabled, and the resection/anomaly label, are read from the shared PatientReport state each time
 * the view is built. The tutorial button resets both Tutorial and PatientReport before it opens a
 * fresh record screen.
 */
package com.bravinor.residualbowelapp.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial

class MainMenuFragment : Fragment() {

    /**
     * Set in onAttach, so it is ready before any click handler can run.
     */
    private lateinit var listener: MainMenuFragmentListener

    private lateinit var closeButton: ImageButton
    private lateinit var startNewReportButton: Button
    private lateinit var inputPatientDataButton: Button
    private lateinit var captureResectionAnomalyButton: Button
    private lateinit var viewReportButton: Button
    private lateinit var tutorialButton: Button
    private lateinit var touButton: Button
    private lateinit var pnButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = TransitionInflater.from(requireContext())

        // The same slide transition is used for entering, exiting, returning and re-entering, so
        // the menu always slides along one edge.
        enterTransition = inflater.inflateTransition(R.transition.slide_right)
        exitTransition = inflater.inflateTransition(R.transition.slide_right)
        returnTransition = inflater.inflateTransition(R.transition.slide_right)
        reenterTransition = inflater.inflateTransition(R.transition.slide_right)
    }

    // Interface to be implemented by the host activity
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the listener fails at once here, rather than later on
            // the first click.
            listener = context as MainMenuFragmentListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement MainMenuFragmentListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_main_menu, container, false)

        closeButton = rootView.findViewById(R.id.main_close_button)
        closeButton.setOnClickListener(::onCloseButtonClick)
        startNewReportButton = rootView.findViewById(R.id.main_start_new_report_button)
        startNewReportButton.setOnClickListener(::onStartNewReportButtonClicked)
        inputPatientDataButton = rootView.findViewById(R.id.main_input_patient_data_button)
        inputPatientDataButton.setOnClickListener(::onInputPatientDataButtonClicked)
        captureResectionAnomalyButton = rootView.findViewById(R.id.main_resection_anomaly_data_button)
        captureResectionAnomalyButton.setOnClickListener(::onCaptureResectionButtonClicked)
        viewReportButton = rootView.findViewById(R.id.main_view_report_button)
        viewReportButton.setOnClickListener(::onViewReportButtonClicked)
        tutorialButton = rootView.findViewById(R.id.main_tutorial_button)
        tutorialButton.setOnClickListener(::onTutorialButtonClicked)
        touButton = rootView.findViewById(R.id.main_terms_of_use_button)
        touButton.setOnClickListener(::onTouButtonClicked)
        pnButton = rootView.findViewById(R.id.main_privacy_policy_button)
        pnButton.setOnClickListener(::onPnButtonClicked)

        // Button state is computed only when the view is created, so a later change to
        // PatientReport shows up only after the menu is inflated again.
        if (PatientReport.reportProgress !=
            Enums.ReportProgress.CREATE_RECORD
        ) {
            // Enable disabled buttons depending on current report progress
            captureResectionAnomalyButton.isEnabled = true

            // If isResidual is still null, the label in the layout is kept; true picks the anomaly
            // text and false picks the resection text.
            PatientReport.isResidual?.let {
                captureResectionAnomalyButton.text =
                    if (it) {
                        getString(R.string.capture_anomaly_data)
                    } else {
                        getString(R.string.capture_resection_data)
                    }
            }


            // Viewing the report needs the REPORT stage, not just any stage past CREATE_RECORD.
            if (PatientReport.reportProgress ==
                Enums.ReportProgress.REPORT
            ) {
                viewReportButton.isEnabled = true
            }
        }


        return rootView
    }

    private fun onCloseButtonClick(view: View) {
        listener.fragmentDismiss(this)
    }

    private fun onStartNewReportButtonClicked(view: View) {
        // Shows the dialog under the tag "delete_report_dialog"; the menu itself stays open.
        DeleteReportDialogFragment().show(parentFragmentManager, "delete_report_dialog")
    }

    private fun onInputPatientDataButtonClicked(view: View) {

        // If the host is already the target screen, the menu only dismisses itself instead of
        // stacking a second copy of that activity; the two handlers below use the same rule.
        if (activity is CreateRecordActivity) {
            listener.fragmentDismiss(this)
        } else {
            startActivity(Intent(activity, CreateRecordActivity::class.java))
        }
    }

    private fun onCaptureResectionButtonClicked(view: View) {
        if (activity is ResectionAnomalyActivity) {
            listener.fragmentDismiss(this)
        } else {
            startActivity(Intent(activity, ResectionAnomalyActivity::class.java))
        }
    }

    private fun onViewReportButtonClicked(view: View) {
        if (activity is ReportActivity) {
            listener.fragmentDismiss(this)
        } else {
            startActivity(Intent(activity, ReportActivity::class.java))
        }
    }

    private fun onTutorialButtonClicked(view: View) {
        // Tutorial and report state are reset before the activity starts, so the new screen opens
        // with a blank report in tutorial mode.
        Tutorial.resetTutorial()
        Tutorial.inTutorial = true
        PatientReport.resetReport()
        // An existing CreateRecordActivity host is finished first, so the fresh one replaces it
        // instead of sitting on top of it.
        if (activity is CreateRecordActivity) {
            activity.let {
                (it as CreateRecordActivity).finish()
            }
        }

        startActivity(Intent(activity, CreateRecordActivity::class.java))
    }

    private fun onTouButtonClicked(view: View) {
        goToPrivacyTermsActivity(true)
    }

    private fun onPnButtonClicked(view: View) {
        goToPrivacyTermsActivity(false)
    }

    /**
     * One activity serves both documents: IS_TERMS true opens the terms of use and false opens the
     * privacy policy, and HIDE_MENU is always sent as false from here.
     */
    private fun goToPrivacyTermsActivity(isTerms: Boolean) {
        val intent = Intent(activity, PrivacyTermsActivity::class.java)
        intent.putExtra("IS_TERMS", isTerms)
        intent.putExtra("HIDE_MENU", false)
        startActivity(intent)
    }


    interface MainMenuFragmentListener {
        fun fragmentDismiss(fragment: Fragment)
    }

}
