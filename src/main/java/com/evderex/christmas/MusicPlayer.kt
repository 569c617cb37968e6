/*
 * Wraps a looping MediaPlayer that exists only if the music setting was on at construction;
 * setSleeping(true) pauses it, and the next update() starts it again.
 */
package com.evderex.christmas

import android.content.Context
import android.media.MediaPlayer

/** The looping tune, while the scene shows and the screen is on; none with the music setting off. */
class MusicPlayer(context: Context) {

    private val player = if (Preferences.getInstance(context).music().get()) {
        MediaPlayer().apply {
            context.assets.openFd("music/tune.wav").use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
            isLooping = true
            prepare()
        }
    } else null

    fun setSleeping(sleeping: Boolean) {
        // Waking does nothing here; playback resumes only through update().
        if (sleeping && player?.isPlaying == true) player.pause()
    }

    // called only while the screen is on
    fun update() {
        if (player?.isPlaying == false) player.start()
    }

    fun release() {
        player?.release()
    }
}
