/*
 * Immutable snapshot of the channel screen; it starts out loading, with no error and with empty
 * channels, guide map and favourites.
 */
package com.example.tvmate.ui

import com.example.tvmate.model.Channel
import com.example.tvmate.model.Programme

data class ChannelListUiState(
    val isLoading: Boolean = true,
    val channels: List<Channel> = emptyList(),
    val error: String? = null,
    val epg: Map<String, List<Programme>> = emptyMap(),
    val favorites: Set<String> = emptySet(),
)
