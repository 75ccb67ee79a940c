/*
 * Base activity that keeps the tutorial dialog on screen while the shared Tutorial state says a
 * tutorial is running, moves the tutorial forward and ends it.
 */
package com.bravinor.residualbowelapp.main

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial

open class RBATutorialActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        val tutorialFragment: Fragment? = supportFragmentManager.findFragmentByTag("tutorial_dialog")
        // Shows the dialog on resume only if no fragment tagged "tutorial_dialog" is visible, so
        // resuming does not stack a second copy.
        if (Tutorial.inTutorial && (null == tutorialFragment || !tutorialFragment.isVisible) ) {
            val dFragment = TutorialDialogFragment()
            dFragment.show(supportFragmentManager, "tutorial_dialog")
        }
    }

    fun showTutorialStep(stepCompleted : Int) {
        // Steps only move forward: with currentStep 3, completing step 2 does nothing, while
        // completing step 3 sets step 4 and shows the dialog.
        if (Tutorial.inTutorial && Tutorial.currentStep <= stepCompleted) {
            Tutorial.currentStep = stepCompleted + 1 // each step is 1 ahead.
            val dFragment = TutorialDialogFragment()
            dFragment.show(supportFragmentManager, "tutorial_dialog")
        }
    }

    fun setTutorialStep(tutorialStep : Int) { // sets the exact step instead of incrementing.
        Tutorial.currentStep = tutorialStep
    }

    fun exitTutorial() {
        // Both the tutorial and the report are reset before CreateRecordActivity is launched
        // again.
        Tutorial.resetTutorial()
        PatientReport.resetReport()
        if (this is CreateRecordActivity) { // finish this one and bring up a fresh CreateRecordActivity on a cleared top.
            this.finish()
            val intent = Intent(this, CreateRecordActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
        }
        else {
            val intent = Intent(this, CreateRecordActivity::class.java)
            startActivity(intent)
        }
    }
}
