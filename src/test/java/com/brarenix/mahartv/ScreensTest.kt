package com.brarenix.mahartv

import android.content.Context
import android.net.ConnectivityManager
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.TextView
import com.brarenix.mahartv.ui.IntroPageActivity
import com.brarenix.mahartv.ui.TvActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun introOpensOnTheSplash() {
        val intro = Robolectric.setupActivity(IntroPageActivity::class.java)
        val splash = intro.findViewById<AppCompatImageView>(R.id.splash_image)
        assertEquals(View.VISIBLE, splash.visibility)
        assertNotNull(splash.drawable)
        assertEquals(View.GONE, intro.findViewById<View>(R.id.progress_bar).visibility)
    }

    @Test
    fun tvWithoutNetworkOffersRetry() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val tv = Robolectric.setupActivity(TvActivity::class.java)
        assertEquals("Internet Connection is not Avaliable.", tv.findViewById<TextView>(R.id.error_tv).text.toString())
        assertEquals(View.VISIBLE, tv.findViewById<View>(R.id.retry_btn).visibility)
        assertEquals(View.GONE, tv.findViewById<View>(R.id.player_view).visibility)
    }
}
