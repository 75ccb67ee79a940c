package com.bravinor.residualbowelapp.ar.render.arcore

import android.opengl.GLES11Ext
import android.opengl.GLES30
import com.bravinor.residualbowelapp.ar.render.Framebuffer
import com.bravinor.residualbowelapp.ar.render.Mesh
import com.bravinor.residualbowelapp.ar.render.Render
import com.bravinor.residualbowelapp.ar.render.Shader
import com.bravinor.residualbowelapp.ar.render.Texture
import com.bravinor.residualbowelapp.ar.render.VertexBuffer
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/*
    BackgroundRenderer
    Draws the camera image over the whole screen, and lays a virtual scene, drawn into a
    framebuffer, over it
 */
class BackgroundRenderer(render: Render) {

    // ARCore writes each camera image into this texture (see Session.setCameraTextureNames).
    val cameraColorTexture = Texture(render, GLES11Ext.GL_TEXTURE_EXTERNAL_OES)

    // Two floats per vertex: the corners of the screen as a triangle strip, in normalized device
    // coordinates, and where each corner takes its colour from, in texture coordinates.
    private val screenCoords = createFloatBuffer(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
    private val cameraTexCoords = createFloatBuffer(FloatArray(8))
    private val virtualSceneTexCoords = createFloatBuffer(floatArrayOf(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f))

    private val screenCoordsVertexBuffer = VertexBuffer(render, 2, screenCoords)
    private val cameraTexCoordsVertexBuffer = VertexBuffer(render, 2, cameraTexCoords)
    private val virtualSceneTexCoordsVertexBuffer = VertexBuffer(render, 2, virtualSceneTexCoords)

    private val backgroundMesh = Mesh(
        render, Mesh.PrimitiveMode.TRIANGLE_STRIP, null,
        arrayOf(screenCoordsVertexBuffer, cameraTexCoordsVertexBuffer)
    )
    private val virtualSceneMesh = Mesh(
        render, Mesh.PrimitiveMode.TRIANGLE_STRIP, null,
        arrayOf(screenCoordsVertexBuffer, virtualSceneTexCoordsVertexBuffer)
    )

    private val backgroundShader = Shader.createFromAssets(
        render, "shaders/background.vert", "shaders/background_camera.frag", null
    ).setTexture("u_CameraColorTexture", cameraColorTexture)

    private val virtualSceneShader = Shader.createFromAssets(
        render, "shaders/background.vert", "shaders/background_virtual_scene.frag", null
    )

    /*
        Nothing gives this renderer a depth image, so it can neither show depth nor hide virtual
        objects behind real ones: only false is accepted
     */
    fun setUseDepthVisualization(render: Render, useDepthVisualization: Boolean) {
        if (useDepthVisualization) {
            throw UnsupportedOperationException("Depth visualization is not supported")
        }
    }

    fun setUseOcclusion(render: Render, useOcclusion: Boolean) {
        if (useOcclusion) {
            throw UnsupportedOperationException("Occlusion is not supported")
        }
    }

    // To be called every frame: the camera image's part shown on screen changes with the display
    // size and rotation.
    fun updateDisplayGeometry(frame: Frame) {
        if (frame.hasDisplayGeometryChanged()) {
            frame.transformCoordinates2d(
                Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, screenCoords,
                Coordinates2d.TEXTURE_NORMALIZED, cameraTexCoords
            )
            cameraTexCoordsVertexBuffer.set(cameraTexCoords)
        }
    }

    fun drawBackground(render: Render) {
        render.draw(backgroundMesh, backgroundShader)
    }

    /*
        Lays the framebuffer's image over the screen; its colours are premultiplied by alpha, so
        where nothing was drawn (alpha 0) the camera image stays. zNear and zFar would only matter
        for occlusion, which this renderer does not do
     */
    fun drawVirtualScene(render: Render, virtualSceneFramebuffer: Framebuffer, zNear: Float, zFar: Float) {
        virtualSceneShader.setTexture("u_VirtualSceneColorTexture", virtualSceneFramebuffer.colorTexture)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_ONE, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        render.draw(virtualSceneMesh, virtualSceneShader)
        GLES30.glDisable(GLES30.GL_BLEND)
    }

    companion object {
        private fun createFloatBuffer(values: FloatArray): FloatBuffer {
            val buffer = ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            buffer.put(values)
            buffer.position(0)
            return buffer
        }
    }
}
