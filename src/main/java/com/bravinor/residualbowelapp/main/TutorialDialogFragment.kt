/*
 * Shows one step of a step-by-step tutorial as a dialog. It picks the title and HTML body from the
 * shared Tutorial.currentStep and, for one step, from PatientReport. The host activity must
 * implement TutorialDialogFragmentListener, because onAttach casts it before onCreateView runs.
 * Next reports to the host through that listener and closes the dialog. Exit clears the tutorial
 * and report state and returns to CreateRecordActivity. Body strings may embed <img> tags naming
 * drawable resources, which are loaded while the HTML is parsed.
 */
package com.bravinor.residualbowelapp.main

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial

class TutorialDialogFragment : RBADialogFragment()
{
    private lateinit var tutorialTitleText : TextView
    private lateinit var tutorialBodyText : TextView

    private lateinit var nextButton : Button
    private lateinit var exitButton : Button

    /**
     * Set in onAttach, so it is ready before either button can be tapped.
     */
    private lateinit var listener : TutorialDialogFragmentListener

    override fun onAttach(context : Context)
    {
        super.onAttach(context)

        try
        {
            // The rethrow keeps the exception type but names the host that lacks the interface.
            listener = context as TutorialDialogFragmentListener
        }
        catch (e: ClassCastException)
        {
            throw ClassCastException("$context must implement TutorialDialogFragmentListener")
        }
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View?
    {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.dialog_fragment_tutorial, container)
        tutorialTitleText = view.findViewById(R.id.tutorial_title_text)
        tutorialBodyText = view.findViewById(R.id.tutorial_body_text)

        val currentTutorialStep = Tutorial.currentStep
        // Three steps get their own titles; every other step shares the generic steps title.
        if (currentTutorialStep == Enums.TutorialSteps.INTRO.tutorialStep)
        {
            tutorialTitleText.text = getString(R.string.tutorial_title, getString(R.string.tutorial_intro))
        }
        else if (currentTutorialStep == Enums.TutorialSteps.REPORT_DONE.tutorialStep)
        {
            tutorialTitleText.text = getString(R.string.tutorial_residual_complete)
        }
        else if (currentTutorialStep == Enums.TutorialSteps.RESIDUAL_STEP9.tutorialStep)
        {
            tutorialTitleText.text = getString(R.string.tutorial_title, getString(R.string.tutorial_complete))
        }
        else
        {
            tutorialTitleText.text = getString(R.string.tutorial_title_steps)
        }

        tutorialBodyText.text = getTutorialBodyText(Tutorial.currentStep)

        nextButton = view.findViewById(R.id.tutorial_next_button)
        nextButton.setOnClickListener { onNextButtonClicked(it) }

        exitButton = view.findViewById(R.id.tutorial_exit_button)
        exitButton.setOnClickListener{ onExitButtonClicked(it) }

        return view
    }

    private fun onNextButtonClicked(view: View)
    {
        // The listener is called before dismiss; the dialog keeps no step state of its own, since
        // the step lives in Tutorial.
        listener.waitingForTutorialAction()
        this.dismiss()
    }

    private fun onExitButtonClicked(view: View)
    {
        // reset all of the tutorial steps and patient report
        Tutorial.resetTutorial()
        // Both shared objects are cleared before navigating, so the screen that opens next starts
        // from the reset state.
        PatientReport.resetReport()

        // go back to CreateRecordActivity
        if (activity is CreateRecordActivity)
        {
            (activity as CreateRecordActivity).finish()

            val intent = Intent(activity, CreateRecordActivity::class.java)
            // The current CreateRecordActivity is finished and a new one is started, so the screen
            // is rebuilt from the reset state; CLEAR_TOP drops any activities above an existing
            // instance in the task.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        else
        {
            val intent = Intent(activity, CreateRecordActivity::class.java)
            // With SINGLE_TOP added, an existing CreateRecordActivity in the back stack is brought
            // to the front and receives the intent through onNewIntent instead of being recreated,
            // after CLEAR_TOP closes the screens above it.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }
    }

    /**
     * Indexed directly by the integer step value, so position must match the step numbering. Index
     * 0 is the intro and the array holds 33 entries, making 0 to 32 the valid steps; any other
     * value throws ArrayIndexOutOfBoundsException.
     */
    private val bodyStringIds = arrayOf(R.string.tutorial_intro_body, R.string.tutorial_step_1_body,
        R.string.tutorial_step_2_resection_body, R.string.tutorial_step_3_body, R.string.tutorial_step_4_body,
        R.string.tutorial_step_5_body, R.string.tutorial_step_6_body, R.string.tutorial_step_7_body,
        R.string.tutorial_step_8_body, R.string.tutorial_step_9_body, R.string.tutorial_step_10_body,
        R.string.tutorial_step_11_body, R.string.tutorial_step_12_body, R.string.tutorial_step_13_body,
        R.string.tutorial_step_14_body, R.string.tutorial_step_15_body, R.string.tutorial_step_16_body,
        R.string.tutorial_step_17_body, R.string.tutorial_step_18_body, R.string.tutorial_step_19_body,
        R.string.tutorial_step_pdftype_body, R.string.tutorial_step_20_body, R.string.tutorial_step_21_body,
        R.string.tutorial_step_22_body, R.string.tutorial_step_23_body, R.string.tutorial_step_24_body,
        R.string.tutorial_step_25_body, R.string.tutorial_step_26_body, R.string.tutorial_step_27_body,
        R.string.tutorial_step_16_body, R.string.tutorial_step_28_body, R.string.tutorial_step_29_body,
        R.string.tutorial_step_30_body)

    private fun getTutorialBodyText(tutorialStep : Int) : Spanned
    {
        val tutorialBodyText =
        if (tutorialStep == Enums.TutorialSteps.RESECTION_ANOMALY.tutorialStep)
        {
            // At the resection/anomaly step the text depends on whether the report is residual:
            // true picks the anomaly body, and false uses the array entry for that step. The cast
            // expects isResidual to hold a non-null Boolean here.
            if (PatientReport.isResidual as Boolean)
            {
                getString(R.string.tutorial_step_2_anomaly_body)
            }
            else
            {
                getString(bodyStringIds[tutorialStep])
            }
        }
        else
        {
            getString(bodyStringIds[tutorialStep])
        }

        // resolves <img> sources as drawable resource names
        val imgGetter = object: Html.ImageGetter
        {
            override fun getDrawable(imageName: String): Drawable?
            {
                val resources = requireActivity().resources
                // An <img> src value is treated as the name of a drawable in this app's package,
                // not as a path or URL.
                val resourceFound = resources.getIdentifier(imageName, "drawable", requireActivity().packageName)

                val drawable = ContextCompat.getDrawable(requireContext(), resourceFound)
                // A drawable needs bounds before its image span draws; the intrinsic size shows it
                // at its natural dimensions.
                drawable?.apply { setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight) }
                return drawable
            }
        }

        // Legacy mode separates block elements with blank lines, and the null tag handler leaves
        // unknown tags without custom handling.
        return HtmlCompat.fromHtml(tutorialBodyText, HtmlCompat.FROM_HTML_MODE_LEGACY, imgGetter, null)
    }

    /**
     * Implemented by the host activity; waitingForTutorialAction is called only when Next is
     * tapped.
     */
    interface TutorialDialogFragmentListener
    {
        fun waitingForTutorialAction()
    }
}
