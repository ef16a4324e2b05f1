/*
 * Robolectric tests of the intro and TV screens, driven through Host, with a Stub process serving
 * a temporary content folder where a test needs the network. A test builds its own folder with
 * content(), starts a Stub over it inside use so the process ends with the test, launches a screen
 * with launch, and moves time forward with host.run, which polls a condition every Host.STEP. The
 * base URL property must be set, as init does, before the first Stub reads its port from it. Some
 * tests run with no Stub at all.
 */
package com.brarenix.mahartv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.support.design.R.id.snackbar_action
import android.support.design.R.id.snackbar_text
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brarenix.mahartv.ui.IntroPageActivity
import com.brarenix.mahartv.ui.TvActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    /**
     * ServerSocket(0) takes a free port and closes it at once; putIfAbsent keeps the first value,
     * because init runs again for each test instance.
     */
    init {
        // One port for the whole run: ApiCall reads the base URL once.
        System.getProperties().putIfAbsent("mahartv.baseUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/api/")
    }

    /**
     * The Host constructor builds and sets up the activity, so callers read it from current.
     */
    private fun launch(screen: Class<out Activity>) = Host(Intent(RuntimeEnvironment.getApplication(), screen))

    /** The test's own content folder, from the shipped promo image and segment. */
    private fun content(promo: Boolean = true, live: Boolean = true) = Files.createTempDirectory("content").toFile().also { dir ->
        for ((folder, on) in listOf("promo" to promo, "live" to live)) {
            // Both folders are always created, so a disabled one exists but is empty; the stub
            // then lists nothing there and answers an empty promo list, or 404 for the live
            // stream.
            File(dir, folder).mkdir()
            if (on) File("stubs/content/$folder").copyRecursively(File(dir, folder), overwrite = true)
        }
    }

    /**
     * A null player gives null, which never equals STATE_READY, so this is false until a player
     * exists and is ready.
     */
    private fun ready(host: Host) = host.current!!.findViewById<PlayerView>(R.id.player_view).player?.playbackState == Player.STATE_READY

    @Test
    fun introOpensOnTheSplash() {
        // Only setup has run and no looper time has passed, so this checks the screen as first
        // laid out.
        val intro = launch(IntroPageActivity::class.java).current!!
        val splash = intro.findViewById<ImageView>(R.id.splash_image)
        assertTrue(splash.isShown && splash.drawable != null)
        assertEquals(View.GONE, intro.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun tvWithoutNetworkOffersRetry() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The network is removed before launch, so the TV screen sees no connection from its first
        // check.
        shadowOf(cm).setActiveNetworkInfo(null)
        val tv = launch(TvActivity::class.java).current!!
        assertEquals("Internet Connection is not Avaliable.", tv.findViewById<TextView>(R.id.error_tv).text.toString())
        assertTrue(tv.findViewById<View>(R.id.retry_btn).isShown)
        assertEquals(View.GONE, tv.findViewById<View>(R.id.player_view).visibility)
        // Retry while still offline keeps the error and the button.
        tv.findViewById<View>(R.id.retry_btn).performClick()
        assertTrue(tv.findViewById<View>(R.id.retry_btn).isShown && tv.findViewById<View>(R.id.error_tv).isShown)
        assertEquals(View.GONE, tv.findViewById<View>(R.id.player_view).visibility)
    }

    @Test
    fun promotionWaitsForLive() = Stub(content()).use {
        val host = launch(IntroPageActivity::class.java)
        val intro = host.current!!
        val live = intro.findViewById<View>(R.id.live)
        val splash = intro.findViewById<ImageView>(R.id.splash_image)
        // 2900 ms is 145 steps of 20 ms; live must stay hidden that long, then show with a loaded
        // bitmap within 8 s more.
        assertFalse(host.run(2900) { live.isShown })
        assertTrue(host.run(8000) { live.isShown && splash.drawable is BitmapDrawable })
        assertTrue(live.isFocused && host.press(KeyEvent.KEYCODE_DPAD_CENTER))
        // 100 ms is 5 steps, enough for Host to open the started TvActivity and destroy the
        // finishing intro.
        host.run(100)
        assertTrue(host.current is TvActivity && intro.isDestroyed)
    }

    @Test
    fun withoutPromotionGoesStraightLive() {
        Stub(content(promo = false)).use {
            // Once use has closed the Stub, the port has no listener, and the second launch must
            // still reach TvActivity.
            assertTrue(launch(IntroPageActivity::class.java).let { it.run(8000) { it.current is TvActivity } })
        }
        // The server is stopped now: the promo request fails.
        assertTrue(launch(IntroPageActivity::class.java).let { it.run(8000) { it.current is TvActivity } })
    }

    @Test
    fun backBeforeThePromotionOpensNothing() = Stub(content(promo = false)).use {
        // Back during the splash, then back while the promo request is out.
        for (splash in listOf(0L, 3000L)) {
            val host = launch(IntroPageActivity::class.java)
            // idleFor moves the main looper without sleeping and without Host opening or finishing
            // screens; 0 ms presses back during the splash, 3000 ms after it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash))
            host.press(KeyEvent.KEYCODE_BACK)
            host.run(5000)
            // Nothing may be left queued as started on the application once back has been pressed.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        }
    }

    @Test
    fun livePlayerReachesReady() = Stub(content()).use {
        val host = launch(TvActivity::class.java)
        val playerView = host.current!!.findViewById<View>(R.id.player_view)
        assertTrue(host.run(20000) { ready(host) })
        assertEquals(1f, playerView.alpha)
        assertFalse(host.current!!.findViewById<View>(R.id.progress_bar).isShown)
    }

    @Test
    fun failedStreamUrlOffersRetry() {
        // With live empty, the stub answers 404 for the stream URL, which the screen shows as its
        // error text.
        val content = content(live = false)
        Stub(content).use {
            val host = launch(TvActivity::class.java)
            val tv = host.current!!
            val retry = tv.findViewById<View>(R.id.retry_btn)
            assertTrue(host.run(5000) { retry.isShown })
            assertEquals("HTTP 404 Not Found", tv.findViewById<TextView>(R.id.error_tv).text.toString())
            assertFalse(tv.findViewById<View>(R.id.player_view).isShown)
            // The stub reads the folder on every request, so copying segments in now lets the
            // retry find a stream.
            File("stubs/content/live").copyRecursively(File(content, "live"), overwrite = true)
            assertTrue(retry.isFocused && host.press(KeyEvent.KEYCODE_DPAD_CENTER))
            assertTrue(host.run(20000) { ready(host) })
            assertTrue(tv.findViewById<View>(R.id.player_view).isShown && !retry.isShown)
        }
    }

    @Test
    fun keysOpenTheClosePrompt() {
        // Each key maps to whether it should raise the close prompt; onKeyDown is expected to
        // return true for every key but MENU, so ENTER is handled without a prompt.
        val keys = mapOf(
            KeyEvent.KEYCODE_BACK to true, KeyEvent.KEYCODE_DPAD_UP to true, KeyEvent.KEYCODE_DPAD_DOWN to true,
            KeyEvent.KEYCODE_DPAD_LEFT to true, KeyEvent.KEYCODE_DPAD_RIGHT to true,
            KeyEvent.KEYCODE_ENTER to false, KeyEvent.KEYCODE_MENU to false
        )
        for ((key, prompts) in keys) {
            // A fresh Host per key keeps an earlier key's snackbar out of the next check.
            val host = launch(TvActivity::class.java)
            val tv = host.current!!
            assertEquals(key != KeyEvent.KEYCODE_MENU, tv.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)))
            host.run(100)
            val prompt = tv.findViewById<TextView>(snackbar_text)
            if (!prompts) {
                assertNull(prompt)
                continue
            }
            assertEquals("Are you sure to close MaharTv ?", prompt.text.toString())
            tv.findViewById<View>(snackbar_action).performClick()
            assertTrue(tv.isFinishing)
        }
    }

    @Test
    fun stopReleasesThePlayerAndStartSeeksBack() = Stub(content()).use {
        val host = launch(TvActivity::class.java)
        val tv = host.current as TvActivity
        val playerView: PlayerView = tv.findViewById(R.id.player_view)
        assertTrue(host.run(20000) { ready(host) })
        // One more second of playback makes the position to compare above zero.
        host.run(1000)
        val old = playerView.player!!
        val played = old.currentPosition
        // Stopping through the controller directly expects the player released to IDLE and a saved
        // position no earlier than the one played.
        host.screens.last().pause().stop()
        assertEquals(Player.STATE_IDLE, old.playbackState)
        val position = tv.playbackPosition
        assertTrue(played > 0 && position >= played)
        // After restart a new player must exist and start from the saved position.
        host.screens.last().restart().resume()
        assertNotSame(old, playerView.player)
        assertEquals(position, playerView.player!!.currentPosition)
    }

    @Test
    fun stoppedBeforeTheStreamUrlBuildsThePlayerOnlyAtStart() = Stub(content()).use {
        val host = launch(TvActivity::class.java)
        val playerView = host.current!!.findViewById<PlayerView>(R.id.player_view)
        // Stopping right after launch comes before the stream URL arrives; for 5 s no player may
        // be built, and one appears only after restart.
        host.screens.last().pause().stop()
        assertFalse(host.run(5000) { playerView.player != null })
        host.screens.last().restart().resume()
        assertTrue(host.run(20000) { ready(host) })
    }
}
