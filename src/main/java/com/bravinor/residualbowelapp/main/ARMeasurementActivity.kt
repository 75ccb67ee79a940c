/*
 * Runs an ARCore measuring screen: the user aims the screen centre at a detected horizontal plane
 * and taps to drop points, and the straight-line distances between consecutive points are summed
 * into a length that is saved to PatientReport in centimetres. The lifecycle callbacks create,
 * configure, resume and pause the ARCore Session. Render drives the Renderer callbacks, where
 * onSurfaceCreated builds the shaders and meshes and onDrawFrame does all per-frame work. Button
 * handlers only raise the addButtonTapped and undoButtonTapped flags, and the next onDrawFrame
 * consumes them, so the anchors list and the locked plane change only inside the frame loop. View
 * and text changes made from the frame loop are posted with runOnUiThread, and tutorial steps are
 * advanced through the base activity.
 */
package com.bravinor.residualbowelapp.main

import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.graphics.Point
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.ar.core.Anchor
import com.google.ar.core.ArCoreApk
import com.google.ar.core.Camera
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Plane
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableApkTooOldException
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import com.google.ar.core.exceptions.UnavailableSdkTooOldException
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException
import com.bravinor.residualbowelapp.R
import com.bravinor.residualbowelapp.ar.helpers.CameraPermissionHelper
import com.bravinor.residualbowelapp.ar.helpers.DisplayRotationHelper
import com.bravinor.residualbowelapp.ar.helpers.FullScreenHelper
import com.bravinor.residualbowelapp.ar.helpers.TrackingStateHelper
import com.bravinor.residualbowelapp.ar.render.Framebuffer
import com.bravinor.residualbowelapp.ar.render.Mesh
import com.bravinor.residualbowelapp.ar.render.Render
import com.bravinor.residualbowelapp.ar.render.Shader
import com.bravinor.residualbowelapp.ar.render.VertexBuffer
import com.bravinor.residualbowelapp.ar.render.arcore.BackgroundRenderer
import com.bravinor.residualbowelapp.ar.render.arcore.PlaneRenderer
import com.bravinor.residualbowelapp.helpers.Enums
import com.bravinor.residualbowelapp.helpers.TutorialObjectAnimator
import com.bravinor.residualbowelapp.models.PatientReport
import com.bravinor.residualbowelapp.models.PatientResectionAnomaly
import com.bravinor.residualbowelapp.models.Tutorial
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow

/**
 * Passing this as the Render.Renderer in onCreate is what makes onSurfaceCreated, onSurfaceChanged
 * and onDrawFrame run, and waitingForTutorialAction at the end serves the tutorial listener.
 */
class ARMeasurementActivity : RBATutorialActivity(), Render.Renderer,
    TutorialDialogFragment.TutorialDialogFragmentListener {

    private lateinit var backgroundRenderer: BackgroundRenderer
    private lateinit var displayRotationHelper: DisplayRotationHelper
    private val trackingStateHelper = TrackingStateHelper(this)
    private lateinit var surfaceView: GLSurfaceView
    private lateinit var addButton: ImageButton
    private lateinit var undoButton: ImageButton
    private lateinit var doneButton: ImageButton
    private lateinit var infoTextView: TextView
    private lateinit var pointImage: ImageView
    private lateinit var closeButton: ImageButton

    private var render: Render? = null

    private var planeRenderer: PlaneRenderer? = null
    private lateinit var pointCloudShader: Shader
    private var pointCloudMesh: Mesh? = null

    /**
     * Starts at 0, so the first point cloud with a positive timestamp is uploaded, and later
     * clouds are uploaded only when their timestamp is newer.
     */
    private var lastPointCloudTimestamp: Long = 0

    /**
     * Negated and passed to requestInstall, so the first onResume asks ARCore to prompt for
     * installation and later calls after INSTALL_REQUESTED do not prompt again.
     */
    private var installRequested = false
    private var session: Session? = null
    /**
     * The order of this list is the order of the measured polyline: the line strip is drawn
     * through the anchors in this order, and the length sums each adjacent pair.
     */
    private val anchors = ArrayList<Anchor>()
    private lateinit var pointCloudVertexBuffer: VertexBuffer

    private lateinit var measurementPointShader: Shader
    private var measurementPointMesh: Mesh? = null
    private lateinit var measurementPointVertexBuffer: VertexBuffer

    private lateinit var lineShader: Shader
    private var lineMesh: Mesh? = null
    private lateinit var lineVertexBuffer: VertexBuffer

    private lateinit var virtualSceneFramebuffer: Framebuffer

    // Matrices.
    private val viewMatrix = FloatArray(16)
    /**
     * Both matrices are refreshed from the camera each frame, before viewProjectionMatrix is
     * rebuilt as projection times view.
     */
    private val projectionMatrix = FloatArray(16)
    private val viewProjectionMatrix = FloatArray(16)

    /**
     * Written by the frame loop and by the length helpers, and read by a runnable posted to the UI
     * thread every frame; it keeps its last value, so the length text stays on screen until
     * another message replaces it.
     */
    private var message: String? = null

    /**
     * Reset to false whenever the session is closed in onResume, so a new session receives the
     * camera texture on its first drawn frame.
     */
    private var hasSetTextureNames = false

    /**
     * The plane that every point of the current measurement must lie on; it is taken from the
     * first valid hit and cleared only once the anchor list is empty.
     */
    private var plane: Plane? = null
    /**
     * Only ever set to true here, so the spinning point image and the enabling of addButton happen
     * at most once per activity instance.
     */
    private var isAnimatingPointImage = false

    /**
     * Set by the button handlers and cleared by the next frame, so several taps between two frames
     * count as a single add.
     */
    private var addButtonTapped = false
    private var undoButtonTapped = false

    /**
     * Sum of the segment lengths in ARCore world units (metres), multiplied by 100 wherever it is
     * shown or saved.
     */
    private var totalLength = 0.0F

    /**
     * Stored with the new measurement when no existing entry is being updated.
     */
    private lateinit var bowelArea: Enums.BowelArea

    /**
     * -1 means no existing measurement entry; any other value selects the entry that
     * finishMeasurement overwrites.
     */
    private var filteredArrayPosition = -1

    // Tutorial animations
    private var animationsSet = false
    /**
     * Empty animators, so cancel and start are valid calls before setupTutorialAnimations replaces
     * them.
     */
    private var addPointAnimation: ObjectAnimator = ObjectAnimator()
    private var undoPointAnimation: ObjectAnimator = ObjectAnimator()
    private var doneAnimation: ObjectAnimator = ObjectAnimator()

    companion object {
        private val TAG = ARMeasurementActivity::class.java.simpleName

        // Near and far clip distances in metres, used both for the projection matrix and for
        // compositing the virtual scene, so points farther than 3 m are clipped.
        private const val Z_NEAR = 0.1f
        private const val Z_FAR = 3f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_a_r_measurement)
        surfaceView = findViewById(R.id.surfaceview_ar)
        displayRotationHelper = DisplayRotationHelper(this)

        closeButton = findViewById(R.id.ar_close_button)
        undoButton = findViewById(R.id.ar_undo_button)
        addButton = findViewById(R.id.ar_add_button)
        // Stays disabled until the frame loop first sees a tracked plane with no anchors placed.
        addButton.isEnabled = false
        doneButton = findViewById(R.id.ar_done_button)
        infoTextView = findViewById(R.id.ar_info_text)
        pointImage = findViewById(R.id.ar_point_image)

        // Set up renderer.
        render = Render(surfaceView, this, assets)
        installRequested = false

        // The caller must supply this extra, because a missing value makes the cast throw and
        // onCreate fails.
        bowelArea = intent.getSerializableExtra("resection_area") as Enums.BowelArea

        // An absent extra gives -1, which finishMeasurement treats as a new measurement.
        filteredArrayPosition = intent.getIntExtra("filtered_arr_position", -1)
    }

    override fun onDestroy() {
        session?.let {
            it.close()
            session = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        // The tutorial step is reset to the AR view step each time the screen resumes, before the
        // base class handles onResume.
        super.setTutorialStep(Enums.TutorialSteps.AR_VIEW.tutorialStep)
        super.onResume()
        // Ensure a session
        if (session == null) {
            var exception: Exception? = null
            var message: String? = null
            try {
                // With INSTALL_REQUESTED the activity is paused while ARCore installs, and the
                // next onResume repeats the check with the prompt flag now false.
                when (ArCoreApk.getInstance().requestInstall(this, !installRequested)) {
                    ArCoreApk.InstallStatus.INSTALL_REQUESTED -> {
                        installRequested = true
                        return
                    }
                    else -> {}
                }

                // Ensure permissions are granted
                if (!CameraPermissionHelper.hasCameraPermission(this)) {
                    // Returning without a session leaves onDrawFrame idle; after the permission
                    // result, onResume runs again and retries the session creation.
                    CameraPermissionHelper.requestCameraPermission(this)
                    return
                }

                // Create the session.
                session = Session(this /* context */)
            } catch (e: UnavailableArcoreNotInstalledException) {
                // Each catch only records a message and the exception; the dialog is shown once
                // below, and its OK button finishes the activity.
                message = getString(R.string.please_install_arcore)
                exception = e
            } catch (e: UnavailableUserDeclinedInstallationException) {
                message = getString(R.string.please_install_arcore)
                exception = e
            } catch (e: UnavailableApkTooOldException) {
                message = getString(R.string.please_update_arcore)
                exception = e
            } catch (e: UnavailableSdkTooOldException) {
                message = getString(R.string.please_update_this_app)
                exception = e
            } catch (e: UnavailableDeviceNotCompatibleException) {
                message = getString(R.string.ar_not_supported)
                exception = e
            } catch (e: Exception) {
                message = getString(R.string.failed_to_create_ar_session)
                exception = e
            }
            // A message exists only when one of the catches ran, so a normal creation or an early
            // return never reaches the dialog.
            message?.let {
                showErrorDialog(it)
                Log.e(TAG, "Exception creating session", exception)
                return
            }
        }
        // Note that order matters - see the note in onPause(), the reverse applies here.
        try {
            // The session must be configured before resume, and the surface view is resumed only
            // after it, the reverse of the pause order.
            configureSession()
            session!!.resume()
        } catch (e: CameraNotAvailableException) {
            showErrorDialog(getString(R.string.camera_not_available))
            // Clearing the session makes the next onResume try to create a new one, which needs
            // the texture names again. Meanwhile onDrawFrame returns early.
            session!!.close()
            session = null
            hasSetTextureNames = false
            return
        }
        surfaceView.onResume()
        displayRotationHelper.onResume()
    }

    override fun onPause() {
        super.onPause()
        if (session != null) {
            // Note that the order matters - GLSurfaceView is paused first so that it does not try
            // to query the session. If Session is paused before GLSurfaceView, GLSurfaceView may
            // still call session.update() and get a SessionPausedException.
            displayRotationHelper.onPause()
            // Once the GL view is paused, session.update can no longer be called from onDrawFrame
            // while the session is pausing.
            surfaceView.onPause()
            session!!.pause()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        results: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        // Runs after any permission reply; a denial shows a toast and closes the activity, so the
        // measurement screen never runs without the camera.
        if (!CameraPermissionHelper.hasCameraPermission(this)) {
            Toast.makeText(
                this,
                getString(R.string.camera_permission_needed),
                Toast.LENGTH_LONG
            ).show()
            // False after a denial means the system will not ask again, so the app settings are
            // opened so that the user can grant access by hand.
            if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
                // Permission denied with checking "Do not ask again.
                CameraPermissionHelper.launchPermissionSettings(this)
            }
            finish()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        FullScreenHelper.setFullScreenOnWindowFocusChanged(this, hasFocus)
    }

    override fun onSurfaceCreated(render: Render) {
        try {
            // Runs on the GL thread before any frame; every shader and mesh used by onDrawFrame is
            // created here, and all three vertex buffers start empty and are filled per frame.
            planeRenderer = PlaneRenderer(render)
            backgroundRenderer = BackgroundRenderer(render)
            // Created at 1×1 and resized to the real surface size in onSurfaceChanged.
            virtualSceneFramebuffer = Framebuffer(render, 1, 1)

            // Point cloud
            pointCloudShader =
                Shader.createFromAssets(
                    render,
                    "shaders/point_cloud.vert",
                    "shaders/point_cloud.frag",  /* defines= */
                    null
                )
                    .setVec4(
                        "u_Color",
                        floatArrayOf(31.0f / 255.0f, 188.0f / 255.0f, 210.0f / 255.0f, 1.0f)
                    )
                    .setFloat("u_PointSize", 5.0f)
            // four entries per vertex: X, Y, Z, confidence
            pointCloudVertexBuffer = VertexBuffer(render, 4,  /* entries= */null)
            // The point cloud shader reads four floats per vertex, matching the X, Y, Z and
            // confidence layout of ARCore point clouds.
            val pointCloudVertexBuffers = arrayOf(pointCloudVertexBuffer)
            pointCloudMesh =
                Mesh(
                    render,
                    Mesh.PrimitiveMode.POINTS,  /* indexBuffer= */
                    null,
                    pointCloudVertexBuffers
                )

            // Detected anchor point
            measurementPointShader =
                Shader.createFromAssets(
                    render,
                    "shaders/measurement_point.vert",
                    "shaders/measurement_point.frag",  /* defines= */
                    null
                )
                    .setVec4("u_Color", floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f))
                    .setFloat("u_PointSize", 20.0f)
            // Three entries per vertex: X, Y, Z
            measurementPointVertexBuffer = VertexBuffer(render, 3,  /* entries= */null)
            // Each anchor becomes one point vertex of size 20, drawn in white.
            val measurementPointVertexBuffers = arrayOf(measurementPointVertexBuffer)
            measurementPointMesh =
                Mesh(
                    render,
                    Mesh.PrimitiveMode.POINTS,  /* indexBuffer= */
                    null,
                    measurementPointVertexBuffers
                )

            // Line
            lineShader =
                Shader.createFromAssets(
                    render,
                    "shaders/measurement_line.vert",
                    "shaders/measurement_point.frag",  /* defines= */
                    null
                )
                    .setVec4("u_Color", floatArrayOf(1.0f, 1.0f, 1.0f, 1.0f))
            // Three entries per vertex: X, Y, Z
            lineVertexBuffer = VertexBuffer(render, 3,  /* entries= */null)
            // The line shader reuses the measurement point fragment shader with its own vertex
            // shader and sets no point size.
            val lineVertexBuffers = arrayOf(lineVertexBuffer)
            // LINE_STRIP joins vertices in buffer order, so n anchors give n − 1 segments, the
            // same pairs that recalculateLength sums.
            lineMesh =
                Mesh(
                    render,
                    Mesh.PrimitiveMode.LINE_STRIP,  /* indexBuffer= */
                    null,
                    lineVertexBuffers
                )
        } catch (e: IOException) {
            // An asset read failure is only logged, so the renderers and meshes created after the
            // failing step are left unset.
            Log.e(
                TAG,
                "Failed to read a required asset file",
                e
            )
        }
    }

    override fun onSurfaceChanged(render: Render, width: Int, height: Int) {
        // Passes the new size to the rotation helper, which onDrawFrame applies to the session
        // through updateSessionIfNeeded.
        displayRotationHelper.onSurfaceChanged(width, height)
        virtualSceneFramebuffer.resize(width, height)
    }

    /**
     * Each frame updates the session, applies pending undo and add taps, picks the status message,
     * then draws the camera background, the point cloud and the measurement points and line, and
     * composites the virtual scene over the camera image.
     */
    override fun onDrawFrame(render: Render) {
        // The session is null until onResume creates it, and again after a failed resume or
        // onDestroy, so frames are skipped in those states.
        if (session == null) {
            return
        }
        // Texture names should only be set once on a GL thread unless they change. This is done
        // during onDrawFrame rather than onSurfaceCreated since the session is not guaranteed to
        // have been initialized during the execution of onSurfaceCreated.
        if (!hasSetTextureNames) {
            // The session writes camera images into the background renderer's texture.
            session!!.setCameraTextureNames(
                intArrayOf(backgroundRenderer.cameraColorTexture.textureId)
            )
            hasSetTextureNames = true
        }

        // -- Update per-frame state

        // Notify ARCore session that the view size changed so that the perspective matrix and
        // the video background can be properly adjusted.
        displayRotationHelper.updateSessionIfNeeded(session)

        // Obtain the current frame from ARSession. When the configuration is set to
        // UpdateMode.BLOCKING (it is by default), this will throttle the rendering to the
        // camera framerate.
        val frame: Frame
        try {
            // On failure the frame is abandoned and the activity is closed from the UI thread,
            // since toasts and finish must run there.
            frame = session!!.update()
        } catch (e: CameraNotAvailableException) {
            Log.e(
                TAG,
                "Camera not available during onDrawFrame",
                e
            )
            runOnUiThread(
                object : Runnable {
                    override fun run() {
                        Toast.makeText(
                            this@ARMeasurementActivity,
                            getString(R.string.camera_not_available),
                            Toast.LENGTH_LONG
                        )
                            .show()
                        finish()
                    }
                })
            return
        }

        val camera = frame.camera

        // Update BackgroundRenderer state to match the depth settings.
        backgroundRenderer.setUseDepthVisualization(render, false)
        // Depth visualisation and occlusion stay off even when configureSession enabled automatic
        // depth, so measurement points are never hidden behind real surfaces.
        backgroundRenderer.setUseOcclusion(render, false)

        // BackgroundRenderer.updateDisplayGeometry must be called every frame to update the coordinates
        // used to draw the background camera image.
        backgroundRenderer.updateDisplayGeometry(frame)

        // Undo is applied before add, so when both taps arrive in the same frame the old last
        // point is removed first and the new point is then appended.
        removeLastAnchor()

        // Anchor creation runs before the message is chosen, so the length text set by a new point
        // is shown on this same frame.
        createAnchor(frame, camera)

        // Keep the screen unlocked while tracking, but allow it to lock when tracking stops.
        trackingStateHelper.updateKeepScreenOnFlag(camera.trackingState)

        // Show the user a message.
        if (camera.trackingState == TrackingState.PAUSED) {
            // Priority order is paused tracking, then no tracked plane, then no anchors; once any
            // anchor exists none of these branches runs and the last message (length or
            // wrong-plane warning) remains.
            if (camera.trackingFailureReason == TrackingFailureReason.NONE) {
                message = getString(R.string.mode_device_to_detect_surfaces)
            } else {
                message = TrackingStateHelper.getTrackingFailureReasonString(camera, this)
            }
        } else if (!hasTrackingPlane()) {
            message = getString(R.string.mode_device_to_detect_surfaces)
        } else if (anchors.isEmpty()) {
            // The first time a plane is tracked and nothing is placed, the point image starts
            // spinning and addButton is enabled on the UI thread.
            message = getString(R.string.new_surface_detected)
            if (!isAnimatingPointImage) {
                val animation = AnimationUtils.loadAnimation(this, R.anim.rotate_clockwise_indefinitely)

                isAnimatingPointImage = true
                runOnUiThread(object : Runnable {
                     override fun run() {
                         pointImage.startAnimation(animation)
                         addButton.isEnabled = true
                     }
                })
            } 
        }
        runOnUiThread(object : Runnable {
            override fun run() {
                // Posted every frame; a null message clears the text.
                infoTextView.text = message ?: ""
            }
        });

        // -- Draw background
        if (frame.timestamp != 0L) {
            // A zero timestamp means the camera has not produced an image yet, so the background
            // is not drawn.
            backgroundRenderer.drawBackground(render)
        }

        // If not tracking, don't draw 3D objects.
        if (camera.trackingState == TrackingState.PAUSED) {
            // Returning here also skips compositing, so while tracking is paused only the camera
            // image shows.
            return
        }

        // -- Draw non-occluded virtual objects (point cloud)

        // Get projection matrix.
        camera.getProjectionMatrix(projectionMatrix, 0, Z_NEAR, Z_FAR)

        // Get camera matrix and draw.
        camera.getViewMatrix(viewMatrix, 0)

        // Visualize tracked points.
        // Use try-with-resources to automatically release the point cloud.
        frame.acquirePointCloud().use { pointCloud ->
            if (pointCloud.timestamp > lastPointCloudTimestamp) {
                // Uploading only newer clouds avoids copying the same points into the vertex
                // buffer again on frames where ARCore has not refreshed them.
                pointCloudVertexBuffer.set(pointCloud.points)
                lastPointCloudTimestamp = pointCloud.timestamp
            }
            // Point cloud positions are already in world space, so view-projection alone is enough
            // to place them.
            Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
            pointCloudShader.setMat4("u_ModelViewProjection", viewProjectionMatrix)
            render.draw(pointCloudMesh, pointCloudShader)
        }

        // Split anchors into floats and put into buffers
        val positionFloats = FloatArray(anchors.size * 3)
        // Three floats per anchor: two anchors give six floats in both arrays, which hold the same
        // coordinates and feed the point mesh and line mesh.
        val lineFloats = FloatArray(anchors.size * 3)
        anchors.forEachIndexed { i, anchor ->
            val translation = anchor.pose.translation
            positionFloats[i * 3] = translation[0]
            positionFloats[i * 3 + 1] = translation[1]
            positionFloats[i * 3 + 2] = translation[2]
            lineFloats[i * 3] = translation[0]
            lineFloats[i * 3 + 1] = translation[1]
            lineFloats[i * 3 + 2] = translation[2]
        }

        // Four bytes per float in native order, so two anchors need 12 floats, or 48 bytes.
        val measurementPointBuffer = ByteBuffer.allocateDirect(positionFloats.size * 4)
        measurementPointBuffer.order(ByteOrder.nativeOrder())
        var pointFloatBuffer = measurementPointBuffer.asFloatBuffer()
        pointFloatBuffer.put(positionFloats)
        // Put advances the position to the end; rewinding to 0 lets set read the whole buffer from
        // the start.
        pointFloatBuffer.position(0)

        val lineBuffer = ByteBuffer.allocateDirect(lineFloats.size * 4)
        lineBuffer.order(ByteOrder.nativeOrder())
        var lineFloatBuffer = lineBuffer.asFloatBuffer()
        lineFloatBuffer.put(lineFloats)
        lineFloatBuffer.position(0)

        measurementPointVertexBuffer.set(pointFloatBuffer)
        lineVertexBuffer.set(lineFloatBuffer)

        // Clearing to transparent each frame removes points that an undo took away and lets the
        // camera image show through where nothing is drawn.
        render.clear(virtualSceneFramebuffer, 0f, 0f, 0f, 0f)

        // A single anchor draws its point, but a line strip with one vertex draws no line.
        if (anchors.size > 0) {
            Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0)
            measurementPointShader.setMat4("u_ViewProjection", viewProjectionMatrix)
            render.draw(measurementPointMesh, measurementPointShader)
            lineShader.setMat4("u_ViewProjection", viewProjectionMatrix)
            render.draw(lineMesh, lineShader)
        }

        // Blends the virtual framebuffer over the already drawn background using the same clip
        // distances as the projection.
        backgroundRenderer.drawVirtualScene(render, virtualSceneFramebuffer, Z_NEAR, Z_FAR)
    }

    /**
     * Consumes one add tap: it hit-tests from the screen centre, takes the closest hit on a valid
     * plane, and adds an anchor only if that plane is the one locked for this measurement.
     */
    private fun createAnchor(frame: Frame, camera: Camera) {
        if (addButtonTapped) {
            // Add an anchor to size measurement if in 'adding anchor mode' and an anchor is being tried to add.
            // Do not add anchor if there is not a proper tracking state.
            if (camera.trackingState == TrackingState.TRACKING) {
                // Hit test to get hit position, and create new anchor.
                val screenCenter = getScreenCenter()
                // Hits come from the centre pixel of the surface view, so each point goes where
                // the screen centre points, whatever was tapped.
                val hits = frame.hitTest(screenCenter.x.toFloat(), screenCenter.y.toFloat())
                for (hit in hits) {
                    val trackable = hit.trackable
                    // Only plane hits inside the plane polygon and with a positive distance from
                    // PlaneRenderer's camera-to-plane check are used; other trackables are skipped
                    // and the loop moves to the next hit.
                    if (trackable is Plane
                        && trackable.isPoseInPolygon(hit.hitPose)
                        && PlaneRenderer.calculateDistanceToPlane(hit.hitPose, camera.pose) > 0
                    ) {
                        // All points of a measurement are kept on the first plane that was hit.
                        if (plane == null) {
                            plane = trackable
                        }

                        // A hit on a different plane adds nothing, breaks out, and shows a warning
                        // message in place of the length.
                        if (trackable == plane) {
                            // Adding an Anchor tells ARCore that it should track this position in
                            // space. This anchor is created on the Plane to place the 3D model
                            // in the correct position relative both to the world and to the plane.
                            anchors.add(hit.createAnchor())
                            // Length is recomputed from two points on, and the tutorial shows
                            // either the add-more step or the add-anchor step depending on the
                            // current one.
                            if (anchors.size >= 2) {
                                recalculateLength()

                                if (Tutorial.currentStep == Enums.TutorialSteps.AR_ADD_MORE_POINTS.tutorialStep) {
                                    super.showTutorialStep(Enums.TutorialSteps.AR_ADD_MORE_POINTS.tutorialStep)
                                } else {
                                    super.showTutorialStep(Enums.TutorialSteps.AR_ADD_ANCHOR.tutorialStep)
                                }
                            } else {
                                super.showTutorialStep(Enums.TutorialSteps.AR_VIEW.tutorialStep)
                            }
                            // Hits are sorted by depth. Consider only closest hit on a plane.
                            break
                        } else {
                            message = getString(R.string.adding_point_to_another_plane)
                            break
                        }
                    }
                }
            }
            // Cleared even when tracking is lost or no hit qualifies, so such a tap is dropped and
            // the user has to tap again.
            addButtonTapped = false
        }
    }

    private fun removeLastAnchor() {
        // Detach makes ARCore stop tracking the removed anchor; recalculating then gives 0 for one
        // remaining point or none.
        if (undoButtonTapped && anchors.isNotEmpty()) {
            anchors.removeLast().detach()

            // Recalculate length
            recalculateLength()
        } else if (anchors.isEmpty()) {
            // Runs on a later frame once no anchors remain, so after undoing every point the next
            // point may lock onto a different plane.
            plane = null
        }
        undoButtonTapped = false
    }

    // Check to see if we detected at least one tracked plane.
    private fun hasTrackingPlane(): Boolean {
        // Returns true as soon as any plane known to the session is tracking, whether or not it
        // holds anchors.
        for (plane in session!!.getAllTrackables(Plane::class.java)) {
            if (plane.trackingState == TrackingState.TRACKING) {
                return true
            }
        }
        return false
    }

    private fun configureSession() {
        // Horizontal plane finding means points can only be placed on floors, tables and similar
        // flat surfaces.
        val config = session!!.config
        config.setLightEstimationMode(Config.LightEstimationMode.DISABLED)
        config.setPlaneFindingMode(Config.PlaneFindingMode.HORIZONTAL)

        // Use automatic depth only when supported
        if (session!!.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
            // Automatic depth is requested only on devices that report support; otherwise depth is
            // disabled so that configure does not reject the setting.
            config.setDepthMode(Config.DepthMode.AUTOMATIC)
        } else {
            config.setDepthMode(Config.DepthMode.DISABLED)
        }

        config.setInstantPlacementMode(Config.InstantPlacementMode.DISABLED)
        config.setFocusMode(Config.FocusMode.AUTO)
        session!!.configure(config)
    }

    /**
     * Euclidean distance between the two pose translations; for (0, 0, 0) and (0.3, 0.4, 0) it
     * gives sqrt(0.09 + 0.16) = 0.5 m.
     */
    private fun distanceBetweenTwoPoints(p0: Pose, p1: Pose): Float {
        var distance = Math.sqrt((
            (p0.tx() - p1.tx()).toDouble().pow(2.0).toFloat()
            + (p0.ty() - p1.ty()).toDouble().pow(2.0).toFloat()
            + (p0.tz() - p1.tz()).toDouble().pow(2.0).toFloat()).toDouble()).toFloat()

        return distance
    }

    private fun showTotalLength() {
        // The value passed to the format string is in centimetres: 0.5 m is passed as 50.0.
        message = getString(R.string.length, totalLength * 100)
    }

    /**
     * Rebuilds the total from scratch rather than adjusting it, so it stays right after both adds
     * and undos; anchors at x = 0, 0.1 and 0.3 give 0.1 + 0.2 = 0.3 m, shown as 30.
     */
    private fun recalculateLength() {
        totalLength = 0.0F

        anchors.forEachIndexed { i, anchor ->
            if (i < anchors.size - 1) {
                val currentPose = anchor.pose
                val nextPose = anchors[i + 1].pose

                // Poses are read again on each call, so if ARCore has moved an anchor since it was
                // placed, the new position is used.
                val distance = distanceBetweenTwoPoints(currentPose, nextPose)

                totalLength += distance
            }
         }

        showTotalLength()
    }

    private fun getScreenCenter(): Point {
        // Integer halves of the surface view size; a 1080×1920 surface gives (540, 960).
        val xPos: Int = surfaceView.getWidth() / 2
        val yPos: Int = surfaceView.getHeight() / 2
        return Point(xPos, yPos)
    }

    // Button listeners
    fun placeAnchor(view: View) {
        // Only records the tap; the anchor is created on the next frame, where the camera frame is
        // available.
        addButtonTapped = true
    }

    fun undoAnchor(view: View) {
        // Like placeAnchor, the removal is applied on the next frame, while the tutorial step
        // changes at once.
        undoButtonTapped = true

        super.showTutorialStep(Enums.TutorialSteps.AR_REMOVE.tutorialStep)
    }

    fun finishMeasurement(view: View) {
        // Stored in centimetres; with fewer than two points the total is 0.
        val totalLengthInCm = totalLength * 100
        try {
            // If there is a bowelArea index, we update the previous array item, otherwise we create a new one (if a new resection area has been selected)
            if (this.filteredArrayPosition != -1) {
                // Overwrites the entry chosen by the caller, so re-measuring an area replaces its
                // length instead of adding a second entry.
                PatientReport.updateFilteredMeasurementsItem(filteredArrayPosition, totalLengthInCm)
            } else {
                PatientReport.addToFilteredMeasurements(PatientResectionAnomaly(this.bowelArea, totalLengthInCm))
            }
        } catch (error: NumberFormatException) {}

        // The tutorial moves to its done step and the activity closes, whether or not saving threw
        // NumberFormatException.
        super.setTutorialStep(Enums.TutorialSteps.RESECTION_ANOMALY_DONE.tutorialStep)

        finish()
    }

    fun exitMeasurementActivity(view: View) {
        // Closes without touching PatientReport, so any points placed are discarded.
        finish()
    }

    private fun showErrorDialog(errorMessage: String) {
        // The only button finishes the activity, so every error shown here ends the measurement
        // screen.
        val builder = AlertDialog.Builder(this)
        builder.setMessage(errorMessage)
        builder.setPositiveButton(
            R.string.ok, DialogInterface.OnClickListener { _, _ -> finish() }
        )

        var dialog = builder.create()
        dialog.show()
    }

    // Tutorial related functions
    private fun setupTutorialAnimations() {
        // Set up animations
        addPointAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            addButton,
            R.drawable.ic_add_square,
            R.drawable.ic_add_square_tutorial,
            700,
            1.15f, 1.15f
        )
        // Each of the add, undo and done buttons gets its own scale-and-background animator with
        // the same parameters, and the flag stops them from being rebuilt.
        undoPointAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            undoButton,
            R.drawable.ic_undo_square,
            R.drawable.ic_undo_square_tutorial,
            700,
            1.15f, 1.15f
        )
        doneAnimation = TutorialObjectAnimator.setupScaleAndBackgroundAnimation(
            doneButton,
            R.drawable.ic_done_square,
            R.drawable.ic_done_square_tutorial,
            700,
            1.15f, 1.15f
        )
        this.animationsSet = true
    }

    /**
     * Builds the animators on first use, disables the close button, and then starts the animation
     * for the button the current tutorial step expects, cancelling the one shown for the step
     * before it.
     */
    override fun waitingForTutorialAction() {
        // Setup animations and disable other UI elements
        if (!this.animationsSet) { this.setupTutorialAnimations() }
        this.closeButton.isEnabled = false

        // Determine appropriate button to highlight and animate
        val currentStep = Tutorial.currentStep
        if (currentStep == Enums.TutorialSteps.AR_VIEW.tutorialStep) {
            this.addPointAnimation.start()
        } else if (currentStep == Enums.TutorialSteps.AR_ADD_ANCHOR.tutorialStep) { 

        } else if (currentStep == Enums.TutorialSteps.AR_REMOVE.tutorialStep) { 
            // In the remove step the add button animation is replaced by the undo button
            // animation.
            this.addPointAnimation.cancel()
            this.undoPointAnimation.start()

        } else if (currentStep == Enums.TutorialSteps.AR_ADD_MORE_POINTS.tutorialStep) {
            this.undoPointAnimation.cancel()
            this.addPointAnimation.start()

        } else if (currentStep == Enums.TutorialSteps.AR_RETURN_TO_RESECTION_ANOMALY.tutorialStep) {
            // In the return step the done button animation is started in place of the add one.
            this.addPointAnimation.cancel()
            this.doneAnimation.start()

        }
    }
}
