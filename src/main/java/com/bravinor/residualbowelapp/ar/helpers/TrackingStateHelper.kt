package com.bravinor.residualbowelapp.ar.helpers

import android.app.Activity
import android.content.Context
import android.view.WindowManager
import com.google.ar.core.Camera
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState

/*
    TrackingStateHelper
    Keeps the screen on while the camera is tracking and describes why tracking failed
 */
class TrackingStateHelper(private val activity: Activity) {

    private var previousTrackingState: TrackingState? = null

    // Called every frame from the GL thread; only a change of state touches the window, on the UI
    // thread.
    fun updateKeepScreenOnFlag(trackingState: TrackingState) {
        if (trackingState == previousTrackingState) {
            return
        }
        previousTrackingState = trackingState
        when (trackingState) {
            TrackingState.TRACKING -> activity.runOnUiThread {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            TrackingState.PAUSED, TrackingState.STOPPED -> activity.runOnUiThread {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    companion object {
        private const val INSUFFICIENT_FEATURES_MESSAGE =
            "Not enough detail in view. Point the camera at a surface with some texture."
        private const val EXCESSIVE_MOTION_MESSAGE = "The device is moving too fast. Move it slowly."
        private const val INSUFFICIENT_LIGHT_MESSAGE = "Too dark to track. Move to a brighter area."
        private const val BAD_STATE_MESSAGE = "Tracking stopped. Close and reopen the measurement."
        private const val CAMERA_UNAVAILABLE_MESSAGE =
            "The camera is in use by another app. Close that app and try again."

        // The messages are in English only: the string resources do not hold them.
        fun getTrackingFailureReasonString(camera: Camera, context: Context): String {
            return when (camera.trackingFailureReason) {
                TrackingFailureReason.NONE -> ""
                TrackingFailureReason.BAD_STATE -> BAD_STATE_MESSAGE
                TrackingFailureReason.INSUFFICIENT_LIGHT -> INSUFFICIENT_LIGHT_MESSAGE
                TrackingFailureReason.EXCESSIVE_MOTION -> EXCESSIVE_MOTION_MESSAGE
                TrackingFailureReason.INSUFFICIENT_FEATURES -> INSUFFICIENT_FEATURES_MESSAGE
                TrackingFailureReason.CAMERA_UNAVAILABLE -> CAMERA_UNAVAILABLE_MESSAGE
                null -> ""
            }
        }
    }
}
