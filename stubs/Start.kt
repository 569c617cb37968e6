// The start (no device here): the Android system's part, with its audio (ShadowMediaPlayer) and clock, runs
// the wallpaper under Robolectric and prints what is drawn.
package com.evderex.christmas

import android.graphics.PixelFormat
import android.os.Looper
import android.view.MotionEvent
import android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers.getField

class Wallpaper {
    val service = Robolectric.setupService(LwLauncher::class.java)
    val engine = service.onCreateEngine()

    init {
        ShadowGpu.frames.clear()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 0) }
        engine.onCreate(engine.surfaceHolder)
        engine.onSurfaceCreated(engine.surfaceHolder)
        resize(1080, 1920)
    }

    fun resize(width: Int, height: Int) = engine.onSurfaceChanged(engine.surfaceHolder, PixelFormat.RGBA_8888, width, height)

    // the system hands touches only to an engine that asked for them
    fun touch(action: Int) {
        if (getField<Int>(engine, "mWindowFlags") and FLAG_NOT_TOUCHABLE == 0) engine.onTouchEvent(MotionEvent.obtain(0, 0, action, 9f, 9f, 0))
    }

    /**
     * Advances the main looper in 20 ms steps, each after a real 20 ms sleep, unlike a device,
     * where messages run as they fall due; run(30) covers only 20 ms.
     */
    fun run(millis: Int) = repeat(millis / 20) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val wallpaper = Wallpaper()
        wallpaper.run(1000 * Integer.getInteger("seconds", 5))
        println("frames drawn: ${ShadowGpu.frames.size}; the last: ${ShadowGpu.frames.last()}")
        wallpaper.service.onDestroy()
    }
}
