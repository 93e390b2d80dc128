package com.example.tvmate.model

/**
 * Times are epoch milliseconds, and stopMillis is exclusive.
 */
data class Programme(
    val title: String,
    val startMillis: Long,
    val stopMillis: Long,
    val description: String?,
)
