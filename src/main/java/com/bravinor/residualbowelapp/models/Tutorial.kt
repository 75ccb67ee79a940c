package com.bravinor.residualbowelapp.models

import com.bravinor.residualbowelapp.helpers.Enums

object Tutorial {

    /**
     * One less than the number of steps, which is the index of the last step.
     */
    var totalSteps = Enums.TutorialSteps.values().size - 1
    var currentStep = 0
    var inTutorial = false

    fun resetTutorial() {
        currentStep = 0
        inTutorial = false
    }
}
