package com.bravinor.residualbowelapp.ar.render

import android.opengl.GLES30
import java.nio.IntBuffer

/*
    Mesh
    Vertex buffers drawn together as one primitive type. Vertex buffer i feeds the shader's
    attribute at location i. With an index buffer the vertices are drawn in the order it gives
 */
class Mesh(
    render: Render,
    private val primitiveMode: PrimitiveMode,
    private val indexBuffer: IntBuffer?,
    private val vertexBuffers: Array<VertexBuffer>
) {

    enum class PrimitiveMode(val glesEnum: Int) {
        POINTS(GLES30.GL_POINTS),
        LINE_STRIP(GLES30.GL_LINE_STRIP),
        TRIANGLE_STRIP(GLES30.GL_TRIANGLE_STRIP)
    }

    // Called by Render.draw with the shader already in use.
    internal fun draw() {
        if (vertexBuffers.isEmpty() || vertexBuffers[0].numberOfVertices == 0) {
            return
        }
        vertexBuffers.forEachIndexed { i, vertexBuffer ->
            GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vertexBuffer.bufferId)
            GLES30.glVertexAttribPointer(i, vertexBuffer.numberOfEntriesPerVertex, GLES30.GL_FLOAT, false, 0, 0)
            GLES30.glEnableVertexAttribArray(i)
        }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, 0)

        if (indexBuffer == null) {
            GLES30.glDrawArrays(primitiveMode.glesEnum, 0, vertexBuffers[0].numberOfVertices)
        } else {
            indexBuffer.rewind()
            GLES30.glDrawElements(primitiveMode.glesEnum, indexBuffer.limit(), GLES30.GL_UNSIGNED_INT, indexBuffer)
        }

        for (i in vertexBuffers.indices) {
            GLES30.glDisableVertexAttribArray(i)
        }
    }
}
