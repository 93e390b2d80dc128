package com.example.tvmate

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.tvmate.model.Channel
import com.example.tvmate.model.Country
import com.example.tvmate.model.NowNext
import com.example.tvmate.model.nowAndNext
import com.example.tvmate.ui.ChannelListViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The channel list: one tab per country, the chosen country's channels with favourites first,
 * each with its group and the programmes on now and next.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TvMateApp(viewModel: ChannelListViewModel, onPlayChannel: (Channel, NowNext?) -> Unit) {
    val uiState by viewModel.uiState.collectAsState()
    var country by rememberSaveable { mutableStateOf(Country.entries.first()) }
    val channels = uiState.channels.filter { it.country == country }
        .sortedByDescending { it.id in uiState.favorites }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = {
                    IconButton(onClick = { viewModel.refresh() }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "Refresh")
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            ScrollableTabRow(selectedTabIndex = country.ordinal) {
                Country.entries.forEach { entry ->
                    Tab(
                        selected = entry == country,
                        onClick = { country = entry },
                        text = { Text("${entry.flag} ${entry.label}") }
                    )
                }
            }
            val error = uiState.error
            when {
                channels.isEmpty() && uiState.isLoading ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                channels.isEmpty() && error != null ->
                    Column(
                        Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(error, color = MaterialTheme.colorScheme.error)
                        Button(onClick = { viewModel.refresh() }, Modifier.padding(top = 16.dp)) {
                            Text("Retry")
                        }
                    }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(channels) { channel ->
                        val nowNext = uiState.epg[channel.epgId].orEmpty().nowAndNext()
                        ChannelRow(
                            channel = channel,
                            nowNext = nowNext,
                            isFavorite = channel.id in uiState.favorites,
                            onToggleFavorite = { viewModel.toggleFavorite(channel.id) },
                            onClick = { onPlayChannel(channel, nowNext) }
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChannelRow(
    channel: Channel,
    nowNext: NowNext,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
) {
    val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(channel.name) },
        supportingContent = {
            Column {
                channel.group?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
                nowNext.now?.let { Text("Now: ${it.title}", color = MaterialTheme.colorScheme.primary) }
                nowNext.next?.let { Text("Next: ${it.title} ${timeFormat.format(Date(it.startMillis))}") }
            }
        },
        trailingContent = {
            IconButton(onClick = onToggleFavorite) {
                Icon(
                    if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (isFavorite) "Remove favourite" else "Add favourite"
                )
            }
        }
    )
}
