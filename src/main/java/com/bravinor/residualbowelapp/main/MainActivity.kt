/*
 * Entry screen that decides, on every resume, between two panels. One is an agreement panel: a
 * checkbox whose text holds tappable Terms and Privacy links, with a continue button enabled only
 * while the box is checked. The other is a plain continue button, shown once UserSettings records
 * acceptance. Accepting saves the flag, and both continue paths start CreateRecordActivity. The
 * links open PrivacyTermsActivity with extras that say which document was tapped.
 */
package com.bravinor.residualbowelapp.main

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.UserSettings

// =========================================================================================================
class MainActivity : AppCompatActivity()
{
    private lateinit var agreementLayout : ConstraintLayout
    private lateinit var agreementCheckbox: CheckBox
    private lateinit var agreementContinueButton: Button
    private lateinit var continueLayout : ConstraintLayout
    private lateinit var continueButton : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 30 and newer, setDecorFitsSystemWindows(false) lets content draw behind the
        // system bars. Older versions get the same layout through the deprecated fullscreen-layout
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            window.setDecorFitsSystemWindows(false)
        }
        else
        {
            @Suppress("DEPRECATION") val flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = flags
        }

        // A transparent status bar completes the edge-to-edge layout set up just above.
        window.statusBarColor = Color.parseColor( "#00000000" ); // fully transparent

        setContentView(R.layout.activity_main)

        agreementLayout = findViewById(R.id.main_tou_pn_agreement_layout)
        agreementCheckbox = findViewById(R.id.tou_pn_agreement_checkbox)
        agreementContinueButton = findViewById(R.id.main_agreement_continue_button)

        continueLayout = findViewById(R.id.main_continue_button_layout)
        continueButton = findViewById(R.id.main_continue_button)

        agreementContinueButton.setOnClickListener { onAgreementContinueButtonClicked(it) }
        continueButton.setOnClickListener { onContinueButtonClicked(it) }
        setupAgreementCheckbox()
    }

    // ---------------------------------------------------------
    override fun onResume()
    {
        super.onResume()
        // Settings are reloaded here rather than in onCreate, so returning to this screen
        // re-checks the stored acceptance flag and switches panels.
        UserSettings.load( this )
        if( UserSettings.userPrivacyTermsAccepted == true )
        {
            agreementLayout.visibility = View.GONE
            continueLayout.visibility = View.VISIBLE
        }
        else
        {
            agreementLayout.visibility = View.VISIBLE
            continueLayout.visibility = View.GONE
        }
    }

    // ---------------------------------------------------------
    private fun setupAgreementCheckbox()
    {
        // Click handlers for agreement checkbox links
        val touClickableSpan: ClickableSpan = object : ClickableSpan()
        {
            override fun onClick( widget: View )
            {
                // Cancels the checkbox's pending click, so tapping a link opens the page without
                // also toggling the box.
                widget.cancelPendingInputEvents();
                onTermsPrivacyLinksClicked(true)
            }
            override fun updateDrawState( ds: TextPaint )
            {
                super.updateDrawState(ds)
                // Keeps the link colour applied by super but removes the underline.
                ds.isUnderlineText = false
            }
        }
        val pnClickableSpan: ClickableSpan = object : ClickableSpan()
        {
            override fun onClick( widget: View )
            {
                widget.cancelPendingInputEvents();
                onTermsPrivacyLinksClicked(false)
            }
            override fun updateDrawState( ds: TextPaint )
            {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }

        // Create the individual spans for the TOU/PN links
        val touText = SpannableString( getString( R.string.checkbox_tou ) )
        // The span covers the whole string, so any character of the Terms text acts as the link.
        touText.setSpan( touClickableSpan, 0, touText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE )
        val pnText = SpannableString( getString( R.string.checkbox_pn ) )
        pnText.setSpan( pnClickableSpan, 0, pnText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE )

        // Get template with the placeholders "%1$s" for the TOU and "%2$s" for the Privacy Notice, and replace with clickable spans
        val checkboxString = getString( R.string.by_checking_this_box )
        val result = SpannableStringBuilder( checkboxString )
        // The 4 in the replace range is the length of "%1$s". For example, a placeholder found at
        // index 20 replaces characters 20–23. Both placeholders must exist in the template:
        // indexOf returns -1 when one is absent, and replace would then get a negative start.
        var cursorPos = result.toString().indexOf( "%1\$s", 0, false )
        result.replace( cursorPos, cursorPos + 4, touText )
        // The search for the second placeholder runs on the updated text because the first
        // replacement shifts every later offset.
        cursorPos = result.toString().indexOf( "%2\$s", 0, false )
        result.replace( cursorPos, cursorPos + 4, pnText )

        // Set modified text on the checkbox so it contains linked textfields, and make the links clickable
        agreementCheckbox.text = result
        // Without LinkMovementMethod, the ClickableSpans would not receive taps inside the
        // checkbox text.
        agreementCheckbox.movementMethod = LinkMovementMethod.getInstance()

        // Remove ripple from behind checkbox
        val rippleDrawable = agreementCheckbox.getBackground() as? RippleDrawable
        // If the background is not a RippleDrawable, the safe cast yields null and the checkbox
        // ends up with no background.
        agreementCheckbox.background = rippleDrawable?.findDrawableByLayerId( 0 )


        // And finally subscribe to the state changed so we can update the button
        agreementCheckbox.setOnCheckedChangeListener { button, checked ->
            onAgreementCheckboxCheckedChange( button, checked )
        }
    }

    // ---------------------------------------------------------
    private fun onAgreementCheckboxCheckedChange( view: View, isChecked: Boolean )
    {
        // This is the only place the button's enabled state changes. Its state before the first
        // toggle comes from the layout.
        agreementContinueButton.isEnabled = isChecked
    }

    // ---------------------------------------------------------
    private fun onAgreementContinueButtonClicked( view: View )
    {
        // The flag is persisted before navigating, so the next onResume shows the plain continue
        // panel instead of the agreement.
        UserSettings.userPrivacyTermsAccepted = true
        UserSettings.save( this )
        onContinueButtonClicked( view )
    }

    // ---------------------------------------------------------
    private fun onContinueButtonClicked( v: View )
    {
        val aboutToNavigateIntent = Intent( this, CreateRecordActivity::class.java )
        startActivity( aboutToNavigateIntent )
    }

    // ---------------------------------------------------------
    private fun onTermsPrivacyLinksClicked( isTermsLinkClicked : Boolean )
    {
        val aboutToNavigateIntent = Intent( this, PrivacyTermsActivity::class.java )
        // IS_TERMS is true from the Terms link and false from the Privacy link. HIDE_MENU is
        // always true from this screen.
        aboutToNavigateIntent.putExtra( "IS_TERMS", isTermsLinkClicked )
        aboutToNavigateIntent.putExtra( "HIDE_MENU", true )
        startActivity( aboutToNavigateIntent )
    }

}
// =========================================================================================================
