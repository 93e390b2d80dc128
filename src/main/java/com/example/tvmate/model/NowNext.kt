/*
 * Result of nowAndNext: the airing and upcoming programme, each null if none.
 */
package com.example.tvmate.model

data class NowNext(val now: Programme?, val next: Programme?)
