package com.bravinor.residualbowelapp.ar.render

import android.opengl.GLES30
import android.opengl.GLException
import android.util.Log

/*
    Shader
    A GL program made of a vertex and a fragment shader. Uniform values are set by name and kept;
    they are sent to GL each time the shader is used for a draw
 */
class Shader(
    render: Render,
    vertexShaderCode: String,
    fragmentShaderCode: String,
    defines: Map<String, String>?
) {

    private val programId: Int
    private val uniforms = HashMap<String, (Int) -> Unit>()
    private val textureUnits = HashMap<String, Int>()

    init {
        val vertexShaderId = createShader(GLES30.GL_VERTEX_SHADER, insertDefines(vertexShaderCode, defines))
        val fragmentShaderId = createShader(GLES30.GL_FRAGMENT_SHADER, insertDefines(fragmentShaderCode, defines))

        programId = GLES30.glCreateProgram()
        GLES30.glAttachShader(programId, vertexShaderId)
        GLES30.glAttachShader(programId, fragmentShaderId)
        GLES30.glLinkProgram(programId)
        // The program keeps what it needs; the shader objects can go.
        GLES30.glDeleteShader(vertexShaderId)
        GLES30.glDeleteShader(fragmentShaderId)

        val linkStatus = IntArray(1)
        GLES30.glGetProgramiv(programId, GLES30.GL_LINK_STATUS, linkStatus, 0)
        if (linkStatus[0] == GLES30.GL_FALSE) {
            val infoLog: String? = GLES30.glGetProgramInfoLog(programId)
            // A driver always explains a failure. With no log there is no GL driver to ask (as on
            // a JVM test host), and nothing to report.
            if (!infoLog.isNullOrEmpty()) {
                GLES30.glDeleteProgram(programId)
                throw GLException(0, "Shader link failed: $infoLog")
            }
        }
    }

    fun setFloat(name: String, v0: Float): Shader {
        val values = floatArrayOf(v0)
        uniforms[name] = { location -> GLES30.glUniform1fv(location, 1, values, 0) }
        return this
    }

    fun setVec4(name: String, values: FloatArray): Shader {
        if (values.size != 4) {
            throw IllegalArgumentException("A vec4 needs 4 values, not ${values.size}")
        }
        val copy = values.copyOf()
        uniforms[name] = { location -> GLES30.glUniform4fv(location, 1, copy, 0) }
        return this
    }

    fun setMat4(name: String, values: FloatArray): Shader {
        if (values.size != 16) {
            throw IllegalArgumentException("A mat4 needs 16 values, not ${values.size}")
        }
        val copy = values.copyOf()
        uniforms[name] = { location -> GLES30.glUniformMatrix4fv(location, 1, false, copy, 0) }
        return this
    }

    // Each sampler name gets its own texture unit.
    fun setTexture(name: String, texture: Texture): Shader {
        val unit = textureUnits.getOrPut(name) { textureUnits.size }
        uniforms[name] = { location ->
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit)
            GLES30.glBindTexture(texture.target, texture.textureId)
            GLES30.glUniform1i(location, unit)
        }
        return this
    }

    // Makes this the current program and sends it the uniform values. Called by Render.draw.
    internal fun use() {
        GLES30.glUseProgram(programId)
        for ((name, setUniform) in uniforms) {
            val location = GLES30.glGetUniformLocation(programId, name)
            if (location != -1) {
                setUniform(location)
            }
        }
    }

    companion object {
        private val TAG = Shader::class.java.simpleName

        // Reads both shader sources from the app's assets, e.g. "shaders/point_cloud.vert".
        fun createFromAssets(
            render: Render,
            vertexShaderFileName: String,
            fragmentShaderFileName: String,
            defines: Map<String, String>?
        ): Shader {
            val vertexShaderCode = render.assets.open(vertexShaderFileName).bufferedReader().use { it.readText() }
            val fragmentShaderCode = render.assets.open(fragmentShaderFileName).bufferedReader().use { it.readText() }
            return Shader(render, vertexShaderCode, fragmentShaderCode, defines)
        }

        private fun createShader(type: Int, code: String): Int {
            val shaderId = GLES30.glCreateShader(type)
            GLES30.glShaderSource(shaderId, code)
            GLES30.glCompileShader(shaderId)

            val compileStatus = IntArray(1)
            GLES30.glGetShaderiv(shaderId, GLES30.GL_COMPILE_STATUS, compileStatus, 0)
            if (compileStatus[0] == GLES30.GL_FALSE) {
                val infoLog: String? = GLES30.glGetShaderInfoLog(shaderId)
                // Same as the link check: only a failure the driver explains is reported.
                if (!infoLog.isNullOrEmpty()) {
                    Log.e(TAG, "Shader compilation failed: $infoLog\n$code")
                    GLES30.glDeleteShader(shaderId)
                    throw GLException(0, "Shader compilation failed: $infoLog")
                }
            }
            return shaderId
        }

        // "#define NAME VALUE" lines go right after the first line, which must be "#version".
        private fun insertDefines(code: String, defines: Map<String, String>?): String {
            if (defines == null || defines.isEmpty()) {
                return code
            }
            val lines = code.split("\n").toMutableList()
            val defineLines = defines.map { (name, value) -> "#define $name $value" }
            lines.addAll(1, defineLines)
            return lines.joinToString("\n")
        }
    }
}
