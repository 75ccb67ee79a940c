/*
 * Drives SBSTypeActivity under Robolectric. Picking one of three anatomy types must select only
 * that layout, enable the next button and store the type in PatientReport, and ReportActivity must
 * then show that type. PatientReport is global, so reset() clears app state and seeds the report
 * before each test. The second test sets sbsType before building the activity, so it checks that
 * the screen reads stored state when it is created.
 */
package com.bravinor.residualbowelapp.main

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SBSTypeActivityTest {

    /**
     * Order matters: selected() reports these as type 1, 2, 3, so [false, true, false] means type
     * 2 is selected.
     */
    private val layouts = listOf(R.id.type_1_anatomy_layout, R.id.type_2_anatomy_layout, R.id.type_3_anatomy_layout)

    @Before
    fun reset() {
        resetAppState()
        PatientReport.isResidual = false
        // Seeds a non-residual report with one jejunum length of 10, so the report holds a
        // measurement when the first test opens ReportActivity.
        PatientReport.measurements.add(PatientResectionAnomaly(Enums.BowelArea.JEJUNUM, 10f))
    }

    private fun SBSTypeActivity.selected() = layouts.map { findViewById<View>(it).isSelected }

    @Test
    fun chosenTypeIsStoredAndCarriedToTheReport() {
        val activity = Robolectric.buildActivity(SBSTypeActivity::class.java).setup().get()
        val next = activity.findViewById<Button>(R.id.s_b_s_next_button)
        assertFalse(next.isEnabled)
        assertEquals(listOf(false, false, false), activity.selected())
        for (id in listOf(R.id.type_1_anatomy_image, R.id.type_2_anatomy_image, R.id.type_3_anatomy_image)) {
            assertNotNull(activity.findViewById<View>(id).background)
        }

        // Each click replaces the previous choice rather than adding to it, and the last click,
        // type 1, is the type that ends up stored.
        activity.findViewById<View>(R.id.type_2_anatomy_layout).performClick()
        assertEquals(listOf(false, true, false), activity.selected())
        assertTrue(next.isEnabled)
        activity.findViewById<View>(R.id.type_3_anatomy_layout).performClick()
        assertEquals(listOf(false, false, true), activity.selected())
        activity.findViewById<View>(R.id.type_1_anatomy_layout).performClick()
        assertEquals(listOf(true, false, false), activity.selected())
        assertEquals(Enums.SBSType.TYPE_1, PatientReport.sbsType)

        next.performClick()
        // Robolectric records the started intent instead of launching it, so the test builds
        // ReportActivity from that same intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ReportActivity::class.java.name, intent.component!!.className)
        assertEquals(Enums.ReportProgress.REPORT, PatientReport.reportProgress)
        val report = Robolectric.buildActivity(ReportActivity::class.java, intent).setup().get()
        assertEquals(report.getString(R.string.type_1_anatomy),
            report.findViewById<TextView>(R.id.report_anatomy_type_text).text.toString())
    }

    @Test
    fun storedTypeIsShownSelectedOnReturn() {
        PatientReport.sbsType = Enums.SBSType.TYPE_3
        val activity = Robolectric.buildActivity(SBSTypeActivity::class.java).setup().get()
        assertEquals(listOf(false, false, true), activity.selected())
        assertTrue(activity.findViewById<Button>(R.id.s_b_s_next_button).isEnabled)
    }
}
