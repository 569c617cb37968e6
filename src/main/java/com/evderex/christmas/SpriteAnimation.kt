/*
 * Keeps ten flakes per particle as Vector3s holding screen fractions. Each draw moves every flake
 * down by its own speed times the frame time, and a flake that falls below zero goes back to the
 * top at a new random x.
 */
package com.evderex.christmas

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector3

/** The snow: flakes fall at their own speeds and come back at the top. */
class SpriteAnimation(assetManager: AssetManager, particleCount: Int) {

    private val texture = assetManager.run {
        load("drawables/snowflake.png", Texture::class.java)
        // Blocks until the texture is loaded, so it exists before the first draw; this class never
        // disposes it.
        finishLoadingAsset<Texture>("drawables/snowflake.png")
    }

    // x and y in parts of the screen, z the speed in screen heights a second
    private val flakes = Array(particleCount * 10) {
        Vector3(MathUtils.random(), MathUtils.random(), MathUtils.random(0.05f, 0.2f))
    }

    fun draw(batch: SpriteBatch) {
        val size = Gdx.graphics.width / 40f
        for (flake in flakes) {
            // At speed 0.1 and 0.016 s a frame, a flake drops 0.0016 of the screen, so it crosses
            // the screen in 10 s.
            flake.y -= flake.z * Gdx.graphics.deltaTime
            if (flake.y < 0f) flake.set(MathUtils.random(), 1f, flake.z)
            batch.draw(texture, flake.x * Gdx.graphics.width, flake.y * Gdx.graphics.height, size, size)
        }
    }
}
