package com.bravinor.residualbowelapp.main

import android.widget.Button
import android.widget.CheckBox
import android.text.Spanned
import android.text.style.ClickableSpan
import com.bravinor.residualbowelapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** Starts the app as Android's launcher does: the manifest's MAIN / LAUNCHER activity. */
    @Test
    fun launcherShowsAgreementWithBothLinksAndDisabledContinue() {
        val context = RuntimeEnvironment.getApplication()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, launchIntent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launchIntent).setup().get()
        val checkbox = activity.findViewById<CheckBox>(R.id.tou_pn_agreement_checkbox)
        val text = checkbox.text
        assertTrue(text.contains(activity.getString(R.string.checkbox_tou)))
        assertTrue(text.contains(activity.getString(R.string.checkbox_pn)))
        assertFalse(text.contains("%1\$s") || text.contains("%2\$s"))
        assertEquals(2, (text as Spanned).getSpans(0, text.length, ClickableSpan::class.java).size)
        assertFalse(activity.findViewById<Button>(R.id.main_agreement_continue_button).isEnabled)
    }
}
