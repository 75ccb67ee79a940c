package com.bravinor.residualbowelapp.ar.render

import android.opengl.GLES30

/*
    Framebuffer
    An off-screen framebuffer that draws into an RGBA colour texture of the given size
 */
class Framebuffer(render: Render, width: Int, height: Int) {

    val colorTexture = Texture(render, GLES30.GL_TEXTURE_2D)
    val framebufferId: Int
    var width = 0
        private set
    var height = 0
        private set

    init {
        val framebufferIds = IntArray(1)
        GLES30.glGenFramebuffers(1, framebufferIds, 0)
        framebufferId = framebufferIds[0]
        resize(width, height)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebufferId)
        GLES30.glFramebufferTexture2D(
            GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, colorTexture.textureId, 0
        )
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0)
    }

    // Reallocates the colour texture; its content is lost. Nothing happens if the size is the same.
    fun resize(width: Int, height: Int) {
        if (this.width == width && this.height == height) {
            return
        }
        this.width = width
        this.height = height
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, colorTexture.textureId)
        GLES30.glTexImage2D(
            GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height, 0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, null
        )
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0)
    }
}
