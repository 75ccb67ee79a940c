package com.bravinor.residualbowelapp.ar.render

import android.opengl.GLES30
import java.nio.FloatBuffer

/*
    VertexBuffer
    A GL array buffer of floats, numberOfEntriesPerVertex floats for each vertex
 */
class VertexBuffer(render: Render, internal val numberOfEntriesPerVertex: Int, entries: FloatBuffer?) {

    internal val bufferId: Int
    internal var numberOfVertices = 0
        private set

    init {
        val bufferIds = IntArray(1)
        GLES30.glGenBuffers(1, bufferIds, 0)
        bufferId = bufferIds[0]
        set(entries)
    }

    // Replaces the whole content with the buffer's floats from 0 to its limit. Null empties it.
    fun set(entries: FloatBuffer?) {
        if (entries == null) {
            numberOfVertices = 0
            return
        }
        if (entries.limit() % numberOfEntriesPerVertex != 0) {
            throw IllegalArgumentException(
                "${entries.limit()} floats are not a whole number of $numberOfEntriesPerVertex-float vertices"
            )
        }
        entries.rewind()
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, bufferId)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, entries.limit() * 4, entries, GLES30.GL_DYNAMIC_DRAW)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)
        numberOfVertices = entries.limit() / numberOfEntriesPerVertex
    }
}
