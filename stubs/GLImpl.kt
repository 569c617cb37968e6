// Stand-in for android-all's GL binding (no GPU here), which EGL10 constructs.
package com.google.android.gles_jni

/**
 * Empty here; the real binding implements the GL calls.
 */
class GLImpl : javax.microedition.khronos.opengles.GL
