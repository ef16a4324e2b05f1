package com.brarenix.mahartv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.URI
import java.time.Duration

/**
 * Plays Android's part around the app under Robolectric, for the tests and Start: runs the main
 * looper's clock in step with real time (the stub and the player's loads run in real time), starts
 * each activity that the app starts, and ends each one that finishes.
 */
class Host(intent: Intent) {
    val screens = ArrayList<ActivityController<out Activity>>()
    val current: Activity? get() = screens.lastOrNull()?.get()

    init {
        open(intent)
    }

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        val previous = screens.lastOrNull()
        previous?.pause()
        screens += Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        previous?.stop()
    }

    /** Runs the app for [ms] of its clock, or until [done] holds; returns [done]. */
    fun run(ms: Long, done: () -> Boolean = { false }): Boolean {
        for (step in 0 until ms / STEP) {
            Thread.sleep(STEP)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            current?.let { shadowOf(it).nextStartedActivity }?.let { open(it) }
            for (c in screens.filter { it.get().isFinishing }) {
                if (c === screens.last()) c.pause().stop()
                screens.remove(c.destroy())
            }
            if (done()) return true
        }
        return done()
    }

    /** A remote-control key, pressed and released on the current screen; true when it was handled. */
    fun press(code: Int): Boolean = current!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        .also { current?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code)) }

    companion object {
        const val STEP = 20L
    }
}

/** stubs/StreamStub.java over [content], on the port that mahartv.baseUrl names. */
class Stub(content: File) : AutoCloseable {
    private val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/java").path, "stubs/StreamStub.java",
        URI(System.getProperty("mahartv.baseUrl")).port.toString(), content.path
    ).redirectErrorStream(true).start()

    init {
        process.inputStream.bufferedReader().readLine() // waits until it listens
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
