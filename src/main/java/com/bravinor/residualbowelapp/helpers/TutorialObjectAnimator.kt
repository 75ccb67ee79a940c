package com.bravinor.residualbowelapp.helpers

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.animation.addListener

/*
TutorialObjectAnimator
Provides API to build different animation Android Objects, this helps on the tutorial usability
 */
object TutorialObjectAnimator {

    /*
    setupScaleAndBackgroundAnimation
        viewToAnimate -> this reflects a View in the UI that needs to get "animated"
        defaultBackgroundDrawableID -> the backgrounds defined in: drawable folder by default
        animatesBackgroundDrawableID -> the backgrounds defined in: drawable folder to animate
        duration -> the duration that it takes to perform a reverseLoop, i.e 400 ms
        scaleX -> 1.0f = 100%, the value increases the size horizontal
        scaleY -> 1.0f = 100%, the value increases the size vertical
     */
    fun setupScaleAndBackgroundAnimation(
        viewToAnimate: View,
        defaultBackgroundDrawableID: Int,
        animatesBackgroundDrawableID: Int,
        duration: Long,
        scaleX: Float,
        scaleY: Float
    ) : ObjectAnimator{

        // Only an end value is given, so each run scales from the view's scale at start time
        // toward scaleX and scaleY.
        val scaleXProperty = PropertyValuesHolder.ofFloat("scaleX", scaleX)
        val scaleYProperty = PropertyValuesHolder.ofFloat("scaleY", scaleY)

        // The padding is captured before the animation starts because setBackgroundResource can
        // replace the padding with the new drawable's padding. Both listeners put these values
        // back.
        val previousPaddingTop =  viewToAnimate.paddingTop
        val previousPaddingEnd = viewToAnimate.paddingEnd
        val previousPaddingBottom = viewToAnimate.paddingBottom
        val previousPaddingStart = viewToAnimate.paddingStart

        val backGroundAnimation =  ObjectAnimator.ofPropertyValuesHolder(viewToAnimate, scaleXProperty,
            scaleYProperty).apply {

            this.duration = duration
            // REVERSE with INFINITE makes each repeat run one way. A full pulse therefore takes
            // twice the duration, for example 400 ms gives 800 ms there and back. Only cancel
            // stops it, so onEnd never fires and the restore code lives in onCancel.
            this.repeatMode = ObjectAnimator.REVERSE
            this.repeatCount = ObjectAnimator.INFINITE

            addListener(
                onStart = {
                    /*
                    set a different background, this background mus be defined in the: drawable folder
                     */
                    viewToAnimate.setBackgroundResource(animatesBackgroundDrawableID)

                    /*
                        since we change the background, we lose our Padding
                     */
                    viewToAnimate.setPadding(previousPaddingStart, previousPaddingTop, previousPaddingEnd, previousPaddingBottom)

                },

            )
            // Cancelling resets the scale to 1f, not to the scale the view had before, and swaps
            // back to defaultBackgroundDrawableID.
            addListener(onCancel = {
                //Restore background
                viewToAnimate.setBackgroundResource(defaultBackgroundDrawableID)
                viewToAnimate.scaleX = 1f
                viewToAnimate.scaleY = 1f

                //restore padding
                viewToAnimate.setPadding(previousPaddingStart, previousPaddingTop, previousPaddingEnd, previousPaddingBottom)

            })

        }

        return backGroundAnimation
    }

    /*
       setupScaleAndTextColorAnimation
           viewToAnimate -> this reflects a View in the UI that needs to get "animated"
           duration -> the duration that it takes to perform a reverseLoop, i.e 400 ms
           scaleX -> 1.0f = 100%, the value increases the size horizontal
           scaleY -> 1.0f = 100%, the value increases the size vertical
           animationColor -> an int that represents the color value to animate the text to
        */
    fun setupScaleAndTextColorAnimation(
        viewToAnimate: Button,
        duration: Long,
        scaleX: Float,
        scaleY: Float,
        animationColor: Int
    ) : AnimatorSet {



        //get the original colors from the text
        val originalTextColors = viewToAnimate.textColors
        // Only the default color is kept. setTextColor(int) on cancel replaces the whole color
        // state list with that single color.
        val defaultColor = originalTextColors.defaultColor

        val scaleXProperty = PropertyValuesHolder.ofFloat("scaleX", scaleX)
        val scaleYProperty = PropertyValuesHolder.ofFloat("scaleY", scaleY)

        // ofArgb interpolates each ARGB channel, so the text blends between the two colors rather
        // than jumping through unrelated integer values.
        val animatorTextColor = ObjectAnimator.ofArgb(viewToAnimate,"textColor", defaultColor, animationColor).apply{
            this.duration =  duration
            this.repeatMode = ObjectAnimator.REVERSE
            this.repeatCount = ObjectAnimator.INFINITE
        }

        val animatorScale = ObjectAnimator.ofPropertyValuesHolder(viewToAnimate, scaleXProperty,
            scaleYProperty).apply {

            this.duration = duration
            this.repeatMode = ObjectAnimator.REVERSE
            this.repeatCount = ObjectAnimator.INFINITE

            // The restore listener sits on the scale animator only. Cancelling the returned set
            // cancels both children, which triggers this listener.
            addListener(
                onCancel = {
                    viewToAnimate.scaleX = 1f
                    viewToAnimate.scaleY = 1f
                    //restore previous colors
                    viewToAnimate.setTextColor(defaultColor)
                }
            )

        }

        val animatorSet = AnimatorSet().apply {
            // Both children share the same duration and repeat settings, so the color and scale
            // pulses stay in step.
            this.playTogether(animatorTextColor, animatorScale)
        }

        return animatorSet
    }
    /*
      setupScaleAndTextColorAnimation
          viewToAnimate -> this reflects a View in the UI that needs to get "animated"
          duration -> the duration that it takes to perform a reverseLoop, i.e 400 ms
          scaleX -> 1.0f = 100%, the value increases the size horizontal
          scaleY -> 1.0f = 100%, the value increases the size vertical
          animationColor -> an int that represents the color value to animate the text to
       */
    fun setupScaleAndTextColorAnimation(
        viewToAnimate: TextView,
        duration: Long,
        scaleX: Float,
        scaleY: Float,
        animationColor: Int
    ) : AnimatorSet {

        //get the original colors from the text
        val originalTextColors = viewToAnimate.textColors
        val defaultColor = originalTextColors.defaultColor

        val scaleXProperty = PropertyValuesHolder.ofFloat("scaleX", scaleX)
        val scaleYProperty = PropertyValuesHolder.ofFloat("scaleY", scaleY)

        val animatorTextColor = ObjectAnimator.ofArgb(viewToAnimate,"textColor", defaultColor, animationColor).apply{
            this.duration =  duration
            this.repeatMode = ObjectAnimator.REVERSE
            this.repeatCount = ObjectAnimator.INFINITE
        }

        val animatorScale = ObjectAnimator.ofPropertyValuesHolder(viewToAnimate, scaleXProperty,
            scaleYProperty).apply {

            this.duration = duration
            this.repeatMode = ObjectAnimator.REVERSE
            this.repeatCount = ObjectAnimator.INFINITE

            addListener(
                onCancel = {
                    viewToAnimate.scaleX = 1f
                    viewToAnimate.scaleY = 1f
                    //restore previous colors
                    viewToAnimate.setTextColor(defaultColor)
                }
            )

        }

        val animatorSet = AnimatorSet().apply {
            this.playTogether(animatorTextColor, animatorScale)
        }

        return animatorSet
    }
}
