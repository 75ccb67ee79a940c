package com.bravinor.residualbowelapp.main

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.ar.render.Render
import com.bravinor.residualbowelapp.helpers.Enums.BowelArea
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly
import com.google.ar.core.Session
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ARMeasurementActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        resetAppState()
        Session.setDevicePosition(0f, 0.5f, 0f)
        Session.setCreationFailure(null)
        Session.setCameraAvailable(true)
    }

    @After
    fun resetStandIn() = reset()

    /** Opens the bowel screen and taps the jejunum, which shows the length dialog for it. */
    private fun openJejunumDialog():
        Pair<ActivityController<ResectionAnomalyActivity>, ResectionAnomalyDialogFragment> {
        val controller = Robolectric.buildActivity(ResectionAnomalyActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.jejunum_text).performClick()
        ShadowLooper.idleMainLooper()
        val dialog = controller.get().supportFragmentManager
            .findFragmentByTag("resection_anomaly_dialog") as ResectionAnomalyDialogFragment
        return controller to dialog
    }

    /** Follows an AR button's intent: the bowel screen goes to the background, AR starts. */
    private fun startAr(from: ActivityController<ResectionAnomalyActivity>): ARMeasurementActivity {
        val intent = shadowOf(from.get()).nextStartedActivity
        assertEquals(ARMeasurementActivity::class.java.name, intent.component!!.className)
        from.pause().stop()
        val activity = Robolectric.buildActivity(ARMeasurementActivity::class.java, intent).setup().get()
        val surface = activity.findViewById<View>(R.id.surfaceview_ar)
        // What the GL thread would do once the surface exists.
        activity.onSurfaceCreated(render(activity))
        activity.onSurfaceChanged(render(activity), surface.width, surface.height)
        return activity
    }

    private fun render(activity: ARMeasurementActivity): Render =
        ARMeasurementActivity::class.java.getDeclaredField("render")
            .apply { isAccessible = true }.get(activity) as Render

    private fun frame(activity: ARMeasurementActivity) {
        activity.onDrawFrame(render(activity))
        ShadowLooper.idleMainLooper()
    }

    private fun info(activity: ARMeasurementActivity) =
        activity.findViewById<TextView>(R.id.ar_info_text).text.toString()

    /** Holds the phone over (x, z) and taps Add; the point is placed on the next frame. */
    private fun addPoint(activity: ARMeasurementActivity, x: Float, z: Float) {
        Session.setDevicePosition(x, 0.5f, z)
        activity.findViewById<View>(R.id.ar_add_button).performClick()
        frame(activity)
    }

    private fun tap(activity: ARMeasurementActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Back on the bowel screen: the dialog's list as it shows it. */
    private fun rows(
        from: ActivityController<ResectionAnomalyActivity>,
        dialog: ResectionAnomalyDialogFragment
    ): List<String> {
        from.restart().start().resume()
        ShadowLooper.idleMainLooper()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.resection_anomaly_values)
        return (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.length_edit).text.toString()
        }
    }

    @Test
    fun threePointsMeasureSeventyCentimetresAndTheDialogListsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (bowel, dialog) = openJejunumDialog()
        dialog.requireView().findViewById<View>(R.id.dialog_item_ar_capture_button).performClick()
        val ar = startAr(bowel)
        assertFalse(ar.findViewById<View>(R.id.ar_add_button).isEnabled)

        // The first frame comes from the GL thread, as on a device.
        var glThreadError: Throwable? = null
        thread { try { ar.onDrawFrame(render(ar)) } catch (e: Throwable) { glThreadError = e } }.join()
        ShadowLooper.idleMainLooper()
        assertNull(glThreadError)
        assertEquals(ar.getString(R.string.new_surface_detected), info(ar))
        assertTrue(ar.findViewById<View>(R.id.ar_add_button).isEnabled)
        assertNotNull(ar.findViewById<View>(R.id.ar_point_image).animation)

        addPoint(ar, 0f, 0f)
        addPoint(ar, 0.3f, 0f)
        assertEquals(ar.getString(R.string.length, 30f), info(ar))
        addPoint(ar, 0.3f, 0.4f)
        assertEquals(ar.getString(R.string.length, 70f), info(ar))

        tap(ar, R.id.ar_done_button)
        assertTrue(ar.isFinishing)
        assertEquals(listOf("70.0 cm"), rows(bowel, dialog))
    }

    @Test
    fun undoRemovesTheLastPointAndRecomputes() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val (bowel, dialog) = openJejunumDialog()
        dialog.requireView().findViewById<View>(R.id.dialog_item_ar_capture_button).performClick()
        val ar = startAr(bowel)
        frame(ar)
        addPoint(ar, 0f, 0f)
        addPoint(ar, 0.3f, 0f)
        addPoint(ar, 0.3f, 0.4f)

        tap(ar, R.id.ar_undo_button)
        frame(ar)
        assertEquals(ar.getString(R.string.length, 30f), info(ar))
        tap(ar, R.id.ar_done_button)
        assertEquals(listOf("30.0 cm"), rows(bowel, dialog))
    }

    @Test
    fun aRowsArButtonUpdatesThatRow() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.JEJUNUM, 12f))
        PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.JEJUNUM, 20f))
        val (bowel, dialog) = openJejunumDialog()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.resection_anomaly_values)
        list.getChildAt(1).findViewById<View>(R.id.dialog_item_ar_capture_button).performClick()
        val ar = startAr(bowel)
        frame(ar)
        addPoint(ar, 0f, 0f)
        addPoint(ar, 0f, 0.4f)
        tap(ar, R.id.ar_done_button)

        assertEquals(listOf("12.0 cm", "40.0 cm"), rows(bowel, dialog))
    }

    @Test
    fun aZeroLengthOrTheCloseButtonLeavesTheListUnchanged() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        PatientReport.measurements.add(PatientResectionAnomaly(BowelArea.JEJUNUM, 12f))
        val (bowel, dialog) = openJejunumDialog()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.resection_anomaly_values)

        // Done with one point from the row: no length, the row keeps its value.
        list.getChildAt(0).findViewById<View>(R.id.dialog_item_ar_capture_button).performClick()
        var ar = startAr(bowel)
        frame(ar)
        addPoint(ar, 0f, 0f)
        tap(ar, R.id.ar_done_button)
        assertTrue(ar.isFinishing)
        assertEquals(listOf("12.0 cm"), rows(bowel, dialog))

        // Done with no point for a new length: nothing is added.
        dialog.requireView().findViewById<View>(R.id.dialog_item_ar_capture_button).performClick()
        ar = startAr(bowel)
        frame(ar)
        tap(ar, R.id.ar_done_button)
        assertEquals(listOf("12.0 cm"), rows(bowel, dialog))

        // A measured length left with the close button is not kept.
        dialog.requireView().findViewById<View>(R.id.dialog_item_ar_capture_button).performClick()
        ar = startAr(bowel)
        frame(ar)
        addPoint(ar, 0f, 0f)
        addPoint(ar, 0.3f, 0f)
        tap(ar, R.id.ar_close_button)
        assertTrue(ar.isFinishing)
        assertEquals(listOf("12.0 cm"), rows(bowel, dialog))
    }

    @Test
    fun aRefusedPermissionFinishesWithTheMessage() {
        for (askAgain in listOf(true, false)) {
            shadowOf(app.packageManager)
                .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, askAgain)
            val intent = Intent(app, ARMeasurementActivity::class.java).putExtra("resection_area", BowelArea.ILEUM)
            val ar = Robolectric.buildActivity(ARMeasurementActivity::class.java, intent).setup().get()
            val request = shadowOf(ar).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(ar).nextStartedActivity.action)

            ar.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
            assertEquals(ar.getString(R.string.camera_permission_needed), ShadowToast.getTextOfLatestToast())
            assertTrue(ar.isFinishing)
            // Once the system no longer asks, the app's settings page is opened.
            val settings = shadowOf(ar).nextStartedActivity
            if (askAgain) assertNull(settings)
            else assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        }
    }

    @Test
    fun sessionErrorsShowTheirMessageAndOkFinishes() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cases = listOf(
            UnavailableArcoreNotInstalledException() to R.string.please_install_arcore,
            UnavailableApkTooOldException() to R.string.please_update_arcore,
            UnavailableSdkTooOldException() to R.string.please_update_this_app,
            UnavailableDeviceNotCompatibleException() to R.string.ar_not_supported,
            SecurityException() to R.string.failed_to_create_ar_session,
            null to R.string.camera_not_available
        )
        val intent = Intent(app, ARMeasurementActivity::class.java).putExtra("resection_area", BowelArea.ILEUM)
        for ((failure, message) in cases) {
            Session.setCreationFailure(failure)
            Session.setCameraAvailable(failure != null)
            val ar = Robolectric.buildActivity(ARMeasurementActivity::class.java, intent).setup().get()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(ar.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertFalse(ar.isFinishing)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            assertTrue(ar.isFinishing)
        }

        // The camera lost while measuring: a message, and the activity ends.
        Session.setCreationFailure(null)
        Session.setCameraAvailable(true)
        val ar = Robolectric.buildActivity(ARMeasurementActivity::class.java, intent).setup().get()
        ar.onSurfaceCreated(render(ar))
        frame(ar)
        Session.setCameraAvailable(false)
        frame(ar)
        assertEquals(ar.getString(R.string.camera_not_available), ShadowToast.getTextOfLatestToast())
        assertTrue(ar.isFinishing)
    }
}
