/*
 * Splits background loading so the PNG can be decoded wherever a Context is at hand, while the
 * upload runs through GL. createTexture recycles the bitmap, so each bitmap can be passed to it
 * only once.
 */
package com.evderex.christmas

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.GLUtils
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture

/** Loads the background: the bitmap off the render thread, its texture on it. */
class TextureLoader {

    fun loadBitmap(context: Context, key: String): Bitmap =
        context.assets.open("backgrounds/$key.png").use { BitmapFactory.decodeStream(it) }

    fun createTexture(bitmap: Bitmap): Texture {
        val texture = Texture(bitmap.width, bitmap.height, Pixmap.Format.RGBA8888)
        texture.bind()
        // Uploads into the texture just bound, so bind() must come first.
        GLUtils.texImage2D(GL20.GL_TEXTURE_2D, 0, bitmap, 0)
        bitmap.recycle()
        return texture
    }
}
