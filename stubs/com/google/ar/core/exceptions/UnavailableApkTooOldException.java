/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core.exceptions;

/** The installed AR service is too old (only as set by Session.setCreationFailure). */
public class UnavailableApkTooOldException extends Exception {
}
