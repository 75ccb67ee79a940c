/*
 * Shows a bottom-sliding wheel picker over a list of strings supplied as arguments and reports the
 * chosen index to the host activity. Arguments are read in onCreate, the picker is set up in
 * onCreateView, and onStart hides the soft keyboard. Every wheel change is pushed at once through
 * NumberPickerListener.updateAgeField, so the host field follows the wheel live. Done sends the
 * final index and dismisses the picker, and Clear sends 0 and dismisses it.
 */
package com.bravinor.residualbowelapp.main

import android.content.Context
import android.os.Bundle
import android.transition.TransitionInflater
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.NumberPicker
import androidx.fragment.app.Fragment
import com.bravinor.residualbowelapp.R

class NumberPickerFragment : Fragment(), NumberPicker.OnValueChangeListener {

    private lateinit var listener: NumberPickerListener
    private lateinit var doneBtn: Button
    private lateinit var clearBtn: Button
    private lateinit var numberPicker: NumberPicker
    private lateinit var numberPickerData: ArrayList<String>
    private var selectedValue: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // "picker_data" is required, and the !! throws if the list is missing; "selected_val" is
        // an index into that list and defaults to 0.
        numberPickerData = requireArguments().getStringArrayList("picker_data")!!
        selectedValue = requireArguments().getInt("selected_val", 0)

        val inflater = TransitionInflater.from(requireContext())

        enterTransition = inflater.inflateTransition(R.transition.slide_bottom)
        exitTransition = inflater.inflateTransition(R.transition.slide_bottom)
        returnTransition = inflater.inflateTransition(R.transition.slide_bottom)
        reenterTransition = inflater.inflateTransition(R.transition.slide_bottom)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView = inflater.inflate(R.layout.fragment_number_picker, container, false)

        numberPicker = rootView.findViewById(R.id.first_number)
        // The picker does not save or restore its own state, so its starting position always comes
        // from the arguments.
        numberPicker.isSaveEnabled = false
        numberPicker.isSaveFromParentEnabled = false

        numberPicker.setOnValueChangedListener(this)
        numberPicker.minValue = 0
        // Values are indexes 0..size-1, and displayedValues maps each one to its string; for
        // example, 20 strings give the range 0..19.
        numberPicker.maxValue = numberPickerData.size - 1
        numberPicker.displayedValues = numberPickerData.toTypedArray()
        numberPicker.wrapSelectorWheel = true

        // A selection of 0 is treated as unset: with 20 entries the wheel opens at index 7, but
        // with 5 entries it stays at 0. An explicit choice of index 0 is handled the same way.
        if(selectedValue == 0 && numberPicker.maxValue >= 7) {
            numberPicker.value = 7
        } else {
            numberPicker.value = selectedValue
        }

        doneBtn = rootView.findViewById(R.id.picker_fragment_done_button)
        doneBtn.setOnClickListener(::onClickDone)
        clearBtn = rootView.findViewById(R.id.picker_fragment_clear_button)
        clearBtn.setOnClickListener(::onClickClear)

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Focus moves to the fragment's root view, and any open soft keyboard is hidden so it does
        // not cover the wheel.
        requireView().requestFocus()
        val imm = requireView().context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    // Interface to be implemented by the host activity
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            listener = context as NumberPickerListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement NumberPickerListener")
        }
    }

    interface NumberPickerListener {
        fun fragmentDismiss(fragment: Fragment)
        fun updateAgeField(pickerVal: Int)
    }

    private fun onClickDone(view: View) {
        // The index, not the displayed string, goes to the host.
        listener.updateAgeField(numberPicker.value)
        listener.fragmentDismiss(this)
    }

    private fun onClickClear(view: View) {
        numberPicker.value = 0
        // Setting value in code does not fire the change listener, so it is called by hand to push
        // 0 to the host before dismissing.
        onValueChange(numberPicker, 0, 0)
        listener.fragmentDismiss(this)
    }

    override fun onValueChange(picker: NumberPicker, oldVal: Int, newVal: Int) {
        // The callback's arguments are ignored; the current wheel value is read directly.
        listener.updateAgeField(numberPicker.value)
    }

}
