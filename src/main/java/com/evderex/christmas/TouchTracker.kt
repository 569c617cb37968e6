/*
 * Counts a touch as the second of a double tap when it comes within the system double-tap timeout
 * of the previous counted touch and within the scaled slop distance, and then flips the stored
 * music setting.
 */
package com.evderex.christmas

import android.content.Context
import android.os.SystemClock
import android.view.ViewConfiguration

/** Finds double taps among the touches; a double tap switches the music. */
class TouchTracker(private val context: Context) {

    private val lastTouch = IntArray(2)
    private var activeFrom = 0L
    private var lastDown = 0L

    // the last release point
    fun lastTouch() = lastTouch

    fun setActiveFrom(time: Long) {
        activeFrom = time
    }

    fun touch(x: Int, y: Int, pointer: Int) {
        val now = SystemClock.uptimeMillis()
        // Returns before lastDown is set, so a touch in this window cannot pair with a later one.
        if (now < activeFrom) return
        val slop = ViewConfiguration.get(context).scaledDoubleTapSlop
        val dx = x - lastTouch[0]
        val dy = y - lastTouch[1]
        if (now - lastDown <= ViewConfiguration.getDoubleTapTimeout() && dx * dx + dy * dy <= slop * slop) {
            val prefs = Preferences.getInstance(context)
            prefs.setMusic(!prefs.music().get())
        }
        // Every counted touch restarts the window, so three quick touches flip the setting twice.
        lastDown = now
    }
}
