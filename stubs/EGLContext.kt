// Stand-in for the device's EGL (no GPU here), in place of android-all's class: every call succeeds.
package javax.microedition.khronos.egl

import java.lang.reflect.Proxy

abstract class EGLContext {
    companion object {
        private val egl = Proxy.newProxyInstance(EGL10::class.java.classLoader, arrayOf(EGL10::class.java)) { _, method, args ->
            if (method.name == "eglChooseConfig") (args[4] as IntArray)[0] = 1
            // Boolean and int calls always report success here; device EGL can fail.
            if (method.returnType == Boolean::class.java) true else if (method.returnType == Int::class.java) EGL10.EGL_SUCCESS else null
        } as EGL

        @JvmStatic
        fun getEGL() = egl
    }
}
