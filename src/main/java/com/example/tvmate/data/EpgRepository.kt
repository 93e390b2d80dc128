/*
 * Downloads a country's gzip-compressed guide over HTTP on the IO dispatcher and passes the
 * decompressed stream to EpgParser. The window runs from three hours before the current time to 24
 * hours after it.
 */
package com.example.tvmate.data

import com.example.tvmate.model.Country
import com.example.tvmate.model.Programme
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class EpgRepository {

    suspend fun loadNowNext(country: Country, wantedChannelIds: Set<String>): Map<String, List<Programme>> = withContext(Dispatchers.IO) {
        // No request is made when no channels are wanted.
        if (wantedChannelIds.isEmpty()) return@withContext emptyMap()
        val connection = (URL(country.epgUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 20_000
            readTimeout = 20_000
            instanceFollowRedirects = true
        }
        try {
            // The body is always treated as gzip, so an uncompressed response throws here. Errors
            // reach the caller, and the finally block still disconnects.
            GZIPInputStream(connection.inputStream).use { gzip ->
                val now = System.currentTimeMillis()
                EpgParser.parse(
                    input = gzip,
                    wantedChannelIds = wantedChannelIds,
                    windowStartMillis = now - TimeUnit.HOURS.toMillis(3),
                    windowEndMillis = now + TimeUnit.HOURS.toMillis(24)
                )
            }
        } finally {
            connection.disconnect()
        }
    }
}
