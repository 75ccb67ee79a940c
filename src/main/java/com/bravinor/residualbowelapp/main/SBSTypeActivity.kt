/*
 * Lets the user pick one of three SBS anatomy types, stores the choice on the shared PatientReport
 * object and then opens ReportActivity. onCreate binds the views and restores any stored choice,
 * and each type click keeps exactly one layout selected and enables Next. The tutorial part is
 * driven by the step value: onResume sets the selection step, Next sets the go-to-report step, and
 * waitingForTutorialAction builds the animations once and plays the one that matches
 * Tutorial.currentStep.
 */
package com.bravinor.residualbowelapp.main

import android.animation.AnimatorSet
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.helpers.TutorialObjectAnimator
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial

class SBSTypeActivity : RBAMenuActivity(), MainMenuFragment.MainMenuFragmentListener, TutorialDialogFragment.TutorialDialogFragmentListener {
    private lateinit var typeOneAnatomyLayout: ConstraintLayout
    private lateinit var typeTwoAnatomyLayout: ConstraintLayout
    private lateinit var typeThreeAnatomyLayout: ConstraintLayout
    private lateinit var typeOneAnatomyImage: ImageView
    private lateinit var typeTwoAnatomyImage: ImageView
    private lateinit var typeThreeAnatomyImage: ImageView
    private lateinit var nextButton: Button
    /**
     * Filled by playTogether in setupTutorialAnimations, while nextButtonAnimationSet is replaced
     * outright there.
     */
    private var sbsTypeAnimationSet = AnimatorSet()
    private var nextButtonAnimationSet = AnimatorSet()
    /**
     * Guards setupTutorialAnimations so the animators are built and added to the set only once per
     * activity instance.
     */
    private var animationsSet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_s_b_s_type)
        title = getString(R.string.report_s_b_s_type)

        setSupportActionBar(findViewById<Toolbar>(R.id.s_b_s_type_toolbar))
        // The !! relies on setSupportActionBar having just installed the toolbar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.s_b_s_type_toolbar_title).text = title

        typeOneAnatomyLayout = findViewById(R.id.type_1_anatomy_layout)
        typeTwoAnatomyLayout = findViewById(R.id.type_2_anatomy_layout)
        typeThreeAnatomyLayout = findViewById(R.id.type_3_anatomy_layout)
        typeOneAnatomyImage = findViewById(R.id.type_1_anatomy_image)
        typeTwoAnatomyImage = findViewById(R.id.type_2_anatomy_image)
        typeThreeAnatomyImage = findViewById(R.id.type_3_anatomy_image)
        nextButton = findViewById(R.id.s_b_s_next_button)

        // Restores the highlight when the screen is rebuilt, e.g. with TYPE_2 already stored only
        // the type 2 layout is selected and Next is enabled.
        updateView()
    }

    override fun onResume() {
        setTutorialStep(Enums.TutorialSteps.SBS_TYPE_SELECTION.tutorialStep)
        super.onResume()
        // Stops any pulse still running when the user comes back, e.g. from ReportActivity.
        sbsTypeAnimationSet.cancel()
        nextButtonAnimationSet.cancel()
    }

    private fun updateView() {
        // With no stored type nothing is highlighted and Next stays disabled, so the user cannot
        // continue without choosing.
        PatientReport.sbsType?.also {
            when (it) {
                Enums.SBSType.TYPE_1 -> typeOneAnatomyLayout.isSelected = true
                Enums.SBSType.TYPE_2 -> typeTwoAnatomyLayout.isSelected = true
                Enums.SBSType.TYPE_3 -> typeThreeAnatomyLayout.isSelected = true
            }
            nextButton.isEnabled = true
        } ?: run { nextButton.isEnabled = false }
    }

    //region Update SBSType

    fun onAnatomyTypeOneClicked(view: View) {
        // The other two layouts are cleared so only one shows as selected; the stored type is
        // overwritten on every click.
        typeOneAnatomyLayout.isSelected = true
        typeTwoAnatomyLayout.isSelected = false
        typeThreeAnatomyLayout.isSelected = false
        PatientReport.sbsType = Enums.SBSType.TYPE_1
        nextButton.isEnabled = true

        showTutorialStep(Enums.TutorialSteps.SBS_TYPE_SELECTION.tutorialStep)
    }

    fun onAnatomyTypeTwoClicked(view: View) {
        typeOneAnatomyLayout.isSelected = false
        typeTwoAnatomyLayout.isSelected = true
        typeThreeAnatomyLayout.isSelected = false
        PatientReport.sbsType = Enums.SBSType.TYPE_2
        nextButton.isEnabled = true

        showTutorialStep(Enums.TutorialSteps.SBS_TYPE_SELECTION.tutorialStep)
    }

    fun onAnatomyTypeThreeClicked(view: View) {
        typeOneAnatomyLayout.isSelected = false
        typeTwoAnatomyLayout.isSelected = false
        typeThreeAnatomyLayout.isSelected = true
        PatientReport.sbsType = Enums.SBSType.TYPE_3
        nextButton.isEnabled = true

        showTutorialStep(Enums.TutorialSteps.SBS_TYPE_SELECTION.tutorialStep)
    }

    //endregion

    //region Navigation

    fun onNextButtonClicked(view: View) {
        // Progress and the tutorial step are both advanced before the report screen starts.
        PatientReport.reportProgress = Enums.ReportProgress.REPORT
        val intent = Intent(this, ReportActivity::class.java)
        setTutorialStep(Enums.TutorialSteps.SBS_TYPE_GO_TO_REPORT.tutorialStep)
        startActivity(intent)
    }

    //endregion

    //region Tutorial

    private fun setupTutorialAnimations() {
        // Each anatomy image gets a 700 ms animation scaling to 0.95 and switching between its
        // normal and report drawables.
        val type1ImageAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(typeOneAnatomyImage,
            R.drawable.type_1_anatomy_states,
            R.drawable.type_1_anatomy_states_report,
            700, 0.95f, 0.95f)
        val type2ImageAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(typeTwoAnatomyImage,
            R.drawable.type_2_anatomy_states,
            R.drawable.type_2_anatomy_states_report,
            700, 0.95f, 0.95f)
        val type3ImageAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(typeThreeAnatomyImage,
            R.drawable.type_3_anatomy_states,
            R.drawable.type_3_anatomy_states_report,
            700, 0.95f, 0.95f)
        sbsTypeAnimationSet.playTogether(type1ImageAnimation, type2ImageAnimation, type3ImageAnimation)

        // The Next button animates to 1.15 scale with red text over 700 ms.
        nextButtonAnimationSet = TutorialObjectAnimator.setupScaleAndTextColorAnimation(nextButton,
            700, 1.15f, 1.15f, ContextCompat.getColor(this, R.color.red))

        animationsSet = true
    }

    override fun waitingForTutorialAction() {
        // Built lazily here because the views are only bound after onCreate has run.
        if (!animationsSet){
            setupTutorialAnimations()
        }
        // Any other step plays nothing; for go-to-report the image pulse is cancelled first so
        // only the Next button is animated.
        when (Tutorial.currentStep){
            Enums.TutorialSteps.SBS_TYPE_SELECTION.tutorialStep -> {
                sbsTypeAnimationSet.start()
            }
            Enums.TutorialSteps.SBS_TYPE_GO_TO_REPORT.tutorialStep -> {
                sbsTypeAnimationSet.cancel()
                nextButtonAnimationSet.start()
            }
        }
    }

    //endregion
}
