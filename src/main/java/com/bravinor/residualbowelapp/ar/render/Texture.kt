package com.bravinor.residualbowelapp.ar.render

import android.opengl.GLES30

/*
    Texture
    A GL texture object of the given target, e.g. GLES30.GL_TEXTURE_2D or
    GLES11Ext.GL_TEXTURE_EXTERNAL_OES (the camera image), sampled linearly and clamped at the edges
 */
class Texture(render: Render, val target: Int) {

    val textureId: Int

    init {
        val textureIds = IntArray(1)
        GLES30.glGenTextures(1, textureIds, 0)
        textureId = textureIds[0]
        GLES30.glBindTexture(target, textureId)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE)
        GLES30.glBindTexture(target, 0)
    }
}
