/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core;

/**
 * A rigid transform from an object's local frame to world space: first a rotation (a unit
 * quaternion x, y, z, w), then a translation (x, y, z, metres).
 */
public class Pose {

    private final float[] translation;
    private final float[] rotation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = new float[] {translation[0], translation[1], translation[2]};
        this.rotation = new float[] {rotation[0], rotation[1], rotation[2], rotation[3]};
    }

    public float[] getTranslation() {
        return translation.clone();
    }

    public float tx() {
        return translation[0];
    }

    public float ty() {
        return translation[1];
    }

    public float tz() {
        return translation[2];
    }

    /** The transform back: rotation conjugated, translation rotated back and negated. */
    public Pose inverse() {
        float[] conjugate = {-rotation[0], -rotation[1], -rotation[2], rotation[3]};
        float[] back = rotate(conjugate, translation);
        return new Pose(new float[] {-back[0], -back[1], -back[2]}, conjugate);
    }

    /** Column-major 4x4 matrix of this transform, written to dest from offset. */
    public void toMatrix(float[] dest, int offset) {
        float x = rotation[0];
        float y = rotation[1];
        float z = rotation[2];
        float w = rotation[3];
        // Column 0: the local X axis in world space.
        dest[offset] = 1f - 2f * (y * y + z * z);
        dest[offset + 1] = 2f * (x * y + z * w);
        dest[offset + 2] = 2f * (x * z - y * w);
        dest[offset + 3] = 0f;
        // Column 1: the local Y axis.
        dest[offset + 4] = 2f * (x * y - z * w);
        dest[offset + 5] = 1f - 2f * (x * x + z * z);
        dest[offset + 6] = 2f * (y * z + x * w);
        dest[offset + 7] = 0f;
        // Column 2: the local Z axis.
        dest[offset + 8] = 2f * (x * z + y * w);
        dest[offset + 9] = 2f * (y * z - x * w);
        dest[offset + 10] = 1f - 2f * (x * x + y * y);
        dest[offset + 11] = 0f;
        // Column 3: the translation.
        dest[offset + 12] = translation[0];
        dest[offset + 13] = translation[1];
        dest[offset + 14] = translation[2];
        dest[offset + 15] = 1f;
    }

    /** The local axis (0 = X, 1 = Y, 2 = Z) in world space, times scale, written to dest. */
    public void getTransformedAxis(int axis, float scale, float[] dest, int offset) {
        float[] unit = new float[3];
        unit[axis] = 1f;
        float[] rotated = rotate(rotation, unit);
        dest[offset] = rotated[0] * scale;
        dest[offset + 1] = rotated[1] * scale;
        dest[offset + 2] = rotated[2] * scale;
    }

    /** A direction in the local frame turned into world space (rotation only). */
    float[] rotateVector(float[] vector) {
        return rotate(rotation, vector);
    }

    /** v' = v + 2w (q x v) + 2 q x (q x v), with q the quaternion's vector part. */
    private static float[] rotate(float[] quaternion, float[] v) {
        float qx = quaternion[0];
        float qy = quaternion[1];
        float qz = quaternion[2];
        float qw = quaternion[3];
        float cx = qy * v[2] - qz * v[1];
        float cy = qz * v[0] - qx * v[2];
        float cz = qx * v[1] - qy * v[0];
        float ccx = qy * cz - qz * cy;
        float ccy = qz * cx - qx * cz;
        float ccz = qx * cy - qy * cx;
        return new float[] {
            v[0] + 2f * (qw * cx + ccx),
            v[1] + 2f * (qw * cy + ccy),
            v[2] + 2f * (qw * cz + ccz)
        };
    }
}
