/*
 * Stores the favourite channel ids as one string set in private SharedPreferences, and toggling
 * flips a single id.
 */
package com.example.tvmate.data

import android.content.Context

class FavoritesRepository(context: Context) {

    private val prefs = context.getSharedPreferences("favorites", Context.MODE_PRIVATE)

    fun getFavorites(): Set<String> = prefs.getStringSet(KEY_FAVORITES, emptySet()).orEmpty()

    fun toggleFavorite(channelId: String): Set<String> {
        // The set returned from preferences must not be changed in place, so a copy is edited.
        val updated = getFavorites().toMutableSet()
        // add returns false when the id is already present, which turns the call into a remove.
        if (!updated.add(channelId)) updated.remove(channelId)
        prefs.edit().putStringSet(KEY_FAVORITES, updated).apply()
        return updated
    }

    companion object {
        private const val KEY_FAVORITES = "favorite_channel_ids"
    }
}
