/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.List;

/** What the device saw at one update(): the camera and the plane under it. */
public class Frame {

    private final Camera camera;
    private final Plane plane;
    private final long timestamp;
    private final int viewportWidth;
    private final int viewportHeight;
    private final boolean displayGeometryChanged;

    Frame(Camera camera, Plane plane, long timestamp, int viewportWidth, int viewportHeight,
            boolean displayGeometryChanged) {
        this.camera = camera;
        this.plane = plane;
        this.timestamp = timestamp;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.displayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Nanoseconds; never 0 for a frame from update(). */
    public long getTimestamp() {
        return timestamp;
    }

    /** True on a session's first frame and after the display size or rotation changed. */
    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /**
     * Screen positions (x, y pairs in normalized device coordinates) to where they show in the
     * camera image (texture coordinates, origin top left). The image fills the view exactly.
     */
    public void transformCoordinates2d(Coordinates2d inputType, FloatBuffer input,
            Coordinates2d outputType, FloatBuffer output) {
        if (inputType != Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES
                || outputType != Coordinates2d.TEXTURE_NORMALIZED) {
            throw new IllegalArgumentException(inputType + " to " + outputType + " is not supported");
        }
        for (int i = 0; i + 1 < input.limit(); i += 2) {
            output.put(i, (input.get(i) + 1f) / 2f);
            output.put(i + 1, (1f - input.get(i + 1)) / 2f);
        }
    }

    /**
     * The plane's point under the screen point (x, y), in pixels of the view given to
     * Session.setDisplayGeometry: the ray from the camera through that point meets y = 0. No hit
     * if the camera is not above the plane. The hit pose is the plane's orientation (+Y up).
     */
    public List<HitResult> hitTest(float xPx, float yPx) {
        float ndcX = viewportWidth > 0 ? 2f * xPx / viewportWidth - 1f : 0f;
        float ndcY = viewportHeight > 0 ? 1f - 2f * yPx / viewportHeight : 0f;
        float tanHalfFov = (float) Math.tan(Math.toRadians(Camera.VERTICAL_FIELD_OF_VIEW_DEGREES / 2f));
        float[] direction = camera.getPose().rotateVector(new float[] {
            ndcX * tanHalfFov * camera.getAspectRatio(), ndcY * tanHalfFov, -1f});
        float[] origin = camera.getPose().getTranslation();
        if (origin[1] <= 0f || direction[1] >= 0f) {
            return Collections.emptyList();
        }
        float t = -origin[1] / direction[1];
        Pose hitPose = new Pose(
                new float[] {origin[0] + t * direction[0], 0f, origin[2] + t * direction[2]},
                new float[] {0f, 0f, 0f, 1f});
        return Collections.singletonList(new HitResult(hitPose, plane));
    }

    /** The device reports no feature points. */
    public PointCloud acquirePointCloud() {
        return new PointCloud(timestamp);
    }
}
