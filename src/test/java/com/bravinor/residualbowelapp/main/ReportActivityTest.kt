/*
 * Robolectric tests for ReportActivity, the report screen. Some tests drive the whole flow from
 * patient data through capture, additional info and SBS type to the report. Others fill the
 * PatientReport singleton directly and build the report screen alone. The tests check the text
 * lines, the derived percentages and lengths, the bowel pictures shown, and the edit, delete and
 * email actions, including the PDF written to app storage and the share intent. Most expected
 * numbers come from a 50 cm height, but one case uses weight instead. The w360dp-h640dp-xhdpi
 * qualifier gives a 720 by 1280 px display, and the PDF page sizes follow from it.
 */
package com.bravinor.residualbowelapp.main

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.ShadowPdfDocument
import com.bravinor.residualbowelapp.helpers.Enums.BowelArea
import com.bravinor.residualbowelapp.helpers.Enums.DistalProximal
import com.bravinor.residualbowelapp.helpers.Enums.VisualEstimationPercentages
import com.bravinor.residualbowelapp.models.PatientInformation
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly
import com.bravinor.residualbowelapp.models.PatientVisualResectionAnomaly
import com.bravinor.residualbowelapp.models.Tutorial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.io.FileNotFoundException

/** Height 50 cm: small bowel e^(6.741 - 80.409 / 50) = 169.49 cm, colon 0.111 x 50^1.521 = 42.60 cm. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class], qualifiers = "w360dp-h640dp-xhdpi")
class ReportActivityTest {

    /**
     * Two non-breaking spaces: the indent the report puts before its duodenum sub-lines.
     */
    private val indent = "\u00a0\u00a0"

    @Before
    fun reset() {
        resetAppState()
        // FileProvider caches each authority's folders statically, and each test has its own files.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Takes the intent the previous screen started, checks its target class, and builds that
     * activity from it so its extras carry over as in the real flow.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Returns the name of the drawable resource the ImageView was created from, so tests compare
     * names such as img_jejunum_25grey instead of ids.
     */
    private fun image(activity: Activity, id: Int): String = activity.resources.getResourceEntryName(
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId)

    /** Height 50 cm, Resection or Anomaly, then each area's length (null: the duodenum's Remaining). */
    private fun capture(anomaly: Boolean, vararg areas: Pair<Int, String?>): ResectionAnomalyActivity {
        // The height is typed and confirmed with the keyboard's Done action, as a user would,
        // before resection or anomaly is chosen.
        val create = Robolectric.buildActivity(CreateRecordActivity::class.java).setup().get()
        val height = create.findViewById<EditText>(R.id.patient_height_edit_text)
        height.setText("50")
        height.onEditorAction(EditorInfo.IME_ACTION_DONE)
        click(create, if (anomaly) R.id.capture_anomaly_button else R.id.capture_resection_button)
        val screen = next(create, ResectionAnomalyActivity::class.java)
        // Anomaly capture opens with an intro alert; its positive button dismisses it before any
        // area is tapped.
        if (anomaly) ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        for ((label, length) in areas) {
            click(screen, label)
            ShadowLooper.idleMainLooper()
            // The looper was idled after the tap, so the area dialog is attached and findable
            // under this tag.
            val dialog = (screen.supportFragmentManager.findFragmentByTag("resection_anomaly_dialog")
                as DialogFragment).requireView()
            // A null length presses the duodenum's Remaining button, which closes the dialog on
            // its own. A real length is typed, added with the item's Done button, then saved with
            // the dialog's Done button.
            if (length == null) {
                dialog.findViewById<View>(R.id.dialog_remaining_button).performClick()
            } else {
                dialog.findViewById<EditText>(R.id.dialog_item_add_edit).setText(length)
                dialog.findViewById<View>(R.id.dialog_item_done_button).performClick()
                dialog.findViewById<View>(R.id.dialog_done_button).performClick()
            }
            ShadowLooper.idleMainLooper()
        }
        return screen
    }

    /** A 50 cm patient's report set straight into PatientReport. */
    private fun report(residual: Boolean, vararg lengths: Pair<BowelArea, Float>): ReportActivity {
        // Writing the singleton skips the capture screens; every other report field keeps the
        // value resetAppState left.
        PatientReport.isResidual = residual
        PatientReport.patientInformation.heightCm = 50F
        lengths.forEach { PatientReport.measurements.add(PatientResectionAnomaly(it.first, it.second)) }
        return Robolectric.buildActivity(ReportActivity::class.java).setup().get()
    }

    @Test
    fun resectionReportShowsTheFormulaNumbers() {
        // 20 + 10 = 30 cm of small bowel and 5 cm of colon are entered as resected.
        val screen = capture(false, R.id.jejunum_text to "20", R.id.ileum_text to "10", R.id.transverse_colon_text to "5")
        click(screen, R.id.resection_anomaly_report_button)
        val info = next(screen, AdditionalInfo::class.java)
        click(info, R.id.gtube_checkbox)
        click(info, R.id.stoma_button)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The stoma choice is a popup menu, so its listener is invoked directly with item 1, which
        // the report below shows as Jejunostomy.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        click(info, R.id.s_b_s_next_button)
        val sbs = next(info, SBSTypeActivity::class.java)
        click(sbs, R.id.type_2_anatomy_layout)
        click(sbs, R.id.s_b_s_next_button)
        val report = next(sbs, ReportActivity::class.java)

        // Only the shape of the date is checked: a four-digit year, month and day, then hour and
        // minute.
        assertTrue(text(report, R.id.report_date_text).matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        assertEquals("Resection report", text(report, R.id.report_type_text))
        assertEquals("Height: 50.0 cm", text(report, R.id.report_patient_info_text))
        assertEquals("Resection measurements", text(report, R.id.report_resection_anomaly_title_text))
        // 30 / 169.49 = 17.7 %, 5 / 42.60 = 11.7 %; left: 139.5 cm (82.3 %) and 37.6 cm (88.3 %)
        assertEquals("Small bowel resected: 17.7% (30.0 cm of 169.5 cm)\nColon resected: 11.7% (5.0 cm of 42.6 cm)",
            text(report, R.id.report_resection_anomaly_text))
        // No duodenum length was entered, so the remaining text marks it (-Duodenum).
        assertEquals("Small bowel remaining: 82.3% (139.5 cm of 169.5 cm)\n$indent(-Duodenum)\n" +
            "Colon remaining: 88.3% (37.6 cm of 42.6 cm)", text(report, R.id.report_remaining_text))
        assertEquals("Type 2: jejunocolic anastomosis", text(report, R.id.report_anatomy_type_text))
        // Additional-info lines end in CR LF; checkbox items carry a bullet, and the stoma line
        // carries its label.
        assertEquals("\u2022 G-tube\r\nStoma: Jejunostomy\r\n", text(report, R.id.report_additional_info_text))
        assertEquals("Jejunum\n20.0 cm", text(report, R.id.jejunum_text))
        // The duodenum label is not shown, since it has no length here.
        assertFalse(shown(report, R.id.duodenum_text))
        // jejunum 20 <= 0.375 x 0.55 x 169.49 = 35.0; ileum 10 <= 0.375 x 0.45 x 169.49 = 28.6
        assertEquals("img_jejunum_25grey", image(report, R.id.img_jejunum))
        assertEquals("img_ileum_50grey", image(report, R.id.img_ileum))
        assertEquals("img_ascending_selected", image(report, R.id.img_ascending_colon))
        // The transverse colon, which has a resected length in this report, has its picture
        // disabled.
        assertFalse(report.findViewById<View>(R.id.img_transverse_colon).isEnabled)
        assertFalse(shown(report, R.id.report_scroll_layout_header))
        assertEquals("img_resection_report_header", image(report, R.id.report_header))
    }

    @Test
    fun anomalyReportWithVisualEstimatesShowsTheMissingPartAndHidesTheAnatomyType() {
        // In anomaly mode the entries are what remains: 40 + 30 = 70 cm of small bowel, with the
        // duodenum marked remaining.
        val screen = capture(true, R.id.jejunum_text to "40", R.id.ileum_text to "30", R.id.duodenum_text to null)
        // Two colon estimates are chosen, 25 and 75.
        click(screen, R.id.visual_25_percent_text)
        click(screen, R.id.visual_75_percent_text)
        click(screen, R.id.resection_anomaly_report_button)
        val info = next(screen, AdditionalInfo::class.java)
        click(info, R.id.ileocecal_value_checkbox)
        click(info, R.id.jejunum_distal)
        click(info, R.id.s_b_s_next_button)
        val report = next(info, ReportActivity::class.java)

        assertEquals("Anomaly report", text(report, R.id.report_type_text))
        assertEquals("Anomaly measurements", text(report, R.id.report_resection_anomaly_title_text))
        // 70 cm remain (41.3 %), so 99.5 cm (58.7 %) is missing; the estimates: 25 + 15 = 40 % remain
        assertEquals("Small bowel resected: 58.7% (99.5 cm of 169.5 cm)\n" +
            "Colon resected (visual estimate): 60% (25.6 cm of 42.6 cm)", text(report, R.id.report_resection_anomaly_text))
        // The duodenum was marked remaining, so the line reads (+Duodenum).
        assertEquals("Small bowel remaining: 41.3% (70.0 cm of 169.5 cm)\n$indent(+Duodenum)\n" +
            "Colon remaining (visual estimate): 40% (17.0 cm of 42.6 cm)", text(report, R.id.report_remaining_text))
        assertEquals("Resected/missing jejunum: Distal\r\n\u2022 Ileocecal valve removed/missing\r\n",
            text(report, R.id.report_additional_info_text))
        // This flow went from AdditionalInfo straight to the report without the SBS type screen,
        // and the anatomy section stays hidden.
        assertFalse(shown(report, R.id.report_scroll_layout_anatomy_type))
        assertEquals("img_anomaly_report_header", image(report, R.id.report_header))
        assertTrue(shown(report, R.id.visual_25_percent_text) && shown(report, R.id.visual_75_percent_text))
        assertFalse(shown(report, R.id.visual_50_percent_text) || shown(report, R.id.ascending_colon_text))
        // jejunum 40 is in the 50 band (35.0 to 58.3), ileum 30 in the 0.5 band (28.6 to 47.7)
        assertEquals("img_jejunum_50pink", image(report, R.id.img_jejunum))
        assertEquals("img_ascending_ilium", image(report, R.id.img_ascending_colon))
        assertTrue(report.findViewById<View>(R.id.img_descending_colon).isEnabled)
    }

    @Test
    fun editReturnsToThePatientDataScreen() {
        val report = report(false, BowelArea.JEJUNUM to 20F)
        // CLEAR_TOP with SINGLE_TOP brings back an existing patient data screen instead of
        // stacking a new one; that screen then shows the height from the singleton.
        click(report, R.id.report_edit_button)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
            shadowOf(report).peekNextStartedActivity().flags)
        assertEquals("50.0", text(next(report, CreateRecordActivity::class.java), R.id.patient_height_edit_text))
    }

    @Test
    fun deleteAsksThenResetsTheReportAndTutorialAndOpensAFreshPatientDataScreen() {
        PatientReport.hasFullSmallBowel = true
        PatientReport.hasResidualDuodenum = true
        val report = report(true)
        // A lambda, so each call looks the fragment up again after it has been added or removed.
        val dialog = { report.supportFragmentManager.findFragmentByTag("delete_report_dialog") as DialogFragment? }

        click(report, R.id.report_delete_button)
        ShadowLooper.idleMainLooper()
        // No only dismisses the dialog: nothing starts and the report keeps its values.
        dialog()!!.requireView().findViewById<View>(R.id.delete_report_no_button).performClick()
        ShadowLooper.idleMainLooper()
        assertNull(dialog())
        assertNull(shadowOf(report).nextStartedActivity)
        assertEquals(true, PatientReport.isResidual)

        click(report, R.id.report_delete_button)
        ShadowLooper.idleMainLooper()
        // The tutorial step is set only now, to show that Yes resets it.
        Tutorial.currentStep = 5
        dialog()!!.requireView().findViewById<View>(R.id.delete_report_yes_button).performClick()
        assertEquals(0, Tutorial.currentStep)
        assertNull(PatientReport.isResidual)
        // the next report must not inherit the full small bowel or the remaining duodenum
        assertFalse(PatientReport.hasFullSmallBowel)
        assertNull(PatientReport.hasResidualDuodenum)
        val create = next(report, CreateRecordActivity::class.java)
        // The fresh screen shows an empty height and no report button, because the report was
        // cleared.
        assertEquals("", text(create, R.id.patient_height_edit_text))
        assertFalse(shown(create, R.id.create_record_report_button))
    }

    /** Chooses detailed (positive) or illustration (negative); returns the PDF's text and the share. */
    private fun email(report: ReportActivity, button: Int): Pair<String, Intent?> {
        click(report, R.id.report_email_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Email report", shadowOf(dialog).title)
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
        // The PDF is written to a fixed path under filesDir/report. If it is missing, empty text
        // is returned, so callers fail on content instead of on an exception.
        val pdf = File(report.filesDir, "report/residual_bowel_report.pdf")
        // ISO-8859-1 maps each byte to exactly one char, so the binary PDF reads back whole for
        // the text and regex checks.
        return Pair(if (pdf.exists()) pdf.readText(Charsets.ISO_8859_1) else "", shadowOf(report).nextStartedActivity)
    }

    @Test
    fun emailWritesTheDetailedReportOrTheIllustrationAsPdfAndSharesIt() {
        // The content URI the share must carry, served by the app's FileProvider authority for the
        // report folder.
        val uri = Uri.parse("content://com.bravinor.residualbowelapp.fileprovider/report/residual_bowel_report.pdf")
        val pageSize = Regex("/MediaBox \\[0 0 (\\d+) (\\d+)]")
        // The positive button picks the detailed report.
        val (detailed, share) = email(report(false, BowelArea.JEJUNUM to 20F), AlertDialog.BUTTON_POSITIVE)
        assertTrue(detailed.startsWith("%PDF-") && detailed.endsWith("%%EOF\n"))
        // the whole scroll content: the screen's 720 px wide and taller than its 1280 px
        val (width, height) = pageSize.find(detailed)!!.destructured
        // The width equals the screen's 720 px; a height over 1280 px shows the whole scrolling
        // content was drawn, not just the visible part.
        assertTrue(width == "720" && height.toInt() > 1280)
        assertEquals(Intent.ACTION_SEND, share!!.action)
        assertEquals("application/pdf", share.type)
        assertEquals("Residual bowel report: resection", share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(uri, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // Only the read grant is set, so the receiving app can open the URI without any other
        // flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, share.flags)

        // Cleared so the jejunum length of the first report does not carry into the second.
        PatientReport.resetReport()
        PatientReport.colonVisualEstimation.add(PatientVisualResectionAnomaly(VisualEstimationPercentages.PERCENT_25, true))
        val (illustration, share2) = email(report(true), AlertDialog.BUTTON_NEGATIVE)
        // the bowel picture alone, measured at the screen's size
        assertEquals(listOf("720", "1280"), pageSize.find(illustration)!!.groupValues.drop(1))
        assertEquals("Residual bowel report: anomaly", share2!!.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(uri, share2.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun aPdfThatCannotBeWrittenIsRecordedAndNothingIsShared() {
        val report = report(false, BowelArea.JEJUNUM to 20F)
        // A plain file sitting at the report folder's path makes writing the PDF fail. The test
        // expects exactly one FileNotFoundException logged under the FirebaseCrashlytics tag and
        // no share intent.
        File(report.filesDir, "report").writeText("a file where the report folder should be")
        assertNull(email(report, AlertDialog.BUTTON_POSITIVE).second)
        val logs = ShadowLog.getLogsForTag("FirebaseCrashlytics")
        assertTrue(logs.size == 1 && logs[0].throwable is FileNotFoundException)
    }

    @Test
    fun eachVisualEstimateCountsItsShareOfTheColon() {
        // removed and left of 42.60 cm, and the estimate's label
        for ((percentage, shares, label) in listOf(
                Triple(VisualEstimationPercentages.PERCENT_25, "25% (10.7|75% (32.0", R.id.visual_25_percent_text),
                Triple(VisualEstimationPercentages.PERCENT_50, "25% (10.7|75% (32.0", R.id.visual_50_percent_text),
                Triple(VisualEstimationPercentages.PERCENT_60, "10% (4.3|90% (38.3", R.id.visual_60_percent_text),
                Triple(VisualEstimationPercentages.PERCENT_75, "15% (6.4|85% (36.2", R.id.visual_75_percent_text),
                Triple(VisualEstimationPercentages.PERCENT_100, "25% (10.7|75% (32.0", R.id.visual_100_percent_text))) {
            // Reset on each pass so exactly one estimate is present.
            PatientReport.resetReport()
            PatientReport.colonVisualEstimation.add(PatientVisualResectionAnomaly(percentage, true))
            val report = report(false)
            val (removed, left) = shares.split("|")
            assertEquals("Colon resected (visual estimate): $removed cm of 42.6 cm)",
                text(report, R.id.report_resection_anomaly_text).lines()[1])
            assertEquals("Colon remaining (visual estimate): $left cm of 42.6 cm)",
                text(report, R.id.report_remaining_text).lines()[2])
            assertTrue(shown(report, label))
        }
    }

    @Test
    fun residualReportsShowTheMissingPartOfWhatWasMeasured() {
        // 50 of 169.49 cm and 10 of 42.60 cm remain
        val measured = report(true, BowelArea.JEJUNUM to 50F, BowelArea.DESCENDING_COLON to 10F)
        // 169.49 − 50 = 119.49 cm missing, which is 70.5%. 42.60 − 10 = 32.6 cm missing, which is
        // 76.5%.
        assertEquals("Small bowel resected: 70.5% (119.5 cm of 169.5 cm)\nColon resected: 76.5% (32.6 cm of 42.6 cm)",
            text(measured, R.id.report_resection_anomaly_text))
        assertEquals("Small bowel remaining: 29.5% (50.0 cm of 169.5 cm)\n$indent(-Duodenum)\n" +
            "Colon remaining: 23.5% (10.0 cm of 42.6 cm)", text(measured, R.id.report_remaining_text))
        // no small bowel entry counts as a whole small bowel, of which nothing is missing
        PatientReport.resetReport()
        assertEquals("Small bowel resected: 0.0% (0.0 cm of 169.5 cm)", text(
            report(true, BowelArea.SIGMOID_COLON to 10F), R.id.report_resection_anomaly_text).lines()[0])
    }

    @Test
    fun duodenumLines() {
        // 20 / 169.49 = 11.8%. The duodenum's 3 cm is listed on its own line and is not counted in
        // the 20 cm.
        val resection = report(false, BowelArea.DUODENUM to 3F, BowelArea.JEJUNUM to 20F)
        assertEquals("Small bowel resected: 11.8% (20.0 cm of 169.5 cm)\n${indent}Duodenum: 3.0 cm\n" +
            "Colon resected: 0.0% (0.0 cm of 42.6 cm)", text(resection, R.id.report_resection_anomaly_text))
        assertEquals("$indent(-Duodenum)", text(resection, R.id.report_remaining_text).lines()[1])
        PatientReport.resetReport()
        // On a residual report, a full small bowel yields (+Duodenum) without any duodenum entry.
        PatientReport.hasFullSmallBowel = true
        assertEquals("$indent(+Duodenum)", text(report(true), R.id.report_remaining_text).lines()[1])
    }

    @Test
    fun patientAndAdditionalInfoLinesShowOnlyWhatIsSet() {
        PatientReport.resectedMissingJejunum = DistalProximal.PROXIMAL
        PatientReport.resectedMissingIleum = DistalProximal.DISTAL
        PatientReport.hasIleocecalValve = true
        PatientReport.hasGTube = true
        PatientReport.hasDistalFeedingTube = true
        PatientReport.stoma = "Ileostomy"
        PatientReport.isResidual = false
        // There is no height here, so the expected lengths come from the 3 kg weight; the age
        // string is printed as given.
        PatientReport.patientInformation = PatientInformation(null, 3F, 40, "40 weeks")
        PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.JEJUNUM, 20F))
        val report = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        assertEquals("Resected/missing jejunum: Proximal\r\nResected/missing ileum: Distal\r\n" +
            "\u2022 Ileocecal valve removed/missing\r\n\u2022 G-tube\r\n\u2022 Distal feeding tube\r\nStoma: Ileostomy\r\n",
            text(report, R.id.report_additional_info_text))
        // Weight shows two decimals; the height line is absent because height is null.
        assertEquals("Weight: 3.00 kg\nPostconceptional age: 40 weeks", text(report, R.id.report_patient_info_text))
        // weight before age: 2.736 x 3000^0.512 = 165.0 cm and 23.659 + 0.006 x 3000 = 41.7 cm
        assertEquals("Small bowel resected: 12.1% (20.0 cm of 165.0 cm)\nColon resected: 0.0% (0.0 cm of 41.7 cm)",
            text(report, R.id.report_resection_anomaly_text))
    }
}
