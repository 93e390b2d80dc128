/*
 * Shows the channel list screen and starts PlayerActivity for a chosen channel, passing the stream
 * details and any current or next guide entry as intent extras. In parallel, a coroutine checks
 * for a newer build. The result is stored in Compose state, so a non-null result makes the update
 * dialog appear on the next recomposition. Dismissing or confirming the dialog sets the state back
 * to null, which hides it.
 */
package com.example.tvmate

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.example.tvmate.data.ApkDownloader
import com.example.tvmate.data.UpdateChecker
import com.example.tvmate.data.UpdateInfo
import com.example.tvmate.model.Channel
import com.example.tvmate.model.NowNext
import com.example.tvmate.ui.ChannelListViewModel
import com.example.tvmate.ui.theme.TriskaTvTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val viewModel: ChannelListViewModel by viewModels()

    /**
     * Null means no dialog. Because it is snapshot state, the assignment from the coroutine
     * triggers recomposition of the setContent block.
     */
    private var updateInfo by mutableStateOf<UpdateInfo?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreenCompat.install(this)
        super.onCreate(savedInstanceState)

        // Look for a newer build in the background; a result shows the update dialog
        lifecycleScope.launch {
            val checker = UpdateChecker(
                updateUrl = "https://updates.example/tvapp/update.json",
                currentVersionCode = BuildConfig.VERSION_CODE
            )
            // A null result leaves the dialog hidden. The coroutine is tied to lifecycleScope, so
            // it is cancelled if the activity is destroyed before the check finishes.
            updateInfo = checker.checkForUpdate()
        }

        setContent {
            TriskaTvTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    TvMateApp(
                        viewModel = viewModel,
                        onPlayChannel = { channel, nowNext -> openPlayer(channel, nowNext) }
                    )
                    // A local copy is needed because a delegated property cannot be smart-cast to
                    // non-null.
                    val info = updateInfo
                    if (info != null) {
                        // On confirm, the download starts first and the state is then cleared, so
                        // the dialog closes.
                        UpdateAvailableDialog(
                            updateInfo = info,
                            onDismiss = { updateInfo = null },
                            onConfirm = {
                                ApkDownloader(this@MainActivity).downloadAndInstall(info.apkUrl)
                                updateInfo = null
                            }
                        )
                    }
                }
            }
        }
    }

    private fun openPlayer(channel: Channel, nowNext: NowNext?) {
        val intent = Intent(this, PlayerActivity::class.java).apply {
            putExtra(PlayerActivity.EXTRA_NAME, channel.name)
            putExtra(PlayerActivity.EXTRA_URL, channel.streamUrl)
            putExtra(PlayerActivity.EXTRA_USER_AGENT, channel.userAgent)
            putExtra(PlayerActivity.EXTRA_REFERRER, channel.referrer)
            
            // Extras for the current program are added only when guide data has one, and its
            // description only when it is non-null. PlayerActivity may therefore receive none of
            // them.
            nowNext?.now?.let { now ->
                putExtra(PlayerActivity.EXTRA_NOW_TITLE, now.title)
                putExtra(PlayerActivity.EXTRA_NOW_START, now.startMillis)
                putExtra(PlayerActivity.EXTRA_NOW_STOP, now.stopMillis)
                now.description?.let { putExtra(PlayerActivity.EXTRA_NOW_DESC, it) }
            }
            // Only the title and start time of the next program are passed, with no stop time or
            // description.
            nowNext?.next?.let { next ->
                putExtra(PlayerActivity.EXTRA_NEXT_TITLE, next.title)
                putExtra(PlayerActivity.EXTRA_NEXT_START, next.startMillis)
            }
        }
        startActivity(intent)
    }
}
