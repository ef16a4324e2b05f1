/*
 * Application subclass that builds ExoPlayer data source factories. The public factory wraps an
 * HTTP factory tagged with a fixed user agent, and both report transfers to the same listener
 * passed in by the caller.
 */
package com.brarenix.mahartv

import android.app.Application
import android.content.Context

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.TransferListener

class TvApplication : Application() {

    private val userAgent: String = "MaharTv"

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * Returns a [DataSource.Factory].
     */
    fun buildDataSourceFactory(listener: TransferListener): DataSource.Factory {
        // DefaultDataSourceFactory serves local and other URI schemes itself and hands http(s)
        // URIs to the HTTP factory built below.
        return DefaultDataSourceFactory(this, listener, buildHttpDataSourceFactory(listener))
    }

    /**
     * Returns a [HttpDataSource.Factory].
     */
    private fun buildHttpDataSourceFactory(listener: TransferListener): HttpDataSource.Factory {
        return DefaultHttpDataSourceFactory(userAgent, listener)
    }
}
