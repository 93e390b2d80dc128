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

    private var updateInfo by mutableStateOf<UpdateInfo?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreenCompat.install(this)
        super.onCreate(savedInstanceState)

        // Look for a newer build in the background; a result shows the update dialog
        lifecycleScope.launch {
            val checker = UpdateChecker(
                updateUrl = "https://updates.example/tvapp/update.json",
                currentVersionCode = 2
            )
            updateInfo = checker.checkForUpdate()
        }

        setContent {
            TriskaTvTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    TvMateApp(
                        viewModel = viewModel,
                        onPlayChannel = { channel, nowNext -> openPlayer(channel, nowNext) }
                    )
                    val info = updateInfo
                    if (info != null) {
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
            putExtra("extra_name", channel.name)
            putExtra("extra_url", channel.streamUrl)
            putExtra("extra_user_agent", channel.userAgent)
            putExtra("extra_referrer", channel.referrer)
            
            nowNext?.now?.let { now ->
                putExtra("extra_now_title", now.title)
                putExtra("extra_now_start", now.startMillis)
                putExtra("extra_now_stop", now.stopMillis)
                now.description?.let { putExtra("extra_now_desc", it) }
            }
            nowNext?.next?.let { next ->
                putExtra("extra_next_title", next.title)
                putExtra("extra_next_start", next.startMillis)
            }
        }
        startActivity(intent)
    }
}
