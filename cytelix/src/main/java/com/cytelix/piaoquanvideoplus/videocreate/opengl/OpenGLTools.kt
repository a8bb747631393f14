package com.cytelix.piaoquanvideoplus.videocreate.opengl

import android.opengl.GLES20
import android.util.Log

/** Textures and shader programs for the drawers. */
object OpenGLTools {
    private const val TAG = "OpenGLTools"

    /** count new texture names; each drawer binds its own to the target it samples and sets it up there. */
    @JvmStatic
    fun createTextureIds(count: Int): IntArray {
        val ids = IntArray(count)
        GLES20.glGenTextures(count, ids, 0)
        return ids
    }

    /** Linear sampling, clamped at the edges, for the texture bound to target. */
    @JvmStatic
    fun setTextureParameters(target: Int) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /** A linked program of the two shaders. */
    @JvmStatic
    fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val program = GLES20.glCreateProgram()
        val vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        GLES20.glAttachShader(program, vertexShader)
        GLES20.glAttachShader(program, fragmentShader)
        GLES20.glLinkProgram(program)
        GLES20.glDetachShader(program, vertexShader)
        GLES20.glDetachShader(program, fragmentShader)
        GLES20.glDeleteShader(vertexShader)
        GLES20.glDeleteShader(fragmentShader)
        return program
    }

    @JvmStatic
    fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        if (status[0] == 0 && shader != 0) Log.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader))
        return shader
    }
}
