/*
 * Robolectric tests for PrivacyTermsActivity, which loads a bundled HTML document into a WebView.
 * The IS_TERMS extra picks the terms file or the privacy file, and the default locale picks the
 * language. When HIDE_MENU is false, the main-menu item stays in the toolbar. The tests change
 * Locale's default, which applies to the whole JVM, so the original is captured when the test
 * instance is built and restored after each test.
 */
package com.bravinor.residualbowelapp.main

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.bravinor.residualbowelapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PrivacyTermsActivityTest {

    /**
     * Read when JUnit constructs the test instance, before any test body changes the default.
     */
    private val defaultLocale = Locale.getDefault()

    @Before
    fun resetSingletons() {
        resetAppState()
    }

    @After
    fun restoreLocale() = Locale.setDefault(defaultLocale)

    /**
     * Builds the page from an intent shaped like the app's own and returns the URL its WebView
     * last loaded. The shadow records that URL instead of rendering it.
     */
    private fun loadedUrl(isTerms: Boolean): String {
        val intent = Intent(RuntimeEnvironment.getApplication(), PrivacyTermsActivity::class.java)
            .putExtra("IS_TERMS", isTerms).putExtra("HIDE_MENU", true)
        val activity = Robolectric.buildActivity(PrivacyTermsActivity::class.java, intent).setup().get()
        return shadowOf(activity.findViewById<WebView>(R.id.privacy_terms_webview)).lastLoadedUrl
    }

    /** Only French in Canada picks the _fr_CA files; each of the four assets names its document. */
    @Test
    fun frenchCanadaPicksTheFrenchFilesAndEveryAssetNamesItsDocument() {
        // Each case gives a locale, the file suffix it should pick, and the headings of the terms
        // and privacy files. English Canada and French France both fall back to the unsuffixed
        // files, so both the language and the country must match.
        val cases = listOf(
            Triple(Locale.CANADA_FRENCH, "_fr_CA", listOf("Conditions d'utilisation", "Avis de confidentialité")),
            Triple(Locale.CANADA, "", listOf("Terms of Use", "Privacy Notice")),
            Triple(Locale.FRANCE, "", listOf("Terms of Use", "Privacy Notice")))
        for ((locale, suffix, names) in cases) {
            Locale.setDefault(locale)
            // The zip pairs true with the terms heading and false with the privacy heading.
            for ((isTerms, name) in listOf(true, false).zip(names)) {
                val file = (if (isTerms) "tou" else "privacy") + suffix + ".html"
                assertEquals("file:///android_asset/documents/$file", loadedUrl(isTerms))
                // The asset itself is read to prove the file exists and carries the right h1; the
                // file name serves as the failure message.
                val html = RuntimeEnvironment.getApplication().assets.open("documents/$file").bufferedReader().readText()
                assertTrue(file, html.contains("<h1>$name</h1>"))
            }
        }
    }

    /** The main menu opens the page with HIDE_MENU false: the menu item stays; the up arrow finishes. */
    @Test
    fun fromTheMainMenuThePageKeepsItsMenuAndUpFinishes() {
        val record = Robolectric.buildActivity(CreateRecordActivity::class.java).setup().get()
        // The menu is opened as a user would, so the intent under test is the one the menu really
        // builds.
        shadowOf(record).clickMenuItem(R.id.main_menu_button)
        ShadowLooper.idleMainLooper()
        record.findViewById<Button>(R.id.main_terms_of_use_button).performClick()
        val intent = shadowOf(record).nextStartedActivity
        assertEquals(false, intent.getBooleanExtra("HIDE_MENU", true))

        // That same intent, extras included, starts the page.
        val activity = Robolectric.buildActivity(PrivacyTermsActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        val toolbar = activity.findViewById<Toolbar>(R.id.privacy_terms_toolbar)
        assertNotNull(toolbar.menu.findItem(R.id.main_menu_button))
        assertEquals("file:///android_asset/documents/tou.html",
            shadowOf(activity.findViewById<WebView>(R.id.privacy_terms_webview)).lastLoadedUrl)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertTrue(activity.isFinishing)
    }
}
