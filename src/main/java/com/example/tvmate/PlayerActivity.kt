/*
 * Plays one stream whose URL, channel name, user agent, referrer and programme-guide entries
 * arrive as intent extras, and shows the guide entries under the video. onCreate reads the extras,
 * fills the text views and wires the volume and fullscreen controls, then builds an ExoPlayer
 * whose HTTP requests carry the user agent and an optional Referer header. A blank URL shows an
 * error and no player is built. The seek bar (0–100) and the player volume (0–1) are kept in step,
 * and volumeBeforeMute holds the level to restore after muting. The player is stopped in onStop,
 * prepared again in onStart and released in onDestroy.
 */
package com.example.tvmate

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PlayerActivity : AppCompatActivity() {

    companion object {
        /**
         * Sent when the intent has no user agent or a blank one, so stream requests present a
         * desktop browser string.
         */
        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                "(KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

        /**
         * Keys for the launching intent. Playback needs the URL; a missing name becomes "Channel",
         * and a missing or blank user agent becomes DEFAULT_USER_AGENT.
         */
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_USER_AGENT = "extra_user_agent"
        const val EXTRA_REFERRER = "extra_referrer"

        /**
         * Programme-guide keys. Times are epoch milliseconds shown as HH:mm, and a time that is
         * not above zero (the default is -1) is left out of the text.
         */
        const val EXTRA_NOW_TITLE = "extra_now_title"
        const val EXTRA_NOW_START = "extra_now_start"
        const val EXTRA_NOW_STOP = "extra_now_stop"
        const val EXTRA_NOW_DESC = "extra_now_desc"
        const val EXTRA_NEXT_TITLE = "extra_next_title"
        const val EXTRA_NEXT_START = "extra_next_start"
    }

    /**
     * Null until onCreate builds it, and it stays null when the URL is blank or after onDestroy,
     * so every use goes through ?.
     */
    private var player: ExoPlayer? = null
    private lateinit var playerFrame: FrameLayout
    private lateinit var infoScroll: View
    private lateinit var fullscreenButton: ImageButton
    private lateinit var muteButton: ImageButton
    private lateinit var volumeSeekBar: SeekBar
    private var isFullscreen = false
    /**
     * Player volume in the range 0..1, saved just before muting so that toggleMute can restore it.
     * Starts at full volume.
     */
    private var volumeBeforeMute = 1f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        val name = intent.getStringExtra(EXTRA_NAME) ?: "Channel"
        val url = intent.getStringExtra(EXTRA_URL)
        val userAgent = intent.getStringExtra(EXTRA_USER_AGENT)
        val referrer = intent.getStringExtra(EXTRA_REFERRER)

        val nowTitle = intent.getStringExtra(EXTRA_NOW_TITLE)
        val nowStart = intent.getLongExtra(EXTRA_NOW_START, -1L)
        val nowStop = intent.getLongExtra(EXTRA_NOW_STOP, -1L)
        val nowDesc = intent.getStringExtra(EXTRA_NOW_DESC)
        val nextTitle = intent.getStringExtra(EXTRA_NEXT_TITLE)
        val nextStart = intent.getLongExtra(EXTRA_NEXT_START, -1L)

        // 用频道名作为 Activity 标题
        title = name

        playerFrame = findViewById(R.id.playerFrame)
        infoScroll = findViewById(R.id.infoScroll)
        fullscreenButton = findViewById(R.id.fullscreenButton)
        muteButton = findViewById(R.id.muteButton)
        volumeSeekBar = findViewById(R.id.volumeSeekBar)
        val statusText = findViewById<TextView>(R.id.statusText)
        val playerView = findViewById<PlayerView>(R.id.playerView)
        val channelNameText = findViewById<TextView>(R.id.channelNameText)
        val nowText = findViewById<TextView>(R.id.nowText)
        val descriptionText = findViewById<TextView>(R.id.descriptionText)
        val nextText = findViewById<TextView>(R.id.nextText)

        channelNameText.text = name
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        if (!nowTitle.isNullOrBlank()) {
            // Both ends must be present. For example, start 20:00 and stop 21:30 give "▶ News
            // (20:00–21:30)"; if either time is -1, only "▶ News" is shown.
            val timeRange = if (nowStart > 0 && nowStop > 0)
                " (${timeFormat.format(Date(nowStart))}–${timeFormat.format(Date(nowStop))})"
            else ""
            nowText.text = "▶ $nowTitle$timeRange"
            nowText.visibility = View.VISIBLE
        }
        if (!nowDesc.isNullOrBlank()) {
            descriptionText.text = nowDesc
            descriptionText.visibility = View.VISIBLE
        }
        if (!nextTitle.isNullOrBlank()) {
            val nextTime = if (nextStart > 0) " · ${timeFormat.format(Date(nextStart))}" else ""
            nextText.text = "Next: $nextTitle$nextTime"
            nextText.visibility = View.VISIBLE
        }

        fullscreenButton.setOnClickListener { toggleFullscreen() }

        // 初始音量 100%
        volumeSeekBar.progress = 100
        // Only a drag by the user changes the player volume, so the progress values that
        // toggleMute sets do not feed back in. Progress 50 sets the volume to 0.5, and 0 shows the
        // muted icon. volumeBeforeMute is not updated here.
        volumeSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    player?.volume = progress / 100f
                    muteButton.setImageResource(
                        if (progress == 0) R.drawable.ic_volume_off else R.drawable.ic_volume_up
                    )
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        muteButton.setOnClickListener { toggleMute() }

        // The listeners are wired before this return, so the controls still respond when there is
        // no player.
        if (url.isNullOrBlank()) {
            statusText.text = getString(R.string.player_error_no_url)
            return
        }

        // Cross-protocol redirects let a stream that moves between http and https keep playing.
        // The Referer header is added to every request only when a referrer was given.
        val httpDataSourceFactory =
            DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent?.takeIf { it.isNotBlank() } ?: DEFAULT_USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .apply {
                    if (!referrer.isNullOrBlank()) {
                        setDefaultRequestProperties(mapOf("Referer" to referrer))
                    }
                }

        val exoPlayer = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(httpDataSourceFactory))
            .build()
            .apply {
                // The status text is hidden once the stream is ready. It shows again only on an
                // error, together with a toast carrying the exception message.
                addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_READY) {
                            statusText.visibility = View.GONE
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        statusText.visibility = View.VISIBLE
                        statusText.text = getString(R.string.player_error_playback)
                        Toast.makeText(this@PlayerActivity, error.message, Toast.LENGTH_LONG)
                            .show()
                    }
                })
            }

        // The view is attached and the item set before prepare starts loading. The field is
        // assigned last, after the player is fully configured.
        playerView.player = exoPlayer
        exoPlayer.setMediaItem(MediaItem.fromUri(url))
        exoPlayer.playWhenReady = true
        exoPlayer.prepare()
        player = exoPlayer
    }

    private fun toggleFullscreen() {
        if (isFullscreen) exitFullscreen() else enterFullscreen()
    }

    /**
     * Switches between silence and the remembered level, and keeps the seek bar and icon in step
     * with the player.
     */
    private fun toggleMute() {
        // A missing player (no URL) reads as full volume, so a press takes the mute branch and only
        // the seek bar and icon change.
        val currentVolume = player?.volume ?: 1f
        // Example: at volume 0.6, a press saves 0.6 and sets the bar to 0. A second press sees 0,
        // restores 0.6 and moves the bar to about 60. volumeBeforeMute is only ever saved when it
        // is above 0, so the fallback to 1 covers its starting value.
        if (currentVolume > 0f) {
            // 静音前记住当前音量
            volumeBeforeMute = currentVolume
            player?.volume = 0f
            volumeSeekBar.progress = 0
            muteButton.setImageResource(R.drawable.ic_volume_off)
        } else {
            // 恢复：优先用静音前的值，否则回 100%
            val restore = if (volumeBeforeMute > 0f) volumeBeforeMute else 1f
            player?.volume = restore
            volumeSeekBar.progress = (restore * 100).toInt()
            muteButton.setImageResource(R.drawable.ic_volume_up)
        }
    }

    private fun enterFullscreen() {
        isFullscreen = true
        // 锁到横屏（SENSOR_LANDSCAPE 允许正反横屏）
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // 隐藏系统状态栏和导航栏
        hideSystemBars()
        // 隐藏下方信息区
        infoScroll.visibility = View.GONE
        // 播放区拉伸到铺满屏幕（去掉 16:9 比例，底部约束到父布局）
        (playerFrame.layoutParams as ConstraintLayout.LayoutParams).apply {
            dimensionRatio = null
            // The edited params object is assigned back through the setter so the frame is laid
            // out again. Changing the fields alone would not request a new layout.
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        }.let { playerFrame.layoutParams = it }
        // 切换图标：显示「退出全屏」
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit)
    }

    private fun exitFullscreen() {
        isFullscreen = false
        // 解除方向锁定
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // 显示系统栏
        showSystemBars()
        // 重新显示信息区
        infoScroll.visibility = View.VISIBLE
        // 恢复 16:9 比例
        (playerFrame.layoutParams as ConstraintLayout.LayoutParams).apply {
            // The ratio "H,16:9" makes the height follow the width. Unsetting the bottom
            // constraint lets that ratio decide the height again, instead of the parent's bottom
            // edge.
            dimensionRatio = "H,16:9"
            bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        }.let { playerFrame.layoutParams = it }
        fullscreenButton.setImageResource(R.drawable.ic_fullscreen)
    }

    /**
     * While in fullscreen, Back only leaves fullscreen; a second press goes on to the normal back
     * handling.
     */
    override fun onBackPressed() {
        if (isFullscreen) exitFullscreen() else super.onBackPressed()
    }

    private fun hideSystemBars() {
        // On API 30 and above, the insets controller hides both bars, and a swipe shows them
        // briefly before they hide again. Older versions use the deprecated flags, where
        // IMMERSIVE_STICKY gives the same swipe behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    private fun showSystemBars() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(
                WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()
            )
        } else {
            // Setting the visibility to SYSTEM_UI_FLAG_VISIBLE replaces every flag set by
            // hideSystemBars in one step.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    override fun onStart() {
        super.onStart()
        // Prepares the stream again after onStop; a player that is not idle ignores this.
        player?.prepare()
    }

    override fun onStop() {
        super.onStop()
        // Stopping here frees the decoder and network connections. The player and its media item
        // are kept, since onCreate is the only place a player is built.
        player?.stop()
    }

    /**
     * Releasing the player frees its resources for good. Setting the field to null turns any later
     * player?. call into a no-op.
     */
    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        player = null
    }
}
