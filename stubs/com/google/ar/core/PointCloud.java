/*
 * Stand-in for ARCore (Google Play Services for AR), a device service that no package registry here
 * serves. Written from this app's calls only; the device it acts as is described in Session.java.
 */
package com.google.ar.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/** Feature points of one frame (x, y, z, confidence each); this device reports none. */
public class PointCloud implements AutoCloseable {

    private final long timestamp;

    PointCloud(long timestamp) {
        this.timestamp = timestamp;
    }

    public FloatBuffer getPoints() {
        return ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void close() {
    }
}
