/*
 * Shows a splash screen, then after three seconds hides it and requests a promotion image. If the
 * reply has promote true, the image is shown with a button to continue. Otherwise, or with no
 * network, the activity opens TvActivity and finishes. Each delayed and request callback checks
 * isFinishing before touching views.
 */
package com.brarenix.mahartv.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatImageView
import android.widget.ProgressBar

import com.brarenix.mahartv.R
import com.brarenix.mahartv.network.ApiCall
import com.brarenix.mahartv.network.ApiType
import com.bumptech.glide.Glide

class IntroPageActivity: AppCompatActivity() {


    /**
     * Views are looked up lazily, so they must only be read after setContentView in onCreate.
     */
    private val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    private val liveBtn: AppCompatButton by lazy { findViewById<AppCompatButton>(R.id.live) }
    private val splashImage: AppCompatImageView by lazy { findViewById<AppCompatImageView>(R.id.splash_image) }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.intro_activity)
        liveBtn.setOnClickListener {
            // Disabling the button for 1400 ms keeps a quick second tap from starting TvActivity
            // twice.
            liveBtn.isEnabled = false
            Handler().postDelayed({
                liveBtn.isEnabled = true
            }, 1400)
            goLive()
        }
        // After the splash delay, hide the splash and ask for the promotion image
        Handler().postDelayed({
            // Skips the request if the user already left through the live button within the three
            // seconds.
            if (isFinishing) return@postDelayed
            apiCall()
            splashImage.visibility = View.GONE
            liveBtn.visibility = View.GONE
        }, 3000)

    }

    private fun goLive() {
        startActivity(Intent(this, TvActivity::class.java))
        // Finishing removes this screen, so pressing back from TvActivity does not return here.
        finish()
    }

    private fun apiCall() {
        if (ApiCall.isNetworkAvailable(this)) {
            progressBar.visibility = View.VISIBLE
            ApiCall.request(this, ApiType.PRMOTE) { url: String, promote: Boolean ->
                if (isFinishing) return@request
                progressBar.visibility = View.GONE
                splashImage.visibility = View.VISIBLE
                if (promote) {
                    Glide.with(this).load(url).into(splashImage)
                    // The button is shown again here as the way forward from the promotion image.
                    liveBtn.visibility = View.VISIBLE
                } else {
                    goLive()
                }
            }
        } else {
            progressBar.visibility = View.GONE

            goLive()
        }
    }
}
