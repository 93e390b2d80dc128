package com.example.tvmate.model

/**
 * For example, id "news.it@SD" gives epgId "news.it". An id without "@" is used whole.
 */
data class Channel(
    val id: String,
    val name: String,
    val logoUrl: String?,
    val group: String?,
    val country: Country,
    val streamUrl: String,
    val userAgent: String?,
    val referrer: String?,
    val isGeoBlocked: Boolean,
    val isNot24x7: Boolean,
) {
    /**
     * The channel's ID as used in the EPG: the part of [id] before "@".
     */
    val epgId: String get() = id.substringBefore("@")
}
