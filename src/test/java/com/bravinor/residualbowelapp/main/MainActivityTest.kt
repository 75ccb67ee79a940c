/*
 * Tests the first screen: an agreement checkbox whose text links to the terms of use and the
 * privacy notice, a continue button tied to that box, and a plain continue button shown once
 * acceptance is stored. Acceptance is saved in SharedPreferences, and a later activity reads it
 * back even after the UserSettings field is reset. Both continue buttons open
 * CreateRecordActivity. Each link span opens PrivacyTermsActivity with extras that choose the page
 * and hide its menu, and the test checks the title, the loaded asset and the toolbar layout there.
 */
package com.bravinor.residualbowelapp.main

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.text.Spanned
import android.text.style.ClickableSpan
import androidx.appcompat.widget.Toolbar
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.UserSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun resetSingletons() {
        // An acceptance flag left over from another test would hide the agreement layout that this
        // class checks.
        resetAppState()
    }

    /** Starts the app as Android's launcher does: the manifest's MAIN / LAUNCHER activity. */
    @Test
    fun launcherShowsAgreementWithBothLinksAndDisabledContinue() {
        val context = RuntimeEnvironment.getApplication()
        // Resolving the launch intent through the package manager checks that the manifest marks
        // MainActivity as the entry point; the !! fails if no launcher activity exists.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launchIntent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
        val checkbox = activity.findViewById<CheckBox>(R.id.tou_pn_agreement_checkbox)
        val text = checkbox.text
        assertTrue(text.contains(activity.getString(R.string.checkbox_tou)))
        assertTrue(text.contains(activity.getString(R.string.checkbox_pn)))
        // No "%1$s" or "%2$s" placeholder may be left in the text, and exactly two ClickableSpans
        // must be attached to it.
        assertFalse(text.contains("%1\$s") || text.contains("%2\$s"))
        assertEquals(2, (text as Spanned).getSpans(0, text.length, ClickableSpan::class.java).size)
        assertFalse(activity.findViewById<Button>(R.id.main_agreement_continue_button).isEnabled)
    }

    @Test
    fun tickedAgreementIsSavedAndContinueOpensCreateRecord() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<CheckBox>(R.id.tou_pn_agreement_checkbox).performClick()
        activity.findViewById<Button>(R.id.main_agreement_continue_button).performClick()

        // Acceptance is written to this private preferences file under user_privacy_terms,
        // defaulting to false when the key is absent.
        val prefs = activity.getSharedPreferences("com.bravinor.residualbowelapp.userSettings", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("user_privacy_terms", false))
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(CreateRecordActivity::class.java.name, next.component!!.className)
        // Building the next activity from the captured intent checks that CreateRecordActivity can
        // start from it.
        Robolectric.buildActivity(CreateRecordActivity::class.java, next).setup()
    }

    @Test
    fun continueFollowsTheCheckboxBothWays() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val checkbox = activity.findViewById<CheckBox>(R.id.tou_pn_agreement_checkbox)
        val continueButton = activity.findViewById<Button>(R.id.main_agreement_continue_button)
        checkbox.performClick()
        assertTrue(continueButton.isEnabled)
        checkbox.performClick()
        assertFalse(continueButton.isEnabled)
    }

    @Test
    fun storedAcceptanceSurvivesRestartAndShowsPlainContinue() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        first.findViewById<CheckBox>(R.id.tou_pn_agreement_checkbox).performClick()
        first.findViewById<Button>(R.id.main_agreement_continue_button).performClick()

        // The preferences written by the first activity remain, so the later activity can show the
        // plain continue button only by reading them.
        UserSettings.userPrivacyTermsAccepted = false // a new process starts from the field's default
        val later = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, later.findViewById<View>(R.id.main_tou_pn_agreement_layout).visibility)
        assertEquals(View.VISIBLE, later.findViewById<View>(R.id.main_continue_button_layout).visibility)
        later.findViewById<Button>(R.id.main_continue_button).performClick()
        assertEquals(CreateRecordActivity::class.java.name, shadowOf(later).nextStartedActivity.component!!.className)
    }

    /**
     * A tap on a link: the checkbox's own touch handling posts its click, then LinkMovementMethod
     * calls the span's onClick (called here directly: Robolectric's legacy text layout does not
     * place the spans where a tap could find them).
     */
    @Test
    fun eachLinkOpensItsPageWithoutTogglingTheBox() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val checkbox = activity.findViewById<CheckBox>(R.id.tou_pn_agreement_checkbox)
        val text = checkbox.text as Spanned
        // Sorting by start position puts the terms link first and the privacy link second,
        // matching the order of pages.
        val spans = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        val pages = listOf(
            Triple(true, R.string.terms_of_use, "file:///android_asset/documents/tou.html"),
            Triple(false, R.string.privacy_notice, "file:///android_asset/documents/privacy.html"))
        for ((span, page) in spans.zip(pages)) {
            val time = SystemClock.uptimeMillis()
            // The tap at (100, 24) reaches the checkbox's own touch handling first, as a real tap
            // on a link would. After the span's click and the looper run, the box must still be
            // unticked.
            checkbox.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 24f, 0))
            checkbox.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 100f, 24f, 0))
            span.onClick(checkbox)
            ShadowLooper.idleMainLooper()
            assertFalse(checkbox.isChecked)

            val intent = shadowOf(activity).nextStartedActivity
            // The default passed is the opposite of the expected value, so a missing IS_TERMS
            // extra fails the check.
            assertEquals(page.first, intent.getBooleanExtra("IS_TERMS", !page.first))
            assertTrue(intent.getBooleanExtra("HIDE_MENU", false))
            // The page activity is built from the captured intent, so its title and loaded asset
            // come only from the extras.
            val pageActivity = Robolectric.buildActivity(PrivacyTermsActivity::class.java, intent).setup().get()
            ShadowLooper.idleMainLooper()
            val title = pageActivity.findViewById<TextView>(R.id.privacy_terms_toolbar_title)
            assertEquals(pageActivity.getString(page.second), title.text.toString())
            assertEquals(page.third, shadowOf(pageActivity.findViewById<WebView>(R.id.privacy_terms_webview)).lastLoadedUrl)
            // No menu, and a right margin the width of the menu keeps the title centred.
            assertEquals(0, pageActivity.findViewById<Toolbar>(R.id.privacy_terms_toolbar).menu.size())
            val actionBarSize = pageActivity.obtainStyledAttributes(intArrayOf(R.attr.actionBarSize))
            // The default of -1 makes a missing actionBarSize attribute fail instead of matching a
            // zero margin; recycle then releases the TypedArray.
            assertEquals(actionBarSize.getDimensionPixelSize(0, -1), (title.layoutParams as Toolbar.LayoutParams).rightMargin)
            actionBarSize.recycle()
        }
    }
}
