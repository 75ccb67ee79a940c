package com.bravinor.residualbowelapp.main

import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialog fragments. Each subclass inflates its own layout in onCreateView.
 */
open class RBADialogFragment : DialogFragment()
