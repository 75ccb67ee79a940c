/*
 * Collects extra surgical details for the shared PatientReport object: which part of the jejunum
 * and ileum was resected or missing, the ileocecal valve, G-tube and distal feeding tube flags,
 * and the stoma type. onCreate shows the jejunum and ileum sections only for areas that have a
 * measurement, and restores earlier answers from PatientReport into the controls. In tutorial
 * mode, clicking any control stops the group highlight and starts a pulse on the next button.
 * onResume picks the tutorial step before the base class resumes, and waitingForTutorialAction
 * builds the animations once. onNextButtonClicked writes the answers back and opens the report
 * screen or the SBS type screen, depending on isResidual.
 */
package com.bravinor.residualbowelapp.main

import android.animation.AnimatorSet
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.helpers.TutorialObjectAnimator
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial

class AdditionalInfo : RBAMenuActivity(), MainMenuFragment.MainMenuFragmentListener, TutorialDialogFragment.TutorialDialogFragmentListener {
    /**
     * The view fields are lateinit and bound in onCreate, so the tutorial listeners and
     * setupTutorialAnimations may only run after that binding.
     */
    private lateinit var jejunum_distal: RadioButton
    private lateinit var jejunum_proximal: RadioButton
    private lateinit var ileum_distal: RadioButton
    private lateinit var ileum_proximal: RadioButton
    private lateinit var ileocecal_value_checkbox: CheckBox
    private lateinit var gtube_checkbox: CheckBox
    private lateinit var distal_feeding_tube_checkbox: CheckBox
    private lateinit var stoma_button : Button
    private lateinit var nextButton: Button

    /**
     * This set starts empty and is filled by setupTutorialAnimations, so starting it before setup
     * plays nothing.
     */
    private var additionalInfoAnimationSet = AnimatorSet()
    private var nextButtonAnimationSet = AnimatorSet()
    /**
     * Guards setupTutorialAnimations so the animators are built and added to
     * additionalInfoAnimationSet only once for each activity instance.
     */
    private var animationsSet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_additional_info)
        setTitle(getString(R.string.additional_info))
        val toolbar =  findViewById<Toolbar>(R.id.additional_info_toolbar)
        setSupportActionBar(toolbar)
        val toolbarTitle = findViewById<TextView>(R.id.additional_info_toolbar_title)
        toolbarTitle.text = this.title
        // Any measurement in an area reveals that area's layout, and repeated areas just set
        // VISIBLE again. With no matching measurements, both layouts keep the visibility the
        // layout file gives them.
        for(measurement in PatientReport.measurements){
            if(measurement.area == Enums.BowelArea.JEJUNUM){
                val resectedMissingLayout = findViewById<ConstraintLayout>(R.id.resected_missing_jejunum_layout)
                resectedMissingLayout.visibility = View.VISIBLE
            }
            if(measurement.area == Enums.BowelArea.ILEUM){
                val resectedMissingLayout = findViewById<ConstraintLayout>(R.id.resected_missing_ileum_layout)
                resectedMissingLayout.visibility = View.VISIBLE
            }
        }

        jejunum_distal = findViewById(R.id.jejunum_distal)
        jejunum_proximal = findViewById(R.id.jejunum_proximal)
        ileum_distal = findViewById(R.id.ileum_distal)
        ileum_proximal = findViewById(R.id.ileum_proximal)
        ileocecal_value_checkbox = findViewById(R.id.ileocecal_value_checkbox)
        gtube_checkbox = findViewById(R.id.gtube_checkbox)
        distal_feeding_tube_checkbox = findViewById(R.id.distal_feeding_tube_checkbox)
        stoma_button = findViewById(R.id.stoma_button)
        nextButton = findViewById(R.id.s_b_s_next_button)

        // Each area holds one value, so this code checks at most one radio button of each pair. A
        // value that is neither DISTAL nor PROXIMAL leaves both unchecked.
        if(PatientReport.resectedMissingJejunum == Enums.DistalProximal.DISTAL){
            jejunum_distal.isChecked = true
        }
        if(PatientReport.resectedMissingJejunum == Enums.DistalProximal.PROXIMAL){
            jejunum_proximal.isChecked = true
        }
        if(PatientReport.resectedMissingIleum == Enums.DistalProximal.DISTAL){
            ileum_distal.isChecked = true
        }
        if(PatientReport.resectedMissingIleum == Enums.DistalProximal.PROXIMAL){
            ileum_proximal.isChecked = true
        }
        // The flags are only ever applied as true here, so a false flag leaves the checkbox in its
        // layout default state.
        if(PatientReport.hasIleocecalValve){
            ileocecal_value_checkbox.isChecked = true
        }
        if(PatientReport.hasGTube){
            gtube_checkbox.isChecked = true
        }
        if(PatientReport.hasDistalFeedingTube){
            distal_feeding_tube_checkbox.isChecked = true
        }
        // With an empty stoma, the button keeps its layout text until a menu item is picked.
        if(PatientReport.stoma.isNotEmpty()){
            stoma_button.text = PatientReport.stoma
        }

        // The listeners are attached only if the tutorial is active when the activity is created.
        // CompoundButton toggles its checked state before calling the click listener, so the radio
        // buttons and checkboxes still change state normally.
        if(Tutorial.inTutorial){
            jejunum_distal.setOnClickListener {
                tutorialNextButton()
                Log.v("DEV", "in onClick")
            }
            jejunum_proximal.setOnClickListener {
                tutorialNextButton()
                Log.v("DEV", "in onClick")
            }
            ileum_distal.setOnClickListener {
                tutorialNextButton()
            }
            ileum_proximal.setOnClickListener {
                tutorialNextButton()
            }
            ileocecal_value_checkbox.setOnClickListener {
                tutorialNextButton()
            }
            gtube_checkbox.setOnClickListener {
                tutorialNextButton()
            }
            distal_feeding_tube_checkbox.setOnClickListener {
                tutorialNextButton()
            }
            stoma_button.setOnClickListener {
                // This listener replaces the layout's onClick, so it opens the stoma menu itself.
                onStomaButtonClicked(it)
                tutorialNextButton()
            }
        }
    }

    /**
     * The step is set before super.onResume so that the base class sees it. For example, in the
     * tutorial with currentStep at or below ADDITIONAL_INFO's step, ADDITIONAL_INFO is used.
     * Otherwise, including outside the tutorial, RESIDUAL_ADDITIONALINFO is set.
     */
    override fun onResume() {
        Log.d("DEV", Tutorial.currentStep.toString())
        if(Tutorial.inTutorial &&
            Tutorial.currentStep <= Enums.TutorialSteps.ADDITIONAL_INFO.tutorialStep){
            super.setTutorialStep(Enums.TutorialSteps.ADDITIONAL_INFO.tutorialStep)
        } else {
            super.setTutorialStep(Enums.TutorialSteps.RESIDUAL_ADDITIONALINFO.tutorialStep)
        }
        super.onResume()
    }

    /**
     * The animations are built here, after onCreate has bound the views. Both tutorial steps start
     * the same highlight set, and any other step starts nothing.
     */
    override fun waitingForTutorialAction(){
        if(!animationsSet){
            setupTutorialAnimations()
        }
        val tutorialStep = Tutorial.currentStep
        if(tutorialStep == Enums.TutorialSteps.ADDITIONAL_INFO.tutorialStep){
            additionalInfoAnimationSet.start()
        } else if(tutorialStep == Enums.TutorialSteps.RESIDUAL_ADDITIONALINFO.tutorialStep){
            additionalInfoAnimationSet.start()
        }
    }

    /**
     * The group highlight is cancelled and the next-button pulse is started on every tutorial
     * click. Cancelling a set that is not running has no effect.
     */
    private  fun tutorialNextButton (){
        additionalInfoAnimationSet.cancel()
        nextButtonAnimationSet.start()
    }

    /**
     * All eight controls get identical arguments, so they animate in step as one highlighted
     * group.
     */
    private fun setupTutorialAnimations(){
        val jejunumDistalAnimation = TutorialObjectAnimator.setupScaleAndTextColorAnimation(jejunum_distal,
            700, 1.01f, 1.15f,
            ContextCompat.getColor(this, R.color.red))
        val jejunumProximalAnimation = TutorialObjectAnimator.setupScaleAndTextColorAnimation(jejunum_proximal,
            700, 1.01f, 1.15f,
            ContextCompat.getColor(this, R.color.red))
        val ileumDistalAnimation = TutorialObjectAnimator.setupScaleAndTextColorAnimation(ileum_distal,
            700, 1.01f, 1.15f,
            ContextCompat.getColor(this, R.color.red))
        val ileumProximalAnimation = TutorialObjectAnimator.setupScaleAndTextColorAnimation(ileum_proximal,
            700, 1.01f, 1.15f,
            ContextCompat.getColor(this, R.color.red))
        val ileocecalAnimator = TutorialObjectAnimator.setupScaleAndTextColorAnimation(ileocecal_value_checkbox,
            700, 1.01f, 1.15f,
            ContextCompat.getColor(this, R.color.red))
        val gtubeAnimator = TutorialObjectAnimator.setupScaleAndTextColorAnimation(gtube_checkbox,
            700, 1.01f, 1.15f,
            ContextCompat.getColor(this, R.color.red))
        val distalFtAnimator = TutorialObjectAnimator.setupScaleAndTextColorAnimation(distal_feeding_tube_checkbox,
            700, 1.01f, 1.15f,
            ContextCompat.getColor(this, R.color.red))
        val buttonAnimator = TutorialObjectAnimator.setupScaleAndTextColorAnimation(stoma_button,
            700, 1.01f, 1.15f,
            ContextCompat.getColor(this, R.color.red))

        // The controls play together, so one cancel in tutorialNextButton stops the highlight on
        // every control.
        additionalInfoAnimationSet.playTogether(jejunumDistalAnimation, jejunumProximalAnimation, ileumDistalAnimation, ileumProximalAnimation,
                                                ileocecalAnimator, gtubeAnimator, distalFtAnimator, buttonAnimator)
        // This replaces the placeholder AnimatorSet from the field initializer rather than adding
        // to it.
        nextButtonAnimationSet = TutorialObjectAnimator.setupScaleAndTextColorAnimation(nextButton,
            700, 1.01f, 1.15f, ContextCompat.getColor(this, R.color.red)
        )
        animationsSet = true
    }

    /**
     * The button is looked up by id instead of using the view argument, so this method also works
     * when called directly from the tutorial listener. Dismissing the menu without a choice leaves
     * the button text and PatientReport.stoma unchanged.
     */
    fun onStomaButtonClicked(view: View) {
        val button = findViewById<Button>(R.id.stoma_button)
        val popupMenu = PopupMenu(this, button)
        popupMenu.menuInflater.inflate(R.menu.stoma_menu, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener { item ->
            button.text = item.title
            PatientReport.stoma = item.title.toString()
            // Returning true marks the menu click as handled.
            true
        }
        popupMenu.show()
    }

    /**
     * Reads the controls by id instead of from the bound fields, then writes the answers to
     * PatientReport before navigating.
     */
    fun onNextButtonClicked(view: View) {
        val jejunum_p_button : RadioButton = findViewById(R.id.jejunum_proximal)
        val jejunum_d_button : RadioButton = findViewById(R.id.jejunum_distal)
        val ileum_p_button : RadioButton = findViewById(R.id.ileum_proximal)
        val ileum_d_button : RadioButton = findViewById(R.id.ileum_distal)
        val ileocecal_value_box : CheckBox = findViewById(R.id.ileocecal_value_checkbox)
        val gtube_box : CheckBox = findViewById(R.id.gtube_checkbox)
        val distal_feeding_box : CheckBox = findViewById(R.id.distal_feeding_tube_checkbox)


        // If neither button of a pair is checked, the earlier PatientReport value is kept rather
        // than cleared. The checkboxes below always overwrite their flags, both true and false.
        if(jejunum_d_button.isChecked){
            PatientReport.resectedMissingJejunum = Enums.DistalProximal.DISTAL
        }
        if(jejunum_p_button.isChecked){
            PatientReport.resectedMissingJejunum = Enums.DistalProximal.PROXIMAL
        }
        if(ileum_d_button.isChecked){
            PatientReport.resectedMissingIleum = Enums.DistalProximal.DISTAL
        }
        if(ileum_p_button.isChecked){
            PatientReport.resectedMissingIleum = Enums.DistalProximal.PROXIMAL
        }
        PatientReport.hasIleocecalValve = ileocecal_value_box.isChecked
        PatientReport.hasGTube = gtube_box.isChecked
        PatientReport.hasDistalFeedingTube = distal_feeding_box.isChecked

        // Residual reports go straight to ReportActivity, and all others go to SBSTypeActivity
        // first.
        val intent = if(PatientReport.isResidual as Boolean){
            PatientReport.reportProgress = Enums.ReportProgress.REPORT
            Intent(this, ReportActivity::class.java)
        } else {
            Intent(this, SBSTypeActivity::class.java)
        }

        // Progress is set to REPORT on both paths before either screen starts. This activity is
        // not finished, so it stays on the back stack.
        PatientReport.reportProgress = Enums.ReportProgress.REPORT
        startActivity(intent)

    }


}
