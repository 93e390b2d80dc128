/*
 * Defines the five countries a user can pick, each carrying a two-letter code, a display label, a
 * flag emoji, an M3U playlist URL and a gzip-compressed XML EPG URL; Channel.country points back
 * to one of these constants.
 */
package com.example.tvmate.model

/**
 * A country the user can browse. Each constant carries the URL of its iptv-org M3U
 * playlist and of its EPG data.
 */
enum class Country(
    val code: String,
    val label: String,
    val flag: String,
    val playlistUrl: String,
    val epgUrl: String,
) {
    /**
     * Declaration order sets each constant's ordinal and the order of entries, so lists built from
     * them start with Italy and end with France.
     */
    ITALY(
        code = "IT",
        label = "Italia",
        flag = "🇮🇹",
        playlistUrl = "https://iptv-org.github.io/iptv/countries/it.m3u",
        epgUrl = "https://epgshare01.online/epgshare01/epg_ripper_IT1.xml.gz",
    ),
    SPAIN(
        code = "ES",
        label = "España",
        flag = "🇪🇸",
        playlistUrl = "https://iptv-org.github.io/iptv/countries/es.m3u",
        epgUrl = "https://epgshare01.online/epgshare01/epg_ripper_ES1.xml.gz",
    ),
    /**
     * Its code is "UK", which also appears as the lowercase playlist name and the EPG file prefix.
     */
    UK(
        code = "UK",
        label = "United Kingdom",
        flag = "🇬🇧",
        playlistUrl = "https://iptv-org.github.io/iptv/countries/uk.m3u",
        epgUrl = "https://epgshare01.online/epgshare01/epg_ripper_UK1.xml.gz",
    ),
    GERMANY(
        code = "DE",
        label = "Deutschland",
        flag = "🇩🇪",
        playlistUrl = "https://iptv-org.github.io/iptv/countries/de.m3u",
        epgUrl = "https://epgshare01.online/epgshare01/epg_ripper_DE1.xml.gz",
    ),
    FRANCE(
        code = "FR",
        label = "France",
        flag = "🇫🇷",
        playlistUrl = "https://iptv-org.github.io/iptv/countries/fr.m3u",
        epgUrl = "https://epgshare01.online/epgshare01/epg_ripper_FR1.xml.gz",
    );
}
