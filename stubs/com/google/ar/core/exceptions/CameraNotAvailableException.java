/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core.exceptions;

/** The camera could not be opened (only while Session.setCameraAvailable(false)). */
public class CameraNotAvailableException extends Exception {
}
