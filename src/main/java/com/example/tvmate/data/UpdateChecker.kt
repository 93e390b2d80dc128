package com.example.tvmate.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Polls a manifest URL of the form:
 *
 * ```json
 * {
 *   "versionCode": 42,
 *   "versionName": "1.4.0",
 *   "apkUrl": "https://updates.example/tvmate-1.4.0.apk",
 *   "releaseNotes": "Bug fixes"
 * }
 * ```
 *
 * If `versionCode` in the manifest is strictly greater than the running app, returns UpdateInfo;
 * otherwise, or on any failure, returns null.
 */
class UpdateChecker(
    private val updateUrl: String,
    private val currentVersionCode: Int,
) {
    /**
     * Runs on the IO dispatcher because the connection and read block the calling thread.
     */
    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        try {
            val conn = URL(updateUrl).openConnection() as HttpURLConnection
            // A connect or read timeout throws, which the catch below turns into null.
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // Disconnects even when the read throws, so a failed request does not hold the
                // connection open.
                conn.disconnect()
            }
            // A missing versionCode, versionName or apkUrl makes getInt or getString throw, so the
            // result is null.
            val json = JSONObject(body)
            val remote = UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = json.getString("apkUrl"),
                releaseNotes = json.optString("releaseNotes").takeIf { s -> s.isNotBlank() },
            )
            // An equal versionCode returns null.
            remote.takeIf { it.versionCode > currentVersionCode }
        } catch (e: Exception) {
            null
        }
    }
}
