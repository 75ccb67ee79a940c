/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only.
 *
 * The device it acts as: a phone held flat, its camera looking straight down at one horizontal,
 * upward facing plane at y = 0 (world space, metres, +Y up). The plane has no edge and is TRACKING
 * from the first update(). The camera's image "up" is world -Z; its vertical field of view is
 * Camera.VERTICAL_FIELD_OF_VIEW_DEGREES. Display rotation is taken as portrait whatever is passed.
 * Frame.hitTest(x, y) returns the point of the plane under that screen point (under the centre of
 * the view set by setDisplayGeometry: the point straight below the camera; with no view size set,
 * every point maps to straight below). Anchors keep the pose they were made with. Nothing here
 * measures lengths.
 *
 * Moving the device: Session.setDevicePosition(x, y, z) sets the camera position in metres for all
 * sessions; each update() takes the position current at that moment. The default is (0, 0.5, 0):
 * half a metre above the plane. The setting is static, so it outlives a session and a test: set
 * it before use. A camera at or below y = 0 sees no plane under it (hitTest returns no hits).
 *
 * Making it fail, for tests of the app's error paths: Session.setCreationFailure(e) makes every
 * later Session constructor throw e, as the service does when it is missing, too old or not
 * supported (an Unavailable...Exception) or on any other fault; null, the default, ends that.
 * Session.setCameraAvailable(false) makes resume() and update() throw CameraNotAvailableException
 * until it is set true (the default) again. Both settings are static like the position: reset them
 * after use.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;

import java.util.Collection;
import java.util.Collections;

public class Session {

    private static volatile float[] devicePosition = {0f, 0.5f, 0f};

    /** Moves the camera (the phone) to (x, y, z), in metres; see the top of this file. */
    public static void setDevicePosition(float x, float y, float z) {
        devicePosition = new float[] {x, y, z};
    }

    private static volatile Exception creationFailure;
    private static volatile boolean cameraAvailable = true;

    /** The exception each later constructor throws, or null for none; see the top of this file. */
    public static void setCreationFailure(Exception failure) {
        creationFailure = failure;
    }

    /** While false, resume() and update() throw CameraNotAvailableException. */
    public static void setCameraAvailable(boolean available) {
        cameraAvailable = available;
    }

    private final Plane plane = new Plane();
    private Config config = new Config();
    private boolean resumed;
    private boolean closed;
    private boolean planeDetected;
    private int[] cameraTextureNames = new int[0];
    private int displayRotation;
    private int viewportWidth;
    private int viewportHeight;
    private boolean displayGeometryChanged = true;
    private long frameCount;

    public Session(Context context) throws Exception {
        if (creationFailure != null) {
            throw creationFailure;
        }
    }

    public Config getConfig() {
        return config;
    }

    public void configure(Config config) {
        this.config = config;
    }

    /** This device has no depth sensing: only DepthMode.DISABLED is supported. */
    public boolean isDepthModeSupported(Config.DepthMode depthMode) {
        return depthMode == Config.DepthMode.DISABLED;
    }

    public void resume() throws CameraNotAvailableException {
        if (closed) {
            throw new IllegalStateException("The session is closed");
        }
        if (!cameraAvailable) {
            throw new CameraNotAvailableException();
        }
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
        closed = true;
    }

    /** The GL textures the camera images would be written to. */
    public void setCameraTextureNames(int[] textureIds) {
        cameraTextureNames = textureIds.clone();
    }

    /** The view's rotation (ignored: portrait) and size in pixels; hitTest maps points through it. */
    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        if (rotation != displayRotation || widthPx != viewportWidth || heightPx != viewportHeight) {
            displayRotation = rotation;
            viewportWidth = widthPx;
            viewportHeight = heightPx;
            displayGeometryChanged = true;
        }
    }

    /** A new frame: the camera at the device position current now, one frame (1/30 s) later. */
    public Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new IllegalStateException("The session is not resumed");
        }
        if (!cameraAvailable) {
            throw new CameraNotAvailableException();
        }
        frameCount++;
        planeDetected = true;
        float[] position = devicePosition;
        Camera camera = new Camera(
                new Pose(position.clone(), Camera.LOOKING_DOWN_ROTATION),
                viewportWidth, viewportHeight);
        Frame frame = new Frame(camera, plane, frameCount * 33_333_333L,
                viewportWidth, viewportHeight, displayGeometryChanged);
        displayGeometryChanged = false;
        return frame;
    }

    /** The plane, once the first update() has found it, if it is of the type asked for. */
    public <T extends Trackable> Collection<T> getAllTrackables(Class<T> filterType) {
        if (planeDetected && filterType.isInstance(plane)) {
            return Collections.singletonList(filterType.cast(plane));
        }
        return Collections.emptyList();
    }
}
