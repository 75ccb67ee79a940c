/*
 * Drives the AdditionalInfo screen under Robolectric and checks which rows it shows, which screen
 * its next button opens and what it writes back into PatientReport. Each test resets the shared
 * app state first. It then fills PatientReport's residual flag, measurements and any stored
 * choices, and only then builds the activity, because the screen reads that state while it is set
 * up. Two helpers find a box by id and click next, returning the class name of the activity that
 * was started.
 */
package com.bravinor.residualbowelapp.main

import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class AdditionalInfoTest {

    @Before
    fun reset() {
        // PatientReport is a singleton that outlives each test, so measurements added by one test
        // would otherwise add rows in the next.
        resetAppState()
    }

    /**
     * setup() runs create, start and resume. The anomaly test builds a second activity after
     * adding a measurement, so the new rows can be seen.
     */
    private fun start() = Robolectric.buildActivity(AdditionalInfo::class.java).setup().get()

    private fun AdditionalInfo.box(id: Int) = findViewById<CompoundButton>(id)

    private fun AdditionalInfo.nextStarted(): String {
        findViewById<Button>(R.id.s_b_s_next_button).performClick()
        // Throws, failing the test, if clicking next started no activity or started one without an
        // explicit component.
        return shadowOf(this).nextStartedActivity.component!!.className
    }

    @Test
    fun resectionChoicesAreStoredAndNextOpensSbsType() {
        // On the resection path (isResidual false) with both jejunum and ileum measured, all five
        // boxes must be visible; each click ticks one.
        PatientReport.isResidual = false
        PatientReport.measurements.add(PatientResectionAnomaly(Enums.BowelArea.JEJUNUM, 10f))
        PatientReport.measurements.add(PatientResectionAnomaly(Enums.BowelArea.ILEUM, 20f))
        val activity = start()
        for (id in listOf(R.id.jejunum_distal, R.id.ileum_proximal, R.id.ileocecal_value_checkbox,
                R.id.gtube_checkbox, R.id.distal_feeding_tube_checkbox)) {
            assertTrue(activity.box(id).isShown)
            activity.box(id).performClick()
        }

        val stomaButton = activity.findViewById<Button>(R.id.stoma_button)
        stomaButton.performClick()
        // Idling runs any work the click posted before the latest popup is fetched.
        ShadowLooper.idleMainLooper()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(shadowOf(popup).isShowing)
        assertEquals(5, popup.menu.size())
        // Item index 3 of the five is expected to be Colostomy. The click goes through the popup's
        // own listener, so both the button label and PatientReport.stoma are checked.
        val colostomy = popup.menu.getItem(3)
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(colostomy)
        assertEquals("Colostomy", stomaButton.text.toString())
        assertEquals("Colostomy", PatientReport.stoma)

        // The resection path leads to SBSTypeActivity. The ticked distal jejunum and proximal
        // ileum boxes come back as DISTAL and PROXIMAL, and progress becomes REPORT.
        assertEquals(SBSTypeActivity::class.java.name, activity.nextStarted())
        assertEquals(Enums.DistalProximal.DISTAL, PatientReport.resectedMissingJejunum)
        assertEquals(Enums.DistalProximal.PROXIMAL, PatientReport.resectedMissingIleum)
        assertTrue(PatientReport.hasIleocecalValve && PatientReport.hasGTube && PatientReport.hasDistalFeedingTube)
        assertEquals(Enums.ReportProgress.REPORT, PatientReport.reportProgress)
    }

    @Test
    fun anomalyReportShowsOnlyMeasuredRowsAndNextOpensReport() {
        // On the anomaly path with only an ascending colon measurement, neither the jejunum row
        // nor the ileum row is shown.
        PatientReport.isResidual = true
        PatientReport.measurements.add(PatientResectionAnomaly(Enums.BowelArea.ASCENDING_COLON, 5f))
        var activity = start()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resected_missing_jejunum_layout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resected_missing_ileum_layout).visibility)

        // Adding an ileum measurement and building a fresh activity shows the ileum row, while the
        // jejunum row stays hidden.
        PatientReport.measurements.add(PatientResectionAnomaly(Enums.BowelArea.ILEUM, 20f))
        activity = start()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resected_missing_jejunum_layout).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.resected_missing_ileum_layout).visibility)

        activity.box(R.id.gtube_checkbox).performClick()
        // On the anomaly path, next opens ReportActivity instead. The ileum row was shown but left
        // unticked, so its stored value is NONE.
        assertEquals(ReportActivity::class.java.name, activity.nextStarted())
        assertTrue(PatientReport.hasGTube)
        assertEquals(Enums.DistalProximal.NONE, PatientReport.resectedMissingIleum)
        assertEquals(Enums.ReportProgress.REPORT, PatientReport.reportProgress)
    }

    /** A box unticked on return is stored as unticked. */
    @Test
    fun storedChoicesAreShownAgainAndCanBeChanged() {
        PatientReport.isResidual = false
        PatientReport.measurements.add(PatientResectionAnomaly(Enums.BowelArea.JEJUNUM, 10f))
        PatientReport.measurements.add(PatientResectionAnomaly(Enums.BowelArea.ILEUM, 20f))
        PatientReport.resectedMissingJejunum = Enums.DistalProximal.PROXIMAL
        PatientReport.resectedMissingIleum = Enums.DistalProximal.DISTAL
        PatientReport.hasGTube = true
        PatientReport.hasDistalFeedingTube = true
        PatientReport.stoma = "Ileostomy"
        // Stored values must come back as ticks. The ileocecal valve was never set after the
        // reset, so its box is expected unticked.
        val activity = start()
        assertTrue(activity.box(R.id.jejunum_proximal).isChecked)
        assertFalse(activity.box(R.id.jejunum_distal).isChecked)
        assertTrue(activity.box(R.id.ileum_distal).isChecked)
        assertFalse(activity.box(R.id.ileum_proximal).isChecked)
        assertFalse(activity.box(R.id.ileocecal_value_checkbox).isChecked)
        assertTrue(activity.box(R.id.gtube_checkbox).isChecked)
        assertTrue(activity.box(R.id.distal_feeding_tube_checkbox).isChecked)
        assertEquals("Ileostomy", activity.findViewById<Button>(R.id.stoma_button).text.toString())

        activity.box(R.id.gtube_checkbox).performClick()
        // Ticking distal when proximal was stored replaces the jejunum choice with DISTAL. The
        // untouched feeding tube and stoma keep their stored values.
        activity.box(R.id.jejunum_distal).performClick()
        activity.nextStarted()
        assertFalse(PatientReport.hasGTube)
        assertTrue(PatientReport.hasDistalFeedingTube)
        assertEquals(Enums.DistalProximal.DISTAL, PatientReport.resectedMissingJejunum)
        assertEquals("Ileostomy", PatientReport.stoma)
    }
}
