package com.bravinor.residualbowelapp.main

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.helpers.Enums.TutorialSteps.*
import com.bravinor.residualbowelapp.helpers.NumberFormatHelper
import com.bravinor.residualbowelapp.helpers.TutorialObjectAnimator
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly
import com.bravinor.residualbowelapp.models.Tutorial

/**
 * Fragment that handles the management of the "resected areas" in a Patient Report.
 *
 * It has the logic to show a RecyclerView with the resected measurements in a specific
 * area. Also handles the capture of these measurements through buttons available
 * to the user.
 *
 * @property listener specific implementation of ResectionAnomalyDialogLister.
 * Provides this fragment a way to talk to the activity that launched it
 * @property resectionAnomalyRecyclerView specific RecyclerView to show a different list
 * of measurements based on the area selected
 * @property resectionAnomalyListAdapter adapter for the resectionAnomalyRecyclerView
 * @property bowelArea the area in which the report's lenght is being modified
 * @property data the data holder for the Recycler View
 * @property dialogItemEditText the text view where the user types the measurements
 * @property dialogItemARCaptureButton button that launches the AR functionality
 * @property dialogItemDoneButton button to save the lenght typed by the user
 * @property dialogCloseButton button to close the dialog
 * @property dialogDoneButton button to stop editing the report's measurements
 * @property dialogMissingButton set a duodenum as missing
 * @property dialogRemainingButton set a duodenum as remaining
 * @property inputLengthAnimationSet specific animation set to handle the
 * tutorial animations related to the input of a length
 * @property arButtonAnimator specific animator to handle the tutorial animations
 * related to the activation of the AR functionality
 * @property doneButtonAnimationSet specific animation set to handle the tutorial
 * animations related to the ending of the report's data input flow.
 *
 * @see ResectionAnomalyAdapter
 * @see RBADialogFragment
 * @see ResectionAnomalyAdapter.ResectionAnomalyAdapterListener
 * @see ResectionAnomalyDialogListener
 * @see PatientReport
 */
class ResectionAnomalyDialogFragment : RBADialogFragment(), ResectionAnomalyAdapter.ResectionAnomalyAdapterListener {

    // Interface used to communicate with the fragment's launching activity
    interface ResectionAnomalyDialogListener {

        // Used to communicate to the fragment's launching activity that a certain tutorial action related to the dialog is done
        fun onTutorialActionDoneInDialogFragment(stepCompleted: Int)

        // Used to communicate to the fragment's launching activity that the dialog has been dismissed
        fun onDialogDismiss(dialog: DialogFragment)
    }

    private lateinit var listener: ResectionAnomalyDialogListener
    private lateinit var resectionAnomalyRecyclerView: RecyclerView
    private lateinit var resectionAnomalyListAdapter: ResectionAnomalyAdapter
    lateinit var bowelArea: Enums.BowelArea
    lateinit var data: ArrayList<PatientResectionAnomaly>
    private lateinit var dialogItemEditText: EditText
    private lateinit var dialogItemARCaptureButton: ImageButton
    private lateinit var dialogItemDoneButton: ImageButton
    private lateinit var dialogCloseButton: ImageButton
    private lateinit var dialogDoneButton: Button
    private lateinit var dialogMissingButton: Button
    private lateinit var dialogRemainingButton: Button

    // Animations and animation sets
    private var inputLengthAnimationSet: AnimatorSet = AnimatorSet()
    /**
     * Replaced in setupTutorialAnimations, which always runs before any of these animators are
     * started.
     */
    private var arButtonAnimator: ObjectAnimator = ObjectAnimator()
    private var doneButtonAnimationSet: AnimatorSet = AnimatorSet()
    private var animationsSet = false

    // Fragment's initial setup
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.dialog_fragment_resection_anomaly, container)

        // Setup data for the resectionAnomalyRecyclerView
        resectionAnomalyRecyclerView = view.findViewById(R.id.resection_anomaly_values)
        resectionAnomalyRecyclerView.layoutManager = LinearLayoutManager(context)
        // requireArguments throws if the fragment was created without arguments, and the cast
        // fails unless "resectionArea" holds an Enums.BowelArea.
        bowelArea = requireArguments().getSerializable("resectionArea") as Enums.BowelArea
        // data is the same list object as PatientReport.filteredMeasurements, not a copy, so every
        // add below changes the report's list directly.
        data = PatientReport.filteredMeasurements
        resectionAnomalyListAdapter = ResectionAnomalyAdapter(data, this)
        resectionAnomalyRecyclerView.adapter = resectionAnomalyListAdapter
        if (data.size > 0) {
            // Only scroll when there is a row, because on an empty list size - 1 would be -1.
            resectionAnomalyRecyclerView.smoothScrollToPosition(data.size - 1)
        }

        // Setup dialogItemEditText and the EditText's "done" button on the keyboard:
        // pressing it saves the typed length and hides the keyboard
        dialogItemEditText = view.findViewById(R.id.dialog_item_add_edit)
        dialogItemEditText.setOnEditorActionListener { textView: TextView, actionID: Int, _: KeyEvent? ->
            if (actionID == EditorInfo.IME_ACTION_DONE) {
                onDoneItemButtonClicked()
                textView.clearFocus()
                hideSoftKeyboard(textView)
            }
            // Returning false lets the platform's default handling of the editor action run as
            // well.
            false
        }

        // Editing uses a decimal point and display uses the locale's separator. In a comma locale,
        // "1,5" becomes "1.5" on focus and goes back to "1,5" on blur, so onDoneItemButtonClicked
        // must convert again before parsing.
        dialogItemEditText.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                val editText = v as EditText
                if (hasFocus) {
                    editText.setText(
                        NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(
                            editText.text.toString()
                        )
                    )
                } else {
                    editText.setText(
                        NumberFormatHelper.formatDecimalPointStringToLocalizedDecimalString(
                            editText.text.toString()
                        )
                    )
                }
            }

        // Setup AR button
        dialogItemARCaptureButton = view.findViewById(R.id.dialog_item_ar_capture_button)
        dialogItemARCaptureButton.setOnClickListener { v -> onARCaptureItemButtonClicked(v)}

        // Setup done button
        dialogItemDoneButton = view.findViewById(R.id.dialog_item_done_button)
        dialogItemDoneButton.setOnClickListener { onDoneItemButtonClicked() }

        // Setup close button
        dialogCloseButton = view.findViewById(R.id.dialog_close_buttton)
        // Goes through closeDialog so that a typed but unsaved length triggers the save prompt.
        dialogCloseButton.setOnClickListener { closeDialog() }

        // Setup done button
        dialogDoneButton = view.findViewById(R.id.dialog_done_button)
        dialogDoneButton.setOnClickListener {
                // Steps up to and including RESECTION_ANOMALY_DONE report that step. Any later
                // step reports RESIDUAL_STEP3.
                if (Tutorial.currentStep <= RESECTION_ANOMALY_DONE.tutorialStep) {
                    listener.onTutorialActionDoneInDialogFragment(RESECTION_ANOMALY_DONE.tutorialStep)
                } else {
                    listener.onTutorialActionDoneInDialogFragment(RESIDUAL_STEP3.tutorialStep)
                }
                closeDialog()
            }

        // Setup missing button
        dialogMissingButton = view.findViewById(R.id.dialog_missing_button)
        dialogMissingButton.setOnClickListener { removeResidualDuodenum() }

        // Setup remaining button
        dialogRemainingButton = view.findViewById(R.id.dialog_remaining_button)
        dialogRemainingButton.setOnClickListener { addResidualDuodenum() }

        // Set the dialog title
        var bowelAreaText: String = getString(bowelArea.stringResId)
        view.findViewById<TextView>(R.id.delete_report_title_text).text =
            getString(R.string.area_selected, bowelAreaText)

        // Check if Duodenum row needs to be present based on the user input
        val duodenumRow: TextView = view.findViewById(R.id.dialog_duodenum_short_text)
        // A residual duodenum is recorded only as missing or remaining, so the list, the length
        // input and the done button are hidden and the two choice buttons are shown.
        if (bowelArea == Enums.BowelArea.DUODENUM && PatientReport.isResidual == true) {
            val addItemLayout: ConstraintLayout = view.findViewById(R.id.dialog_item_add_layout)
            resectionAnomalyRecyclerView.visibility = View.GONE
            dialogDoneButton.visibility = View.GONE
            addItemLayout.visibility = View.GONE

            val duodenumLayout: ConstraintLayout = view.findViewById(R.id.dialog_duodenum_layout)
            duodenumRow.visibility = View.GONE
            duodenumLayout.visibility = View.VISIBLE
            dialogMissingButton.visibility = View.VISIBLE
            dialogRemainingButton.visibility = View.VISIBLE
        } else if (bowelArea != Enums.BowelArea.DUODENUM) {
            duodenumRow.visibility = View.GONE
        }

        return view
    }

    // This is called when the fragment is first attached to its context.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // onAttach runs before onCreateView, so listener is set before any button or tutorial
            // callback can use it. A host that doesn't implement the interface fails here with a
            // clearer message.
            listener = context as ResectionAnomalyDialogListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement ResectionAnomalyDialogListener")
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // The host is notified on every dismissal, whether from the close button, the done button
        // or a choice in the duodenum mode.
        listener.onDialogDismiss(this)
    }

    override fun onResume() {
        super.onResume()

        // "Reload" the adapter data
        resectionAnomalyListAdapter.notifyDataSetChanged()
    }

    private fun onARCaptureItemButtonClicked(v: View) {
        // Transition to the AR measurement activity
        val intent = Intent(context, ARMeasurementActivity::class.java)
        // The receiving activity has to read the area under exactly this key.
        intent.putExtra("resection_area", bowelArea)
        startActivity(intent)
    }

    private fun onDoneItemButtonClicked() {
        // Try to read the length typed by the user, update the data holder, let the adapter know
        // that there's new data, then empty the text view

        // First format the number to an appropiate float string
        var floatString: String =
            NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(dialogItemEditText.text.toString())
        try {
            // Then convert this string to a float, this step will trigger a NumberFormatException
            // if the string can't be converted. In normal usage this exception will be caught.
            val length: Float = floatString.toFloat()
            val newAnomaly: PatientResectionAnomaly = PatientResectionAnomaly(bowelArea, length)
            data.add(newAnomaly)
            // The new item is always at the end, so the insert and the scroll both use the last
            // index.
            resectionAnomalyListAdapter.notifyItemInserted(data.size - 1)
            resectionAnomalyRecyclerView.smoothScrollToPosition(data.size - 1)
            dialogItemEditText.text.clear()

            // Steps up to and including ADD_LENGTH report ADD_LENGTH. Any later step reports
            // RESIDUAL_STEP2.
            if (Tutorial.currentStep <= ADD_LENGTH.tutorialStep) {
                listener.onTutorialActionDoneInDialogFragment(ADD_LENGTH.tutorialStep)
            } else {
                listener.onTutorialActionDoneInDialogFragment(RESIDUAL_STEP2.tutorialStep)
            }
        } catch (e: NumberFormatException) {}
    }

    // Closes the dialog, asking first whether a typed but unsaved length should be saved.
    private fun closeDialog() {
        // If a user have typed text into the dialogItemEditText field, then we need to check with
        // the user if they want to save the typed value or not
        if (dialogItemEditText.text.toString().isNotEmpty()) {

            // Use builder class for convenient dialog construction
            val builder = AlertDialog.Builder(context)
            builder.setMessage(getString(R.string.unsaved_changes))
            builder.setPositiveButton(R.string.save_changes) { _, _ ->
                onDoneItemButtonClicked()
                dismiss()
            }
            builder.setNegativeButton(R.string.dont_save_changes) { _, _ ->
                dismiss()
            }
            // AlertDialog closes itself on any button press; this fragment stays open with the
            // typed text intact.
            builder.setNeutralButton(R.string.cancel) { _, _ ->
                // Do nothing, just close the dialog
            }

            // Create the AlertDialog
            val dialog = builder.create()
            // The dialog's buttons only exist once it is shown, so the multi-line setting has to
            // be applied in the show listener and not right after create().
            dialog.setOnShowListener {
                val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                positiveButton.isSingleLine = false
                val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                negativeButton.isSingleLine = false
            }
            dialog.show()
        } else {
            dismiss()
        }
    }

    // Hides the soft keyboard shown for the given view
    private fun hideSoftKeyboard(v: View) {
        val imm: InputMethodManager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)
    }

    // For residual duodenum dialog, removes the single element if it exists by clearing the current data.
    fun removeResidualDuodenum() {
        // The field now points to a new empty list. PatientReport.hasResidualDuodenum is what
        // stores the missing choice.
        data = ArrayList()
        PatientReport.hasResidualDuodenum = false
        // The EditText is hidden in this mode, so closeDialog only asks about unsaved changes if
        // it still holds text. Otherwise it dismisses straight away.
        closeDialog()
    }

    // For residual duodenum dialog, adds the residual duodenum to the data.
    fun addResidualDuodenum() {
        // The field now holds just one entry of length 0.00001 for this area, so pressing
        // remaining again does not add a second one. The flag below goes with it.
        val anomaly = PatientResectionAnomaly(bowelArea, 0.00001f)

        data = arrayListOf(anomaly)
        PatientReport.hasResidualDuodenum = true
        closeDialog()
    }

    // Called the first time the tutorial needs to be shown in this fragment.
    // Creates the specific animations for this tutorial
    private fun setupTutorialAnimations() {
        // Set the dialogItemEditText animations
        val editTextAnimator: ObjectAnimator =
            TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
                dialogItemEditText,
                R.drawable.bg_dialog_edit_text,
                R.drawable.bg_dialog_edit_text_tutorial,
                700L,
                0.92f,
                0.92f)

        // Set the item done button animations
        val itemDoneAnimator = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            dialogItemDoneButton,
            R.drawable.ic_done,
            R.drawable.ic_done_tutorial,
            700L,
            0.92f,
            0.92f)

        // Set the edit text animation set
        inputLengthAnimationSet.playTogether(editTextAnimator, itemDoneAnimator)

        // Set the AR button animation
        arButtonAnimator = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            dialogItemARCaptureButton,
            R.drawable.ic_capture,
            R.drawable.ic_capture_tutorial,
            700L,
            0.92f,
            0.92f)

        doneButtonAnimationSet = TutorialObjectAnimator.setupScaleAndTextColorAnimation(
            dialogDoneButton,
            700L,
            1.15f,
            1.15f,
            ContextCompat.getColor(requireContext(), R.color.red)
        )
        // Guards against a second setup, since each playTogether call would add more animators to
        // the same sets.
        animationsSet = true
    }

    // Method to play the tutorial animations when needed
    fun waitingForTutorialAction(currentStep: Int) {
        // Scale values for the pulsing animations
        val scaleXAnimator: PropertyValuesHolder = PropertyValuesHolder.ofFloat("scaleX", 0.5f)
        val scaleYAnimator: PropertyValuesHolder = PropertyValuesHolder.ofFloat("scaleY", 0.5f)

        // dialogItemEditText
        val editTextAnimator = ObjectAnimator.ofPropertyValuesHolder(dialogItemEditText, scaleXAnimator, scaleYAnimator)
        editTextAnimator.duration = 2000L
        editTextAnimator.repeatMode = ObjectAnimator.REVERSE
        editTextAnimator.repeatCount = ObjectAnimator.INFINITE

        // dialogItemDoneButton
        val itemDoneAnimator = ObjectAnimator.ofPropertyValuesHolder(dialogItemDoneButton, scaleXAnimator, scaleYAnimator)
        itemDoneAnimator.duration = 2000L
        itemDoneAnimator.repeatMode = ObjectAnimator.REVERSE
        itemDoneAnimator.repeatCount = ObjectAnimator.INFINITE

        val inputAnimatorSet = AnimatorSet()
        inputAnimatorSet.playTogether(editTextAnimator, itemDoneAnimator)

        // dialogItemARCaptureButton
        val arCaptureAnimator = ObjectAnimator.ofPropertyValuesHolder(dialogItemARCaptureButton, scaleXAnimator, scaleYAnimator)
        arCaptureAnimator.duration = 2000L
        arCaptureAnimator.repeatMode = ObjectAnimator.REVERSE
        arCaptureAnimator.repeatCount = ObjectAnimator.INFINITE

        // dialogDoneButton
        val doneButtonAnimator =
            ObjectAnimator.ofPropertyValuesHolder(dialogDoneButton, scaleXAnimator, scaleYAnimator)
        doneButtonAnimator.duration = 2000L
        doneButtonAnimator.repeatMode = ObjectAnimator.REVERSE
        doneButtonAnimator.repeatCount = ObjectAnimator.INFINITE

        // Setup needs the views from onCreateView, so this must not be called before the view
        // exists, or the lateinit fields throw.
        if (!animationsSet) {
            setupTutorialAnimations()
        }

        // Which animation runs depends on Tutorial.currentStep.
        val step = Tutorial.currentStep
        if (step == ADD_LENGTH.tutorialStep) {
            inputLengthAnimationSet.start()
            // The close button is disabled while the user is being asked to add a length, so the
            // dialog can't be left during this step.
            dialogCloseButton.isEnabled = false
        } else if (step == EDIT_LENGTH.tutorialStep) {
            // The input pulse from ADD_LENGTH is stopped before the adapter starts the row
            // animation.
            inputLengthAnimationSet.cancel()
            resectionAnomalyListAdapter.waitingForTutorialAction(EDIT_LENGTH.tutorialStep)
        } else if (step == REMOVE_LENGTH.tutorialStep) {
            resectionAnomalyListAdapter.waitingForTutorialAction(REMOVE_LENGTH.tutorialStep)
        } else if (step == SCAN_LENGTH.tutorialStep) {
            arButtonAnimator.start()
        } else if (step == RESECTION_ANOMALY_DONE.tutorialStep) {
            // Stops any earlier input or AR animation so that only the done button pulses.
            inputLengthAnimationSet.cancel()
            arButtonAnimator.cancel()
            doneButtonAnimationSet.start()
        } else if (step == RESIDUAL_STEP2.tutorialStep) {
            inputLengthAnimationSet.start()
            dialogCloseButton.isEnabled = false
        } else if (step == RESIDUAL_STEP3.tutorialStep) {
            inputLengthAnimationSet.cancel()
            doneButtonAnimationSet.start()
        }
    }

    /**
     * Forwards the adapter's tutorial events unchanged to the host.
     */
    override fun onTutorialActionDoneInListAdapter(stepCompleted: Int) {
        listener.onTutorialActionDoneInDialogFragment(stepCompleted)
    }
}
