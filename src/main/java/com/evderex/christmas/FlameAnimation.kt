/*
 * Draws a row of flames, each a tenth of the screen wide, whose heights sway with a sine of the
 * frame time summed over draw calls, so each flame flickers out of step with its neighbours.
 */
package com.evderex.christmas

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.MathUtils

/** The flames, in a row over the screen, each flickering over time. */
class FlameAnimation(private val particleCount: Int) {

    private val texture = Texture(Gdx.files.internal("drawables/flame.png"))
    private var time = 0f

    fun draw(batch: SpriteBatch) {
        time += Gdx.graphics.deltaTime
        val size = Gdx.graphics.width / 10f
        for (i in 0 until particleCount) {
            // Centres flame i in the i-th of particleCount equal slots: at width 1080 with 3
            // flames, size is 108 and the first x is 180 - 54 = 126.
            val x = Gdx.graphics.width * (i + 0.5f) / particleCount - size / 2
            val flicker = 1f + 0.2f * MathUtils.sin(time * 9f + i * 2f)
            batch.draw(texture, x, Gdx.graphics.height * 0.2f, size, size * 1.5f * flicker)
        }
    }

    fun dispose() = texture.dispose()
}
