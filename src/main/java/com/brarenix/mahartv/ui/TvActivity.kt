/*
 * Plays a live HLS stream full screen. On create it checks connectivity and asks ApiCall for the
 * LIVE stream URL. On success it builds an ExoPlayer with adaptive track selection and an HLS
 * source taken from the application's data source factory. Lifecycle callbacks create the player
 * once a URL is known and release it on pause or stop, depending on the API level, saving the
 * window and position so the next build seeks back there. ExoPlayerEventHandler drives the
 * buffering indicator, while all D-pad and back keys open a close-confirmation Snackbar.
 */
package com.brarenix.mahartv.ui

import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatButton
import android.support.v7.widget.AppCompatTextView
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import com.brarenix.mahartv.R
import com.brarenix.mahartv.TvApplication
import com.brarenix.mahartv.network.ApiCall
import com.brarenix.mahartv.network.ApiType
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.util.Util
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

class TvActivity : AppCompatActivity() {

    val TAG: String = "TvActivity"

    /**
     * Set true by backHandler and cleared by a delayed post two seconds later.
     */
    private var backAgainToExit = false

    /**
     * Null means no player exists: initializePlayer builds one only when null and releasePlayer
     * sets it back to null, so repeated onStart/onResume calls never stack instances.
     */
    private var player: SimpleExoPlayer? = null

    private var trackSelector: DefaultTrackSelector? = null

    private lateinit var componentListener: ExoPlayerEventHandler

    private var mediaDataSourceFactory: DataSource.Factory? = null

    private lateinit var DEFAULT_COOKIE_MANAGER: CookieManager

    private var playWhenReady = true

    /**
     * Both start at 0 and are filled by releasePlayer; initializePlayer seeks to them, so a
     * rebuilt player resumes where the released one stopped.
     */
    private var currentWindow = 0

    var playbackPosition: Long = 0

    /**
     * One meter shared by AdaptiveTrackSelection and the data source, so throughput measured while
     * downloading segments drives which variant is picked.
     */
    private val BANDWIDTH_METER = DefaultBandwidthMeter()

    /**
     * Empty until apiCall succeeds; onStart and onResume skip building the player while it is
     * still empty.
     */
    private var streamUrl = ""

    /**
     * These lazy lookups must first be read after setContentView in onCreate; an earlier read
     * would find no view and fail the non-null cast.
     */
    private val playerView: PlayerView by lazy { findViewById<PlayerView>(R.id.player_view) }

    private val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }

    private val errorTv: AppCompatTextView by lazy { findViewById<AppCompatTextView>(R.id.error_tv) }

    private val retryBtn: AppCompatButton by lazy { findViewById<AppCompatButton>(R.id.retry_btn) }


    /**
     * Builds the HLS source on the data source that shares BANDWIDTH_METER.
     */
    private fun buildMediaSource(uri: Uri): MediaSource {

        return HlsMediaSource.Factory(buildDataSource(true)).createMediaSource(uri)

    }

    /**
     * True reuses the shared meter so download measurements reach track selection; false gives a
     * fresh meter whose estimates nothing else reads.
     */
    private fun buildDataSource(bandWidthMeter: Boolean): DataSource.Factory {
        return (application as TvApplication).buildDataSourceFactory(if (bandWidthMeter) BANDWIDTH_METER else DefaultBandwidthMeter())
    }

    private fun initializePlayer() {
        if (player == null) {
            Log.i(TAG, "player is null")
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
            trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
            player = SimpleExoPlayer.Builder(this, DefaultRenderersFactory(this)).setTrackSelector(trackSelector)
                .setLoadControl(DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build()
            player?.addListener(componentListener)
            player?.playWhenReady = true
            // Seeks before prepare; on the first build this is window 0, position 0.
            player?.seekTo(currentWindow, playbackPosition)
            val uri = Uri.parse(streamUrl)
            val mediaSource = buildMediaSource(uri)
            // resetPosition is false so the seek above is kept rather than replaced by the default
            // start position.
            player?.prepare(mediaSource, false, false)
            playerView.player = player
        } else {
            Log.i(TAG, "player is not null")
        }
    }

    /**
     * Saves playWhenReady, position and window before release, because the instance is discarded
     * right after and the fields are the only record.
     */
    private fun releasePlayer() {
        if (player != null) {
            playWhenReady = player!!.playWhenReady
            playbackPosition = player!!.currentPosition
            currentWindow = player!!.currentWindowIndex
            player!!.playWhenReady = false
            player!!.release()
            player = null
            trackSelector = null
        }
    }

    override fun onResume() {
        super.onResume()
        // onStart also calls initializePlayer; the null check in it makes whichever call comes
        // second a no-op.
        if (streamUrl != "") initializePlayer()
    }

    override fun onPause() {
        super.onPause()
        // On API 24+ an activity can stay visible while paused in multi-window, so release waits
        // for onStop there; older levels release here.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }

    override fun onStart() {
        super.onStart()
        if (streamUrl != "") initializePlayer()
    }

    /**
     * The Snackbar's CLOSE action is the only path to finish() from these keys, since onKeyDown
     * consumes BACK.
     */
    private fun backHandler() {
        backAgainToExit = true
        val snackBar = Snackbar.make(
            playerView,
            "Are you sure to close MaharTv ?",
            Snackbar.LENGTH_LONG
        )
            .setActionTextColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setAction("CLOSE") { finish() }
        snackBar.show()

        Handler().postDelayed({
            // Reset the exit flag after two seconds
            backAgainToExit = false
        }, 2000)
    }

    /**
     * Every D-pad direction and BACK open the close prompt and return true so the event is
     * consumed; ENTER and ESCAPE are consumed with only a log; any other key returns false,
     * reporting it unhandled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.d("debug", "we are here")
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                backHandler()
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                backHandler()
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                backHandler()
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                backHandler()
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                backHandler()
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ESCAPE -> {
                Log.d("OnKey", "key pressed!")
                return true
            }
        }
        return false
    }

    private fun apiCall() {
        if (ApiCall.isNetworkAvailable(this)) {
            progressBar.visibility = View.VISIBLE
            // On success the message is the stream URL; on failure it is the text shown in
            // errorTv.
            ApiCall.request(this, ApiType.LIVE) { message, isSuccess ->
                if (isSuccess) {
                    streamUrl = message
                    // Once stopped, onStart builds the player instead.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) initializePlayer()
                    // Leaves the progress bar visible; it is hidden only when the listener sees
                    // STATE_READY.
                    showErrorView(false)
                } else {
                    errorTv.text = message
                    showErrorView(true)
                }
            }
        } else {
            errorTv.text = "Internet Connection is not Avaliable."
            showErrorView(true)
        }
    }

    /**
     * initComponents must run before apiCall because the success callback reaches
     * componentListener, which is lateinit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initComponents()
        apiCall()
    }

    /**
     * True swaps the player for the error text and retry button; false shows the player and a
     * progress bar while loading.
     */
    private fun showErrorView(isErrorViewVisible: Boolean) {
        if (isErrorViewVisible) {
            playerView.visibility = View.GONE
            errorTv.visibility = View.VISIBLE
            retryBtn.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        } else {
            progressBar.visibility = View.VISIBLE
            playerView.visibility = View.VISIBLE
            retryBtn.visibility = View.GONE
            errorTv.visibility = View.GONE
        }
    }

    private fun initComponents() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        componentListener = ExoPlayerEventHandler()
        // Switches the layout back to the player and progress bar, then re-requests the stream
        // URL, whose failure brings the error view back.
        retryBtn.setOnClickListener {
            showErrorView(false)
            apiCall()
        }
        DEFAULT_COOKIE_MANAGER = CookieManager()
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER)
    }

    /**
     * Inner class so state callbacks can update the activity's progress bar and player view
     * directly.
     */
    private inner class ExoPlayerEventHandler :
        Player.EventListener {
        override fun onLoadingChanged(isLoading: Boolean) {

        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {

        }

        override fun onPlayerError(error: ExoPlaybackException?) {

        }

        /**
         * Buffering dims the video to 0.6 alpha and shows the spinner; READY restores full alpha
         * and hides it; other states are only logged.
         */
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_IDLE -> Log.i(TAG, "State IDLE")
                Player.STATE_BUFFERING -> {
                    progressBar.visibility = View.VISIBLE
                    playerView.alpha = 0.6f
                }
                Player.STATE_READY -> {
                    progressBar.visibility = View.GONE
                    playerView.alpha = 1f
                }
                Player.STATE_ENDED -> Log.i(TAG, "STATE_ENDED")
                else -> Log.i(TAG, "UnKnown State")
            }
        }

        override fun onTracksChanged(
            trackGroups: TrackGroupArray?,
            trackSelections: TrackSelectionArray?
        ) {

        }

        fun onTimelineChanged(timeline: Timeline, manifest: Any) {

        }

        fun onPositionDiscontinuity() {

        }
    }

}
