package com.brarenix.mahartv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start, with Robolectric as Android's host; not a test (the default test run leaves it
 * out, the README starts it). Launches the manifest's launcher activity and runs it for -Dseconds
 * (6 by default), then presses each key of -Dkeys (KeyEvent names without KEYCODE_, comma
 * separated) and runs it for 2 seconds, printing after each step what the current screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val host = Host(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        host.run(System.getProperty("seconds", "6").toLong() * 1000)
        show(host, "start")
        for (key in System.getProperty("keys", "").split(',').filter { it.isNotBlank() }) {
            if (host.current == null) break
            host.press(KeyEvent.keyCodeFromString("KEYCODE_$key"))
            host.run(2000)
            show(host, key)
        }
    }

    private fun show(host: Host, step: String) {
        val screen = host.current
        println("== after $step: ${screen?.javaClass?.simpleName ?: "no screen, the app has closed"}")
        screen?.let { show(it.window.decorView, "") }
    }

    private fun show(view: View, indent: String) {
        if (!view.isShown) return
        val name = if (view.id == View.NO_ID) null else view.resources.getResourceEntryName(view.id)
        when {
            view is PlayerView -> println("$indent$name: player ${view.player?.playbackState?.let { STATES[it] }}, alpha ${view.alpha}")
            view is TextView && view.text.isNotEmpty() -> println("$indent$name: \"${view.text}\"${if (view.isFocused) " (focused)" else ""}")
            view is ImageView && name != null -> println("$indent$name: ${view.drawable?.javaClass?.simpleName ?: "no image"}")
            name != null && view !is ViewGroup -> println("$indent$name")
        }
        if (view is ViewGroup && view !is PlayerView) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
    }

    companion object {
        val STATES = mapOf(1 to "IDLE", 2 to "BUFFERING", 3 to "READY", 4 to "ENDED")
    }
}
