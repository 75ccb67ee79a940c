/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core;

import android.opengl.Matrix;

/** The camera of one frame: always tracking, looking straight down. */
public class Camera {

    public static final float VERTICAL_FIELD_OF_VIEW_DEGREES = 60f;

    /**
     * -90 degrees about X (quaternion x, y, z, w): the camera's view direction, its local -Z, is
     * world -Y (down), and its image "up", local +Y, is world -Z.
     */
    static final float[] LOOKING_DOWN_ROTATION = {(float) -Math.sqrt(0.5), 0f, 0f, (float) Math.sqrt(0.5)};

    private final Pose pose;
    private final int viewportWidth;
    private final int viewportHeight;

    Camera(Pose pose, int viewportWidth, int viewportHeight) {
        this.pose = pose;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return TrackingFailureReason.NONE;
    }

    /** Width over height of the view; 1 while no view size is known. */
    float getAspectRatio() {
        if (viewportWidth <= 0 || viewportHeight <= 0) {
            return 1f;
        }
        return (float) viewportWidth / viewportHeight;
    }

    /** Column-major perspective projection for the view's aspect ratio. */
    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        Matrix.perspectiveM(dest, offset, VERTICAL_FIELD_OF_VIEW_DEGREES, getAspectRatio(), near, far);
    }

    /** Column-major world-to-camera matrix: the inverse of the camera pose. */
    public void getViewMatrix(float[] dest, int offset) {
        pose.inverse().toMatrix(dest, offset);
    }
}
