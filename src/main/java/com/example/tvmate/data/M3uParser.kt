/*
 * Turns M3U playlist text into Channel objects for one country. Each #EXTINF line stores its
 * attributes and display name as pending state. The next non-comment line is read as the stream
 * URL and uses that state to build a channel.
 */
package com.example.tvmate.data

import com.example.tvmate.model.Channel
import com.example.tvmate.model.Country
import java.util.Locale

object M3uParser {

    /**
     * Matches key="value" pairs. Keys may use letters, digits, underscores and hyphens, and values
     * cannot contain a double quote.
     */
    private val attrRegex = Regex("""([a-zA-Z0-9_-]+)="([^"]*)"""")

    fun parse(playlist: String, country: Country): List<Channel> {
        val out = mutableListOf<Channel>()
        var pendingAttrs: Map<String, String>? = null
        var pendingName: String? = null
        var index = 0

        playlist.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { line ->
                when {
                    line.startsWith("#EXTINF") -> {
                        // Keys are lowercased, so attribute lookups below ignore case.
                        pendingAttrs = attrRegex.findAll(line).associate {
                            it.groupValues[1].lowercase(Locale.ROOT) to it.groupValues[2]
                        }
                        // The display name is whatever follows the last comma on the line.
                        pendingName = line.substringAfterLast(",").trim()
                    }
                    // Other lines starting with # are skipped and leave the pending entry in
                    // place.
                    !line.startsWith("#") -> {
                        val attrs = pendingAttrs
                        val name = pendingName
                        // A URL with no #EXTINF line before it produces no channel.
                        if (attrs != null && name != null) {
                            out += Channel(
                                id = attrs["tvg-id"]?.takeIf { it.isNotBlank() }
                                    ?: "${country.code}-$index",
                                name = name,
                                logoUrl = attrs["tvg-logo"],
                                group = attrs["group-title"],
                                country = country,
                                streamUrl = line,
                                userAgent = attrs["http-user-agent"],
                                referrer = attrs["http-referrer"] ?: attrs["http-referer"],
                                isGeoBlocked = name.contains("Geo-blocked", ignoreCase = true),
                                isNot24x7 = name.contains("Not 24/7", ignoreCase = true)
                            )
                            index++
                        }
                        // Resetting means one #EXTINF line applies to exactly one URL.
                        pendingAttrs = null
                        pendingName = null
                    }
                }
            }
        return out
    }
}
