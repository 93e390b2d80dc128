/*
 * Drives the channel list screen through one ChannelListUiState in a StateFlow that only this
 * class writes. Construction reads the stored favourites and starts a non-forced load. When
 * channels load, loadEpg fetches guide data per Country, reusing the existing map for 15 minutes
 * unless forced. Every update copies the current state, so fields it does not name keep their
 * values.
 */
package com.example.tvmate.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.tvmate.data.EpgRepository
import com.example.tvmate.data.FavoritesRepository
import com.example.tvmate.data.PlaylistRepository
import com.example.tvmate.model.Channel
import com.example.tvmate.model.Country
import com.example.tvmate.model.Programme
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChannelListViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PlaylistRepository(application)
    private val epgRepository = EpgRepository()
    private val favoritesRepository = FavoritesRepository(application)

    private val _uiState = MutableStateFlow(ChannelListUiState())
    val uiState: StateFlow<ChannelListUiState> = _uiState.asStateFlow()

    /**
     * Starts at 0, so the first staleness check always passes.
     */
    private var epgFetchedAtMillis = 0L

    init {
        _uiState.value = _uiState.value.copy(favorites = favoritesRepository.getFavorites())
        refresh(forceRefresh = false)
    }

    fun toggleFavorite(channelId: String) {
        // State takes whatever set the repository returns instead of flipping the id locally.
        val updated = favoritesRepository.toggleFavorite(channelId)
        _uiState.value = _uiState.value.copy(favorites = updated)
    }

    fun refresh(forceRefresh: Boolean = true) {
        viewModelScope.launch {
            // Only the error is cleared, so the old channels and guide stay visible while loading.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)

            repository.loadChannels(forceRefresh).fold(
                onSuccess = { channels ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        channels = channels,
                        error = null
                    )
                    loadEpg(channels, forceRefresh)
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = error.message ?: "Unable to load channel list"
                    )
                }
            )
        }
    }

    private fun loadEpg(channels: List<Channel>, forceRefresh: Boolean) {
        val ttlMillis = TimeUnit.MINUTES.toMillis(15)
        val cacheStale = System.currentTimeMillis() - epgFetchedAtMillis > ttlMillis
        // The fetch is skipped only if it is not forced, the last fetch was within 15 minutes and
        // a guide map exists. For example, a non-forced refresh 10 minutes after a fetch reuses
        // the map.
        if (!forceRefresh && !cacheStale && _uiState.value.epg.isNotEmpty()) return

        viewModelScope.launch {
            val merged = HashMap<String, List<Programme>>()
            // Each country with channels gets one call with its distinct ids. On duplicate keys,
            // later countries overwrite earlier ones.
            Country.values().forEach { country ->
                val ids = channels.filter { it.country == country }.map { it.epgId }.toSet()
                if (ids.isEmpty()) return@forEach
                // A failing country is skipped so the others still show their guide data.
                runCatching {
                    epgRepository.loadNowNext(country, ids)
                }.onSuccess { merged.putAll(it) }
            }
            // The time is stamped even if every country failed, but the map is then empty, so the
            // next check refetches.
            epgFetchedAtMillis = System.currentTimeMillis()
            // The whole guide map is replaced, so entries for channels no longer listed are
            // dropped.
            _uiState.value = _uiState.value.copy(epg = merged)
        }
    }
}
