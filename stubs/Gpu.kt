// Stand-in for the device's GPU (none here): it keeps each frame's draws, as (texture colour, quads), and swaps
// a frame each 16 ms (vsync).
package com.evderex.christmas

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.lang.reflect.Proxy
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.util.concurrent.CopyOnWriteArrayList
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.opengles.GL
import javax.microedition.khronos.opengles.GL10
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

@Implements(GLES20::class)
class ShadowGpu : ShadowGLES20() {
    companion object {
        val colours = HashMap<Int, Int>()
        var bound = 0
        var drawing = mutableListOf<Pair<Int, Int>>()
        val frames = CopyOnWriteArrayList<List<Pair<Int, Int>>>()

        @JvmStatic @Implementation
        fun glGetShaderiv(shader: Int, pname: Int, params: IntBuffer) { params.put(0, 1) }

        @JvmStatic @Implementation
        fun glGetProgramiv(program: Int, pname: Int, params: IntBuffer) { params.put(0, if (pname == GLES20.GL_LINK_STATUS) 1 else 0) }

        @JvmStatic @Implementation
        fun glGetString(name: Int) = "OpenGL ES 2.0"

        @JvmStatic @Implementation
        fun glBindTexture(target: Int, texture: Int) { bound = texture }

        @JvmStatic @Implementation
        fun glTexImage2D(target: Int, level: Int, internalformat: Int, width: Int, height: Int, border: Int,
                         format: Int, type: Int, pixels: Buffer) {
            // Records only the centre pixel's RGB as the bound texture's colour, whereas GLES
            // would upload every pixel.
            colours[bound] = (pixels as ByteBuffer).getInt((height / 2 * width + width / 2) * 4) ushr 8 // RGBA
        }

        @JvmStatic @Implementation
        fun glDrawElements(mode: Int, count: Int, type: Int, indices: Buffer) { drawing += (colours[bound] ?: 0) to count / 6 }
    }
}

@Implements(GLUtils::class)
class ShadowGpuUtils {
    companion object {
        @JvmStatic @Implementation
        fun texImage2D(target: Int, level: Int, bitmap: Bitmap, border: Int) {
            ShadowGpu.colours[ShadowGpu.bound] = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2) and 0xffffff
        }
    }
}

@Implements(className = "android.opengl.GLSurfaceView\$EglHelper", isInAndroidSdk = false)
class ShadowEglHelper {
    @Implementation
    fun start() {}

    @Implementation
    fun createSurface() = true

    @Implementation
    fun createGL() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GL10::class.java, GL::class.java)) { _, method, _ ->
        if (method.returnType == String::class.java) "OpenGL ES 2.0" else null
    } as GL

    @Implementation
    fun swap(): Int {
        // Sleeps a fixed 16 ms instead of waiting for the display.
        Thread.sleep(16)
        ShadowGpu.frames += ShadowGpu.drawing
        ShadowGpu.drawing = mutableListOf()
        return EGL10.EGL_SUCCESS
    }
}
