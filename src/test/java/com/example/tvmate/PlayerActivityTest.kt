package com.example.tvmate

import android.content.Intent
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.test.core.app.ApplicationProvider
import com.example.tvmate.stubs.StandInServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    private val server = StandInServer()
    private lateinit var controller: ActivityController<PlayerActivity>

    @After
    fun stopServer() = server.close()

    private fun start(
        url: String?,
        userAgent: String? = null,
        referrer: String? = null,
        name: String = "IT Sport",
        programmes: Intent.() -> Unit = {},
    ): PlayerActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), PlayerActivity::class.java)
            .putExtra("extra_name", name)
            .putExtra("extra_url", url)
            .putExtra("extra_user_agent", userAgent)
            .putExtra("extra_referrer", referrer)
            .apply(programmes)
        controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        return controller.get()
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id)

    private fun PlayerActivity.icon(id: Int) =
        shadowOf(findViewById<ImageButton>(id).drawable).createdFromResId

    private fun PlayerActivity.pressBack() {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun showsTheChannelAndItsProgrammes() {
        val startMillis = 1_700_000_000_000L
        val activity = start("https://streams.example/it/news.wav", name = "IT News 24") {
            putExtra("extra_now_title", "News Live")
            putExtra("extra_now_start", startMillis)
            putExtra("extra_now_stop", startMillis + 3_600_000)
            putExtra("extra_now_desc", "The day's news")
            putExtra("extra_next_title", "News Later")
            putExtra("extra_next_start", startMillis + 3_600_000)
        }
        val time = SimpleDateFormat("HH:mm", Locale.getDefault())

        assertEquals("IT News 24", activity.text(R.id.channelNameText).text.toString())
        assertEquals(
            "▶ News Live (${time.format(Date(startMillis))}–${time.format(Date(startMillis + 3_600_000))})",
            activity.text(R.id.nowText).text.toString()
        )
        assertEquals("The day's news", activity.text(R.id.descriptionText).text.toString())
        assertEquals(
            "Next: News Later · ${time.format(Date(startMillis + 3_600_000))}",
            activity.text(R.id.nextText).text.toString()
        )
    }

    @Test
    fun playsTheStreamWithTheChannelsHeaders() {
        val activity = start("https://streams.example/it/sport.wav", "StandInPlayer/2.0", "https://sport.example/")
        waitFor { activity.text(R.id.statusText).visibility == View.GONE }
        val request = server.requestsTo("/it/sport.wav").first()
        assertEquals("StandInPlayer/2.0", request.headers["User-Agent"])
        assertEquals("https://sport.example/", request.headers["Referer"])

        start("https://streams.example/it/news.wav")
        waitFor { server.requestsTo("/it/news.wav").isNotEmpty() }
        val news = server.requestsTo("/it/news.wav").first()
        assertTrue(news.headers["User-Agent"]!!.startsWith("Mozilla/5.0"))
        assertNull(news.headers["Referer"])
    }

    @Test
    fun playbackResumesWhenTheScreenReturns() {
        val activity = start("https://streams.example/it/news.wav")
        waitFor { activity.text(R.id.statusText).visibility == View.GONE }
        val requests = server.requestsTo("/it/news.wav").size
        controller.pause().stop().restart().resume()
        waitFor { server.requestsTo("/it/news.wav").size > requests }
    }

    @Test
    fun aMissingStreamShowsThePlaybackError() {
        val activity = start("https://streams.example/it/movies.wav")
        val error = activity.getString(R.string.player_error_playback)
        waitFor(60_000) { activity.text(R.id.statusText).text.toString() == error }
        assertEquals(View.VISIBLE, activity.text(R.id.statusText).visibility)
        assertTrue(ShadowToast.getLatestToast() != null)
    }

    @Test
    fun withoutAUrlTheStatusSaysSo() {
        val activity = start(null)
        assertEquals(activity.getString(R.string.player_error_no_url), activity.text(R.id.statusText).text.toString())
    }

    @Test
    fun fullscreenAndBack() {
        val activity = start("https://streams.example/it/news.wav")
        activity.findViewById<View>(R.id.fullscreenButton).performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.infoScroll).visibility)
        assertNull((activity.findViewById<View>(R.id.playerFrame).layoutParams as ConstraintLayout.LayoutParams).dimensionRatio)
        assertEquals(R.drawable.ic_fullscreen_exit, activity.icon(R.id.fullscreenButton))

        activity.pressBack()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.infoScroll).visibility)
        assertEquals(R.drawable.ic_fullscreen, activity.icon(R.id.fullscreenButton))
        assertTrue(!activity.isFinishing)

        activity.pressBack()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun muteAndRestore() {
        val activity = start("https://streams.example/it/news.wav")
        val seekBar = activity.findViewById<SeekBar>(R.id.volumeSeekBar)
        val mute = activity.findViewById<ImageButton>(R.id.muteButton)
        mute.performClick()
        assertEquals(0, seekBar.progress)
        assertEquals(R.drawable.ic_volume_off, activity.icon(R.id.muteButton))
        mute.performClick()
        assertEquals(100, seekBar.progress)
        assertEquals(R.drawable.ic_volume_up, activity.icon(R.id.muteButton))
    }
}
