package com.bravinor.residualbowelapp.main

import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.bravinor.residualbowelapp.R
import java.util.Locale

/**
 * Intent extra keys. IS_TERMS picks the terms of use over the privacy notice, and HIDE_MENU
 * suppresses the menu.
 */
const val PRIVACY_TERMS_IS_TERMS_ID = "IS_TERMS"
const val PRIVACY_TERMS_HIDE_MENU_ID = "HIDE_MENU"

class PrivacyTermsActivity : RBAMenuActivity() {

    private lateinit var toolbarTitle : TextView
    private lateinit var privacyTermsWebView : WebView

    private var isTerms = false // privacy policy page is shown by default.
    private var hideMenu = false

    private val htmlDocumentsPath = "file:///android_asset/documents/"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_terms)

        isTerms = intent.getBooleanExtra(PRIVACY_TERMS_IS_TERMS_ID, false)
        // The default is true, so a caller must pass false explicitly for the main menu to appear.
        hideMenu = intent.getBooleanExtra(PRIVACY_TERMS_HIDE_MENU_ID, true)

        title = getString(if (isTerms) R.string.terms_of_use else R.string.privacy_notice)
        setSupportActionBar(findViewById(R.id.privacy_terms_toolbar))
        // The setSupportActionBar call above makes this non-null.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true) // "up" arrow to leave the activity.
        toolbarTitle = findViewById(R.id.privacy_terms_toolbar_title)
        toolbarTitle.setText(title)

        if (hideMenu) {
            // with the menu hidden, leave a right margin the size of the action bar so the title stays centred.
            val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val value = TypedValue()
            theme.resolveAttribute(R.attr.actionBarSize, value, true) // resolving an attribute for this, because the action bar size depends on the device.
            layoutParams.setMargins(0,0,TypedValue.complexToDimensionPixelSize(value.data,resources.displayMetrics),0) // the margins are in pixels, not density scaled pixels. We have to calculate it.
            toolbarTitle.setLayoutParams(layoutParams)
        }

        privacyTermsWebView = findViewById(R.id.privacy_terms_webview)
        var countryCode = Locale.getDefault().country // user device locale.
        val languageCode = Locale.getDefault().language

        // Only French in Canada gets a suffix. Every other locale, English in Canada included,
        // uses the unsuffixed file.
        if (countryCode == "CA" && languageCode == "fr") { // add extension to the file, part of localization scheme.
            countryCode = "_fr_CA"
        }
        else {
            countryCode = "" // default
        }

        val url = if (isTerms) "${htmlDocumentsPath}tou$countryCode.html" else "${htmlDocumentsPath}privacy$countryCode.html"
        privacyTermsWebView.loadUrl(url)
    }

    /**
     * Returning true without inflating anything keeps the base class from adding the main or
     * tutorial menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // disable menu for this one activity.

        return if (hideMenu) true else super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var bHandled = true
        when (item.itemId) {
            android.R.id.home -> { // if back arrow is pushed, that's the same as finish.
                finish()
            }
            else -> {
                bHandled = super.onOptionsItemSelected(item)
            }
        }
        return bHandled
    }

}
