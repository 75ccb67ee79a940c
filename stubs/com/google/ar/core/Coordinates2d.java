/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core;

/** 2D coordinate systems for Frame.transformCoordinates2d. */
public enum Coordinates2d {
    /** The view, from (-1, -1) bottom left to (1, 1) top right. */
    OPENGL_NORMALIZED_DEVICE_COORDINATES,
    /** The camera image, from (0, 0) top left to (1, 1) bottom right. */
    TEXTURE_NORMALIZED
}
