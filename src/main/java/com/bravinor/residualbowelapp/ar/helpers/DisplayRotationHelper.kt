package com.bravinor.residualbowelapp.ar.helpers

import android.content.Context
import android.hardware.display.DisplayManager
import android.view.Display
import com.google.ar.core.Session

/*
    DisplayRotationHelper
    Keeps track of the display rotation and of the size of the view the AR scene is drawn in, and
    passes both to the AR session when either has changed
 */
class DisplayRotationHelper(context: Context) : DisplayManager.DisplayListener {

    private val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val display: Display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)

    private var viewportChanged = false
    private var viewportWidth = 0
    private var viewportHeight = 0
    private var rotation = display.rotation

    fun onResume() {
        displayManager.registerDisplayListener(this, null)
    }

    fun onPause() {
        displayManager.unregisterDisplayListener(this)
    }

    // Called from the renderer's onSurfaceChanged with the new size of the surface.
    fun onSurfaceChanged(width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
        viewportChanged = true
    }

    // Called once per frame before session.update(); only a change is passed on.
    fun updateSessionIfNeeded(session: Session?) {
        if (session != null && viewportChanged) {
            session.setDisplayGeometry(rotation, viewportWidth, viewportHeight)
            viewportChanged = false
        }
    }

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    override fun onDisplayChanged(displayId: Int) {
        if (displayId == display.displayId && display.rotation != rotation) {
            rotation = display.rotation
            viewportChanged = true
        }
    }
}
