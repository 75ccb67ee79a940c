/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core;

/** The one horizontal, upward facing plane at y = 0; it has no edge. */
public class Plane implements Trackable {

    Plane() {
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    /** True for a pose on the plane (within a millimetre of y = 0). */
    public boolean isPoseInPolygon(Pose pose) {
        return Math.abs(pose.ty()) < 0.001f;
    }
}
