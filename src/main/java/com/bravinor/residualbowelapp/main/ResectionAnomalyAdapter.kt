/*
 * Shows an editable list of resection or anomaly lengths, one row per `PatientResectionAnomaly`,
 * with text edit, AR capture, remove and done controls. Edits and confirmed removals change
 * `dataSet` in place, then notify the RecyclerView and tell the listener which tutorial step was
 * finished. Tutorial highlights are built on the holder that last bound position 0, so
 * `waitingForTutorialAction` may only be called after that row has been bound.
 */
package com.bravinor.residualbowelapp.main

import android.animation.AnimatorSet
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.helpers.NumberFormatHelper
import com.bravinor.residualbowelapp.helpers.TutorialObjectAnimator
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly

class ResectionAnomalyAdapter(private var dataSet: ArrayList<PatientResectionAnomaly>,
                              private var listener: ResectionAnomalyAdapterListener) : RecyclerView.Adapter<ResectionAnomalyAdapter.ViewHolder>() {

    /**
     * Assigned only when position 0 binds. Reading it earlier throws
     * `UninitializedPropertyAccessException`, which is why the tutorial setup depends on the first
     * row being bound.
     */
    private lateinit var firstElementHolder: ViewHolder
    /**
     * Edit and delete highlight sets are fields so that later calls, such as a confirmed removal,
     * can cancel the one that is running.
     */
    private var editLengthAnimationSet = AnimatorSet()
    private var deleteLengthAnimationSet = AnimatorSet()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val inputText: EditText
        val arButton: ImageButton
        val removeButton: ImageButton
        val doneButton: ImageButton

        init {
            inputText = view.findViewById(R.id.length_edit)
            arButton = view.findViewById(R.id.dialog_item_ar_capture_button)
            removeButton = view.findViewById(R.id.dialog_item_done_button)
            doneButton = view.findViewById(R.id.row_item_done_button)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.resection_anomaly_row_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // keep reference to first element
        if (position == 0 ) {
            // Holders are recycled, so this refers to whichever holder bound position 0 most
            // recently.
            firstElementHolder = holder
        }

        val context = holder.inputText.context
        val length = dataSet[position].length
        // The formatted display string is captured once per bind and reused to restore the text
        // whenever focus is lost.
        val lengthStringValue = context.getString(R.string.resection_area_item_value,length)

        holder.inputText.setText(lengthStringValue, TextView.BufferType.EDITABLE)
        holder.inputText.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // on focus
                    val stringToFormat = holder.inputText.text.toString().substringBefore(" ")
                    holder.inputText.setText(NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(stringToFormat))
                    holder.removeButton.visibility = View.GONE
                } else {
                    // on release focus
                    holder.inputText.setText(lengthStringValue, TextView.BufferType.EDITABLE)
                    holder.removeButton.visibility = View.VISIBLE
                }
            }
        }


        holder.inputText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // `position` is captured at bind time, and the full-range rebind after a
                    // removal keeps it in step with `dataSet`.
                    updateItemValue(position, holder)
                    v.clearFocus()
                    hideSoftKeyboard(v)
                }
                // Returning false lets the default editor action handling run as well.
                return false
            }
        })

        holder.arButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val resectionArea = dataSet[position]
                // The AR screen gets the item's area and its index in this list under the keys
                // `resection_area` and `filtered_arr_position`.
                val intentActivity = Intent(v.context, ARMeasurementActivity::class.java).apply {
                    putExtra("resection_area", resectionArea.area)
                    putExtra("filtered_arr_position",position)
                }
                v.context.startActivity(intentActivity)
            }
        })

        holder.removeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                // `isResidual` may be null. Only an explicit true selects the anomaly wording;
                // null or false selects the resection wording.
                val isResidual = PatientReport.isResidual == true
                val type = if (isResidual) {
                    v.context.getString(R.string.anomaly)
                } else {
                    v.context.getString(R.string.resection)
                }

                val confirmationDialogBuilder = AlertDialog.Builder(v.context)
                confirmationDialogBuilder.setTitle(v.context.getString(R.string.confirm_delete))
                confirmationDialogBuilder.setMessage(v.context.getString(R.string.are_you_sure_you_want_to_delete_this, type))
                confirmationDialogBuilder.setPositiveButton(R.string.yes) { _, _ ->
                    dataSet.removeAt(position)
                    // After the removal, every row from 0 to the new count is rebound so that each
                    // listener's captured index matches the shifted list. For example, after
                    // removing index 1 of 3, the old index 2 rebinds as 1.
                    notifyItemRemoved(position)
                    notifyItemRangeChanged(0, itemCount)
                    listener.onTutorialActionDoneInListAdapter(Enums.TutorialSteps.REMOVE_LENGTH.tutorialStep)
                    // Stops the delete highlight once the removal step is done.
                    deleteLengthAnimationSet.cancel()
                }

                // The negative button only dismisses the dialog and leaves `dataSet` unchanged.
                confirmationDialogBuilder.setNegativeButton(R.string.no) { _, _ ->

                }

                confirmationDialogBuilder.create().show()
            }
        })

        holder.doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                updateItemValue(position, holder)
                holder.inputText.clearFocus()
                hideSoftKeyboard(v)
            }
        })
    }

    private fun hideSoftKeyboard(v: View) {
        val inputMethodManager = v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Parses the field after converting it to decimal-point form. On `NumberFormatException` the
     * stored length stays the same, no rebind happens and the listener is not told of the edit
     * step.
     */
    private fun updateItemValue(position: Int, holder: ViewHolder) {
        val itemValueString = holder.inputText.text.toString()
        val decimalPointString = NumberFormatHelper.formatLocalizedDecimalStringToDecimalPointString(itemValueString)
        try {
            dataSet[position].length = decimalPointString.toFloat()
            notifyItemChanged(position)
            listener.onTutorialActionDoneInListAdapter(Enums.TutorialSteps.EDIT_LENGTH.tutorialStep)
        } catch (e: NumberFormatException) {

        }
    }

    /**
     * Always reflects the current `dataSet` size, so removals change the count right away.
     */
    override fun getItemCount() = dataSet.size


    // region Tutorial

    private fun setupTutorialAnimations() {
        // The length field pulses to 0.92 scale and red over 700 ms, and the buttons use the same
        // scale and duration while swapping to their tutorial drawables.
        val textColorAnim = TutorialObjectAnimator.setupScaleAndTextColorAnimation(firstElementHolder.inputText, 700L,
            0.92f, 0.92f, Color.rgb(244, 9, 9))

        val doneButtonAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(firstElementHolder.doneButton,R.drawable.ic_done,
            R.drawable.ic_done_tutorial,700L,
            0.92f, 0.92f)

        val removeButtonAnim = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(firstElementHolder.removeButton,R.drawable.ic_remove,
            R.drawable.ic_remove_tutorial,700L,
            0.92f, 0.92f)


        // The done-button animator is put in both sets, so either tutorial step highlights the
        // done button.
        editLengthAnimationSet.playTogether(textColorAnim,doneButtonAnim)
        deleteLengthAnimationSet.playTogether(doneButtonAnim,removeButtonAnim)
    }

    fun waitingForTutorialAction(currentStep: Int) {
        // Each call builds new animators and adds them to the existing sets through
        // `playTogether`.
        setupTutorialAnimations()
        if (currentStep ==  Enums.TutorialSteps.EDIT_LENGTH.tutorialStep) {
            editLengthAnimationSet.start()
        } else if (currentStep ==  Enums.TutorialSteps.REMOVE_LENGTH.tutorialStep) {
            // The edit highlight is cancelled first so that the two sets do not run at the same
            // time.
            editLengthAnimationSet.cancel()
            deleteLengthAnimationSet.start()
        }
    }

    // endregion


    interface ResectionAnomalyAdapterListener {
        /**
         * Called with the step id (`EDIT_LENGTH` or `REMOVE_LENGTH`) right after a successful edit
         * or a confirmed removal.
         */
        fun onTutorialActionDoneInListAdapter(stepCompleted: Int)
    }
}
