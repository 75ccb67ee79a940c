/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core;

/** Why the camera is not tracking; NONE while it is. */
public enum TrackingFailureReason {
    NONE,
    BAD_STATE,
    INSUFFICIENT_LIGHT,
    EXCESSIVE_MOTION,
    INSUFFICIENT_FEATURES,
    CAMERA_UNAVAILABLE
}
