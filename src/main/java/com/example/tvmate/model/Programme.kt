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

/**
 * Given a list of programmes, finds the entry airing at [atMillis] (the latest-starting
 * one if several overlap) and the first one starting after it. Time ranges are half-open:
 * a programme that ends exactly when another starts belongs to the next one.
 */
fun List<Programme>.nowAndNext(atMillis: Long = System.currentTimeMillis()): NowNext {
    val sorted = sortedBy { it.startMillis }
    // If stopMillis is at or before startMillis, the range is empty and that entry never counts as
    // now.
    val now = sorted.lastOrNull { atMillis in it.startMillis until it.stopMillis }
    // A programme starting exactly at atMillis counts as now, not next.
    val next = sorted.firstOrNull { it.startMillis > atMillis }
    return NowNext(now, next)
}
