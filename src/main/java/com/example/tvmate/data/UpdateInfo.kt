/*
 * Holds the newer release UpdateChecker parsed; releaseNotes is null when blank.
 */
package com.example.tvmate.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val releaseNotes: String?,
)
