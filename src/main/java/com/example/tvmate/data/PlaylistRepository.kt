/*
 * Builds one channel list from the playlists of every Country, downloading them in parallel and
 * keeping each raw playlist as a per-country file in app storage. loadChannels starts fetchOrCache
 * for each country and flattens the results. fetchOrCache uses the disk copy unless a refresh is
 * forced, and falls back to it when download or parsing fails. readCache turns stored text back
 * into channels through M3uParser.
 */
package com.example.tvmate.data

import android.content.Context
import com.example.tvmate.model.Channel
import com.example.tvmate.model.Country
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext

class PlaylistRepository(private val context: Context) {

    private fun cacheFile(country: Country) =
        File(context.filesDir, "playlist_${country.code}.m3u")

    /**
     * supervisorScope stops one failed download from cancelling the others, but the first failing
     * await still sends control to the catch, which drops every fetched result and rebuilds the
     * list from disk alone.
     */
    suspend fun loadChannels(forceRefresh: Boolean): Result<List<Channel>> = supervisorScope {
        try {
            val deferred = Country.entries.map { country ->
                async { fetchOrCache(country, forceRefresh) }
            }
            val all = deferred.flatMap { it.await() }
            Result.success(all)
        } catch (e: Exception) {
            // Fall back to whatever playlists are cached on disk
            val cached = Country.entries.flatMap { readCache(it) }
            // With nothing cached, the first exception is returned as the failure.
            if (cached.isNotEmpty()) Result.success(cached) else Result.failure(e)
        }
    }

    suspend fun fetchOrCache(country: Country, forceRefresh: Boolean): List<Channel> {
        // A missing or empty cache falls through to a download even when no refresh is forced.
        if (!forceRefresh) {
            val cached = readCache(country)
            if (cached.isNotEmpty()) return cached
        }
        // On download or parse failure, use the cached copy if there is one
        val text = try {
            downloadText(country.playlistUrl)
        } catch (e: Exception) {
            val cached = readCache(country)
            if (cached.isNotEmpty()) return cached
            throw e
        }
        return try {
            // Parsed before it is written, so a body that fails to parse keeps the old cache.
            M3uParser.parse(text, country).also { cacheFile(country).writeText(text) }
        } catch (e: Exception) {
            val cached = readCache(country)
            if (cached.isNotEmpty()) return cached
            throw e
        }
    }

    private fun readCache(country: Country): List<Channel> {
        val file = cacheFile(country)
        if (!file.exists()) return emptyList()
        return M3uParser.parse(file.readText(), country)
    }

    private suspend fun downloadText(url: String): String = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds, so 15 seconds each.
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        conn.instanceFollowRedirects = true
        try {
            // HttpURLConnection throws here on HTTP error statuses, which sends them to the cache
            // fallback too.
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
