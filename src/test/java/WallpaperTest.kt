/*
 * Drives a Wallpaper under Robolectric and checks what the stub GPU recorded and the state of the
 * music player. Each frame is a list of (texture colour, quad count) pairs, so the tests tell the
 * background, flames and flakes apart by colour and count them by quads. Settings change through
 * direct writes to the default SharedPreferences, and private renderer fields are read by
 * reflection. Time passes only through wallpaper.run, so every change is followed by a run before
 * the check.
 */
package com.evderex.christmas

import android.media.MediaPlayer
import android.os.PowerManager
import android.preference.PreferenceManager
import android.view.MotionEvent
import com.badlogic.gdx.Gdx
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.util.ReflectionHelpers.getField

// the placeholders' colours
const val LOADING = 0xe62828
const val P3 = 0x14965a
const val L3 = 0x5a9614
const val L5 = 0x5ae614
const val FLAME = 0xffaa00

@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    private val settings = PreferenceManager.getDefaultSharedPreferences(getApplication())
    /**
     * Every test starts 1.5 s into a fresh wallpaper, on the 1080 × 1920 surface that Wallpaper
     * sets up.
     */
    private val wallpaper = Wallpaper().apply { run(1500) }

    @After
    fun stop() = wallpaper.service.onDestroy()

    // the first colour of each run of frames
    private fun scenes() = ShadowGpu.frames.map { it[0].first }.let { c -> c.filterIndexed { i, x -> i == 0 || x != c[i - 1] } }

    /**
     * Null when the music setting was off when that player was built.
     */
    private fun player() = getField<MediaPlayer?>(getField(Gdx.app.applicationListener, "music"), "player")

    // two taps at one point, that far apart
    private fun taps(gap: Int) {
        repeat(2) {
            // ACTION_DOWN through ACTION_UP sends a down and then an up, both at the same point.
            for (action in MotionEvent.ACTION_DOWN..MotionEvent.ACTION_UP) wallpaper.touch(action)
            wallpaper.run(gap)
        }
        wallpaper.run(600)
    }

    @Test
    fun drawsTheBackgroundThenMovingFlamesAndSnow() {
        // The default count of 3 gives one background quad, 3 flame quads and 30 white flakes, ten
        // per particle.
        assertEquals(listOf(P3 to 1, FLAME to 3, 0xffffff to 30), ShadowGpu.frames.last())
        // the flames' time and the flakes move on
        val renderer = Gdx.app.applicationListener
        val time = { getField<Float>(getField(renderer, "flameAnim"), "time") }
        val flakes = { getField<Array<Any>>(getField(renderer, "sprites"), "flakes").contentToString() }
        val before = listOf(time(), flakes())
        wallpaper.run(100)
        assertNotEquals(before[0], time())
        assertNotEquals(before[1], flakes())
    }

    @Test
    fun rebuildsOnANewOrientationAndOnceOnAChangedSetting() {
        // Turning the surface sideways rebuilds the scene: the scenes go from P3 through LOADING
        // to L3.
        wallpaper.resize(1920, 1080)
        wallpaper.run(500)
        settings.edit().putInt("count", 5).putBoolean("sprites", false).apply()
        wallpaper.run(1500)
        // loading first each time; once, as each rebuild's own write of its init time is no change
        assertEquals(listOf(P3, LOADING, L3, LOADING, L5), scenes().takeLast(5))
        // With sprites off, no flake colour appears, and count 5 gives five flames.
        assertEquals(listOf(L5 to 1, FLAME to 5), ShadowGpu.frames.last())
    }

    @Test
    fun playsWhileTheScreenIsOnAndRestartsOnARebuild() {
        val power = shadowOf(getApplication().getSystemService(PowerManager::class.java))
        val first = player()!!
        for (on in listOf(false, true)) {
            power.turnScreenOn(on)
            wallpaper.run(500)
            assertEquals(on, first.isPlaying)
        }
        settings.edit().putInt("count", 4).apply()
        wallpaper.run(500)
        // The rebuild released the first player, leaving it in END, and made a new one, which
        // plays because the screen was left on.
        assertEquals(State.END, shadowOf(first).state)
        assertEquals(true, player()!!.isPlaying)
    }

    @Test
    fun aDoubleTapSwitchesTheMusicAfterTheFirstSecondWithTouchOn() {
        // switched off; in the first second after that rebuild; too slow for a double tap; switched on
        for ((gap, expected) in listOf(100 to null, 100 to null, 400 to null, 100 to true)) {
            taps(gap)
            assertEquals(expected, player()?.isPlaying)
        }
        settings.edit().putBoolean("touch", false).apply()
        wallpaper.run(1500)
        taps(100)
        // With touch off, Wallpaper.touch drops the taps, so the music stays on.
        assertEquals(true, player()!!.isPlaying)
    }
}
