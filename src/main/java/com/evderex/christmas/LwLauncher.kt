/*
 * Runs a libGDX live wallpaper that draws a full-screen background, a flame animation and optional
 * sprites, and passes touches to a tracker. create registers the renderer as input processor and
 * calls initialize, which frees the previous resources, reads preferences, builds the batch, music
 * player and animations, and starts a thread that decodes the background bitmap. The texture is
 * then made on the render thread through postRunnable, which sets loaded. Each render checks
 * whether the screen is on; if it is off the thread sleeps briefly, otherwise draw rebuilds on a
 * preference or size change and paints either the scene or a loading sprite.
 */
package com.evderex.christmas

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch

class LwLauncher : AndroidLiveWallpaperService() {

    private lateinit var context: Context

    override fun onCreateApplication() {
        super.onCreateApplication()
        val config = AndroidApplicationConfiguration()
        config.useCompass = false
        config.useAccelerometer = false
        config.getTouchEventsForLiveWallpaper = true
        // Assigned before initialize so the renderer's create and initialize, which read it
        // through the enclosing instance, find it set.
        context = applicationContext
        initialize(ChristmasRenderer(), config)
    }

    /**
     * Declared inner so it can reach the service's context field.
     */
    inner class ChristmasRenderer : ApplicationAdapter(), InputProcessor {

        //screen size
        private var height: Int = 0
        private var width: Int = 0

        //batch and textures
        private lateinit var batch: SpriteBatch
        private lateinit var back: Sprite
        private var touchEnabled: Boolean = false
        private var particleCount: Int = 0

        private var useSprites: Boolean = false
        private lateinit var prefs: Preferences
        private lateinit var sprites: SpriteAnimation
        private lateinit var flameAnim: FlameAnimation
        private lateinit var loadingSprite: Sprite
        private var useInteractive: Boolean = false

        private var sleeping: Boolean = false
        private var powerManager: PowerManager? = null
        private var loaded: Boolean = false
        private lateinit var touchTracker: TouchTracker
        private lateinit var music: MusicPlayer

        //texture loading
        private lateinit var assetManager: AssetManager

        @SuppressLint("NewApi")
        override fun render() {
            super.render()
            // isInteractive exists only from API 20 (KITKAT_WATCH), hence the useInteractive flag
            // and the lint suppression; older devices fall back to isScreenOn. With no
            // PowerManager yet, the screen counts as awake.
            sleeping = if (powerManager != null) {
                if (useInteractive)
                    !powerManager!!.isInteractive
                else
                    !powerManager!!.isScreenOn
            } else {
                false
            }

            music.setSleeping(sleeping)

            if (sleeping) {
                // The 150 ms pause slows the frame loop while the screen is off instead of
                // drawing.
                sleepBriefly()
            } else {
                draw()
            }
        }

        override fun pause() {

        }

        override fun resume() {

        }

        override fun create() {
            super.create()
            Gdx.input.setInputProcessor(this)
            touchTracker = TouchTracker(context)
            initialize()
        }

        private fun draw() {
            sleeping = false

            // settings were changed, rebuild everything
            if (Preferences.changed) {
                initialize()
                Preferences.changed = false
            }

            val graphics = Gdx.graphics

            // Any change in surface size forces a rebuild, because the background file is chosen
            // by orientation and every bound is derived from width and height.
            if (height != graphics.height) {
                initialize()
            } else if (width != graphics.width) {
                initialize()
            }

            Gdx.gl.glViewport(0, 0, width, height)
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)

            // loaded turns true only when the posted runnable has built the background; until then
            // only the loading sprite is drawn.
            if (loaded) {

                batch.begin()
                // Blending is off for the full-screen background and back on for the flame and
                // sprite layers drawn over it.
                batch.disableBlending()
                back.draw(batch)
                batch.enableBlending()

                flameAnim.draw(batch)

                if (useSprites) {
                    sprites.draw(batch)
                }

                batch.end()
                music.update()
            } else {

                batch.begin()
                loadingSprite.draw(batch)
                batch.end()
            }
        }

        private fun initialize() {

            val graphics = Gdx.graphics

            // A zero height means the surface has no size yet; the method returns with the
            // previous state, and draw's size check calls it again once the dimensions change.
            if (graphics.height == 0) {
                return
            }

            releaseResources()

            height = graphics.height
            width = graphics.width

            val isLandscape = width >= height

            prefs = Preferences.getInstance(context)
            assetManager = AssetManager()
            batch = SpriteBatch()
            touchEnabled = prefs.touchEnabled().get()
            useInteractive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
            powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

            music = MusicPlayer(context)

            // The loading sprite is centred and sized from the height, e.g. on 1080x1920 it is 288
            // by 115.2 centred at (540, 960).
            val x = 0.5f * width
            val y = 0.5f * height
            val w = 0.15f * height
            val h = w * 0.4f
            loadingSprite = loadSprite("drawables/loading.png", x, y, w, h)

            particleCount = prefs.particleCount().get()
            useSprites = prefs.useSprites().get()

            if (useSprites) {
                sprites = SpriteAnimation(assetManager, particleCount)
            }

            flameAnim = FlameAnimation(particleCount)

            // the background bitmap is decoded off the render thread, the texture is made on it; a stale load is dropped
            val buildAssets = assetManager
            val asyncLoadThread = Thread {
                val textureLoader = TextureLoader()
                // The key combines orientation and particle count, e.g. "l/3" for landscape with a
                // count of 3.
                val bitmap = textureLoader.loadBitmap(context, (if (isLandscape) "l/" else "p/") + particleCount)
                Gdx.app.postRunnable(
                    Runnable {
                        // If initialize ran again meanwhile, assetManager now points to a new
                        // instance, so this outdated result is skipped and loaded stays false.
                        if (buildAssets !== assetManager) return@Runnable
                        back = Sprite(textureLoader.createTexture(bitmap))
                        back.setBounds(0f, 0f, width.toFloat(), height.toFloat())
                        loaded = true
                    }
                )
            }
            asyncLoadThread.start()

            // Hands the tracker a time one second from now, right after the rebuild.
            touchTracker.setActiveFrom(SystemClock.uptimeMillis() + 1000)
            prefs.setLastInitTime(SystemClock.uptimeMillis())
        }

        private fun sleepBriefly() {
            sleeping = true
            try {
                Thread.sleep(150)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        }

        /**
         * Loads the texture synchronously through the asset manager, blocking until finishLoading
         * returns, and places the sprite centred on (x, y).
         */
        private fun loadSprite(
            filename: String,
            x: Float,
            y: Float,
            w: Float,
            h: Float
        ): Sprite {

            val param = TextureParameter()
            param.minFilter = Texture.TextureFilter.Linear
            param.magFilter = Texture.TextureFilter.Linear

            assetManager.load(filename, Texture::class.java, param)
            assetManager.finishLoading()

            val texture = assetManager.get(filename, Texture::class.java)
            val sprite = Sprite(texture)
            // Sprite bounds start at the lower-left corner, so half the size is subtracted to
            // centre it.
            sprite.setBounds(x - w * 0.5f, y - h * 0.5f, w, h)
            return sprite
        }

        override fun dispose() {
            releaseResources()
        }

        private fun releaseResources() {
            // Each check guards the first call, when nothing has been created yet.
            if (this::batch.isInitialized) {
                batch.dispose()
            }

            if (this::back.isInitialized) {
                // The background texture comes from TextureLoader, not the asset manager, so it is
                // disposed here explicitly.
                back.texture.dispose()
            }

            if (this::flameAnim.isInitialized) {
                flameAnim.dispose()
            }

            if (this::music.isInitialized) {
                music.release()
            }

            if (this::assetManager.isInitialized) {
                // Clearing the manager unloads what it loaded, including the loading texture.
                assetManager.clear()
            }

            // Resetting loaded makes draw show the loading sprite until the new background is
            // posted.
            loaded = false
        }

        /**
         * Returns false, so the event is not marked as handled.
         */
        override fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            if (touchEnabled) {
                touchTracker.touch(x, y, pointer)
            }
            return false
        }

        override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            // The release position is stored even when touchEnabled is false.
            touchTracker.lastTouch()[0] = x
            touchTracker.lastTouch()[1] = y
            return false
        }

        override fun mouseMoved(x: Int, y: Int): Boolean {
            return false
        }

        override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean {
            return false
        }

        override fun keyTyped(character: Char): Boolean {
            return false
        }

        override fun resize(width: Int, height: Int) {

        }

        override fun keyDown(keycode: Int): Boolean {
            return false
        }

        override fun keyUp(keycode: Int): Boolean {
            return false
        }

        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            // Unlike the other handlers, scroll events are reported as handled.
            return true
        }

    }

}
