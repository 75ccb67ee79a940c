/*
 * Shows a yes/no confirmation dialog. "No" only dismisses it. "Yes" calls the reset functions on
 * Tutorial and PatientReport, then brings up a CreateRecordActivity. How it does that depends on
 * whether the host activity is already a CreateRecordActivity.
 */
package com.bravinor.residualbowelapp.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.Tutorial
import android.content.Intent

// =========================================================================================================
class DeleteReportDialogFragment : RBADialogFragment()
{
   //-- Attributes -----------------------------------------
   private lateinit var yesButton : Button
   private lateinit var noButton : Button

   //-- Public Functions -----------------------------------------
   override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle? ): View?
   {
      super.onCreateView( inflater, container, savedInstanceState )
      val view = inflater.inflate( R.layout.dialog_fragment_delete_report, container )

      noButton = view.findViewById( R.id.delete_report_no_button )
      noButton.setOnClickListener{ onNoButtonClicked( it ) }

      yesButton = view.findViewById( R.id.delete_report_yes_button )
      yesButton.setOnClickListener{ yesButtonClicked( it ) }

      return view
   }

   //-- Private Functions ---------------------------------------
   private fun onNoButtonClicked( v : View )
   {
      dismiss()
   }

   private fun yesButtonClicked( view : View )
   {
      // Both resets run before any navigation, so the CreateRecordActivity that starts next sees
      // the reset state.
      Tutorial.resetTutorial()
      PatientReport.resetReport()

      val activity = getActivity()
      // When the dialog sits on CreateRecordActivity, that instance is finished and a new one is
      // started, so the screen is rebuilt from scratch.
      if( activity is CreateRecordActivity )
      {
         activity.finish()

         val aboutToNavigateIntent = Intent( activity, CreateRecordActivity::class.java )
         aboutToNavigateIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
         startActivity( aboutToNavigateIntent )
      }
      else
      {
         val aboutToNavigateIntent = Intent( activity, CreateRecordActivity::class.java )
         // From any other host, CLEAR_TOP with SINGLE_TOP removes activities above an existing
         // CreateRecordActivity and delivers the intent to that instance instead of recreating it.
         aboutToNavigateIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
         startActivity( aboutToNavigateIntent )
      }
   }

}
// =========================================================================================================
