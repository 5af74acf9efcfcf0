/*
 * Persists four per-user lists as JSON array strings in one private SharedPreferences file: movie
 * and series favorites, "continue watching" progress, live-channel favorites, and recently watched
 * channels. Each list follows the same cycle. A loader parses the stored string into entry
 * objects, and each mutator loads, edits the list in memory, then rewrites the whole array.
 * Nothing is cached, so every query reparses the stored string. Favorites and progress are matched
 * by itemId, the live lists by channel url, and the *As* functions turn stored entries back into
 * the BrowserItem or Channel models used by the UI.
 */
package com.norteno.tv.ui

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

// Special virtual category IDs — movies, series, AND live TV.
const val FAVORITES_CATEGORY_ID = "__FAVORITES__"
const val CONTINUE_CATEGORY_ID = "__CONTINUE__"
const val LIVE_FAVORITES_CATEGORY_ID = "__LIVE_FAVORITES__"
const val LIVE_RECENT_CATEGORY_ID = "__LIVE_RECENT__"

/**
 * All four keys share this one preferences file, so each list is an independent string value in
 * it.
 */
private const val PREFS_WATCH = "norteno_watch_data"
private const val KEY_FAVORITES = "favorites_json"
private const val KEY_PROGRESS = "progress_json"
private const val KEY_LIVE_FAVORITES = "live_favorites_json"
private const val KEY_LIVE_RECENT = "live_recent_json"

/**
 * These caps are applied only when saving, through take(), after the newest entry has been put at
 * index 0, so the oldest entries are the ones dropped.
 */
private const val MAX_CONTINUE_ENTRIES = 30
private const val MAX_RECENT_CHANNELS = 30
/**
 * Both bounds are inclusive in saveWatchProgress: with durationMs 100000, a position of 2000 gives
 * 0.02 and is kept, while 97000 gives 0.97 and is not recorded.
 */
private const val MIN_PROGRESS_FRACTION = 0.02f
private const val MAX_PROGRESS_FRACTION = 0.96f

private fun watchPrefs(context: Context): SharedPreferences {
    return context.getSharedPreferences(PREFS_WATCH, Context.MODE_PRIVATE)
}

// -------------------------------------------------------------------------
// Favorites (movies + series)
// -------------------------------------------------------------------------
fun loadFavorites(context: Context): List<FavoriteEntry> {
    // A missing key yields an empty list without reaching the parser.
    val raw = watchPrefs(context).getString(KEY_FAVORITES, null) ?: return emptyList()
    return try {
        val arr = JSONArray(raw)
        val list = mutableListOf<FavoriteEntry>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val typeName = obj.optString("type", BrowserItemType.MOVIE.name)
            // valueOf throws on an unknown or renamed type name, so such entries fall back to
            // MOVIE instead of failing the whole load.
            val type = runCatching { BrowserItemType.valueOf(typeName) }.getOrDefault(BrowserItemType.MOVIE)
            list += FavoriteEntry(
                itemId = obj.optString("itemId"),
                title = obj.optString("title"),
                streamUrl = obj.optString("streamUrl"),
                iconUrl = obj.optString("iconUrl"),
                rating = obj.optString("rating"),
                year = obj.optString("year"),
                type = type,
                seriesId = obj.optString("seriesId"),
                categoryId = obj.optString("categoryId")
            )
        }
        list
    } catch (e: Exception) {
        // Any parse failure, such as malformed JSON or an array element that is not an object,
        // discards the entire list, not just the bad entry.
        emptyList()
    }
}

/**
 * Overwrites the stored list completely. apply() writes to disk in the background, but
 * SharedPreferences updates its in-memory values at once, so an immediate loadFavorites sees the
 * change.
 */
private fun saveFavorites(context: Context, favorites: List<FavoriteEntry>) {
    val arr = JSONArray()
    for (f in favorites) {
        arr.put(JSONObject().apply {
            put("itemId", f.itemId)
            put("title", f.title)
            put("streamUrl", f.streamUrl)
            put("iconUrl", f.iconUrl)
            put("rating", f.rating)
            put("year", f.year)
            put("type", f.type.name)
            put("seriesId", f.seriesId)
            put("categoryId", f.categoryId)
        })
    }
    watchPrefs(context).edit().putString(KEY_FAVORITES, arr.toString()).apply()
}

fun isFavorite(context: Context, itemId: String): Boolean {
    // Parses the full stored list on every call, so calling this per row in a large grid repeats
    // that work for each row.
    return loadFavorites(context).any { it.itemId == itemId }
}

/**
 * Returns the new state: false after removing an existing favorite, true after adding one. New
 * favorites go to index 0, so the list is newest first, and it has no size cap. The
 * load-modify-save sequence is not synchronized, so concurrent toggles can overwrite each other.
 */
fun toggleFavorite(context: Context, item: BrowserItem): Boolean {
    val current = loadFavorites(context).toMutableList()
    val existingIndex = current.indexOfFirst { it.itemId == item.id }
    return if (existingIndex >= 0) {
        current.removeAt(existingIndex)
        saveFavorites(context, current)
        false
    } else {
        current.add(
            0,
            FavoriteEntry(
                itemId = item.id,
                title = item.title,
                streamUrl = item.streamUrl,
                iconUrl = item.iconUrl,
                rating = item.rating,
                year = item.year,
                type = item.type,
                seriesId = item.seriesId,
                categoryId = item.categoryId
            )
        )
        saveFavorites(context, current)
        true
    }
}

/**
 * Keeps the stored order, so the most recently added favorites come first within the requested
 * type.
 */
fun favoritesAsBrowserItems(context: Context, type: BrowserItemType): List<BrowserItem> {
    return loadFavorites(context)
        .filter { it.type == type }
        .map {
            BrowserItem(
                id = it.itemId,
                title = it.title,
                streamUrl = it.streamUrl,
                iconUrl = it.iconUrl,
                rating = it.rating,
                year = it.year,
                categoryId = it.categoryId,
                type = it.type,
                seriesId = it.seriesId
            )
        }
}

// -------------------------------------------------------------------------
// Watch progress ("Continue Watching")
// -------------------------------------------------------------------------
fun loadWatchProgress(context: Context): List<WatchProgressEntry> {
    val raw = watchPrefs(context).getString(KEY_PROGRESS, null) ?: return emptyList()
    return try {
        val arr = JSONArray(raw)
        val list = mutableListOf<WatchProgressEntry>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val typeName = obj.optString("type", BrowserItemType.MOVIE.name)
            val type = runCatching { BrowserItemType.valueOf(typeName) }.getOrDefault(BrowserItemType.MOVIE)
            list += WatchProgressEntry(
                itemId = obj.optString("itemId"),
                title = obj.optString("title"),
                streamUrl = obj.optString("streamUrl"),
                iconUrl = obj.optString("iconUrl"),
                type = type,
                seriesId = obj.optString("seriesId"),
                categoryId = obj.optString("categoryId"),
                positionMs = obj.optLong("positionMs"),
                durationMs = obj.optLong("durationMs"),
                updatedAt = obj.optLong("updatedAt")
            )
        }
        // Sorting on load makes the newest entry first no matter how the array was stored, which
        // is what take() in the saver relies on.
        list.sortedByDescending { it.updatedAt }
    } catch (e: Exception) {
        emptyList()
    }
}

private fun saveWatchProgressList(context: Context, list: List<WatchProgressEntry>) {
    val arr = JSONArray()
    // Only the first 30 entries are written, so a 31st item pushes out the least recently updated
    // one.
    for (p in list.take(MAX_CONTINUE_ENTRIES)) {
        arr.put(JSONObject().apply {
            put("itemId", p.itemId)
            put("title", p.title)
            put("streamUrl", p.streamUrl)
            put("iconUrl", p.iconUrl)
            put("type", p.type.name)
            put("seriesId", p.seriesId)
            put("categoryId", p.categoryId)
            put("positionMs", p.positionMs)
            put("durationMs", p.durationMs)
            put("updatedAt", p.updatedAt)
        })
    }
    watchPrefs(context).edit().putString(KEY_PROGRESS, arr.toString()).apply()
}

fun getWatchProgressFor(context: Context, itemId: String): WatchProgressEntry? {
    // Saves remove any earlier entry for an item before adding a new one, so at most one match is
    // expected here.
    return loadWatchProgress(context).find { it.itemId == itemId }
}

fun saveWatchProgress(context: Context, item: BrowserItem, positionMs: Long, durationMs: Long) {
    // A zero or negative value makes the call do nothing at all, leaving any earlier entry in
    // place. It also prevents a division by zero below.
    if (durationMs <= 0 || positionMs <= 0) return
    val fraction = positionMs.toFloat() / durationMs.toFloat()
    val current = loadWatchProgress(context).toMutableList()
    // Remove any prior entry for the same item.
    current.removeAll { it.itemId == item.id }

    // Example: position 600000 of duration 1200000 gives 0.5, so a fresh entry is put at the front
    // with the current time. A position of 1180000 gives about 0.98, so the item simply drops out
    // of the list.
    if (fraction in MIN_PROGRESS_FRACTION..MAX_PROGRESS_FRACTION) {
        current.add(
            0,
            WatchProgressEntry(
                itemId = item.id,
                title = item.title,
                streamUrl = item.streamUrl,
                iconUrl = item.iconUrl,
                type = item.type,
                seriesId = item.seriesId,
                categoryId = item.categoryId,
                positionMs = positionMs,
                durationMs = durationMs,
                updatedAt = System.currentTimeMillis()
            )
        )
    }
    // If fraction < MIN (barely started) or > MAX (essentially finished) we
    // simply don't record anything new, keeping the previous entry removed.
    saveWatchProgressList(context, current)
}

fun removeWatchProgress(context: Context, itemId: String) {
    // Removing an itemId that is not stored still rewrites the list, trimmed to the cap.
    val current = loadWatchProgress(context).toMutableList()
    current.removeAll { it.itemId == itemId }
    saveWatchProgressList(context, current)
}

/**
 * Position and duration are not copied into BrowserItem; resuming playback needs a separate
 * getWatchProgressFor lookup by item id.
 */
fun continueWatchingAsBrowserItems(context: Context, type: BrowserItemType): List<BrowserItem> {
    return loadWatchProgress(context)
        .filter { it.type == type }
        .map {
            BrowserItem(
                id = it.itemId,
                title = it.title,
                streamUrl = it.streamUrl,
                iconUrl = it.iconUrl,
                categoryId = it.categoryId,
                type = it.type,
                seriesId = it.seriesId
            )
        }
}

// -------------------------------------------------------------------------
// Live TV favorites & recently watched
// -------------------------------------------------------------------------
private fun loadLiveFavoriteEntries(context: Context): List<LiveFavoriteEntry> {
    // Same parsing pattern as loadFavorites, but live channels are identified by url rather than
    // by an item id.
    val raw = watchPrefs(context).getString(KEY_LIVE_FAVORITES, null) ?: return emptyList()
    return try {
        val arr = JSONArray(raw)
        val list = mutableListOf<LiveFavoriteEntry>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            list += LiveFavoriteEntry(
                url = obj.optString("url"),
                name = obj.optString("name"),
                icon = obj.optString("icon"),
                categoryId = obj.optString("categoryId")
            )
        }
        list
    } catch (e: Exception) {
        // A single corrupt element empties the whole live-favorites list, as with the other
        // loaders.
        emptyList()
    }
}

/**
 * Unlike the recent-channels saver, this writes every entry with no cap.
 */
private fun saveLiveFavoriteEntries(context: Context, favorites: List<LiveFavoriteEntry>) {
    val arr = JSONArray()
    for (f in favorites) {
        arr.put(JSONObject().apply {
            put("url", f.url)
            put("name", f.name)
            put("icon", f.icon)
            put("categoryId", f.categoryId)
        })
    }
    watchPrefs(context).edit().putString(KEY_LIVE_FAVORITES, arr.toString()).apply()
}

fun isLiveFavorite(context: Context, url: String): Boolean {
    return loadLiveFavoriteEntries(context).any { it.url == url }
}

/**
 * Returns true when the channel becomes a favorite and false when it is removed. Channels with the
 * same url count as one favorite even if their names differ.
 */
fun toggleLiveFavorite(context: Context, channel: Channel): Boolean {
    val current = loadLiveFavoriteEntries(context).toMutableList()
    val idx = current.indexOfFirst { it.url == channel.url }
    return if (idx >= 0) {
        current.removeAt(idx)
        saveLiveFavoriteEntries(context, current)
        false
    } else {
        current.add(
            0,
            LiveFavoriteEntry(
                url = channel.url,
                name = channel.name,
                icon = channel.icon,
                categoryId = channel.categoryId
            )
        )
        saveLiveFavoriteEntries(context, current)
        true
    }
}

/**
 * Returns channels newest-favorited first, because toggleLiveFavorite inserts at index 0.
 */
fun liveFavoritesAsChannels(context: Context): List<Channel> {
    return loadLiveFavoriteEntries(context).map {
        Channel(name = it.name, url = it.url, categoryId = it.categoryId, icon = it.icon)
    }
}

private fun loadLiveRecentEntries(context: Context): List<LiveRecentEntry> {
    val raw = watchPrefs(context).getString(KEY_LIVE_RECENT, null) ?: return emptyList()
    return try {
        val arr = JSONArray(raw)
        val list = mutableListOf<LiveRecentEntry>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            list += LiveRecentEntry(
                url = obj.optString("url"),
                name = obj.optString("name"),
                icon = obj.optString("icon"),
                categoryId = obj.optString("categoryId"),
                watchedAt = obj.optLong("watchedAt")
            )
        }
        // Sorted by watchedAt, newest first, so the trimming in the saver drops the oldest
        // channels.
        list.sortedByDescending { it.watchedAt }
    } catch (e: Exception) {
        emptyList()
    }
}

private fun saveLiveRecentEntries(context: Context, entries: List<LiveRecentEntry>) {
    val arr = JSONArray()
    // Keeps at most 30 channels, taken from the front of the list.
    for (r in entries.take(MAX_RECENT_CHANNELS)) {
        arr.put(JSONObject().apply {
            put("url", r.url)
            put("name", r.name)
            put("icon", r.icon)
            put("categoryId", r.categoryId)
            put("watchedAt", r.watchedAt)
        })
    }
    watchPrefs(context).edit().putString(KEY_LIVE_RECENT, arr.toString()).apply()
}

fun recordRecentChannel(context: Context, channel: Channel) {
    // Channels with a blank url are never recorded, since url is the key used for de-duplication.
    if (channel.url.isBlank()) return
    val current = loadLiveRecentEntries(context).toMutableList()
    // Removing an existing entry with the same url and re-adding it at index 0 moves a rewatched
    // channel to the front instead of listing it twice.
    current.removeAll { it.url == channel.url }
    current.add(
        0,
        LiveRecentEntry(
            url = channel.url,
            name = channel.name,
            icon = channel.icon,
            categoryId = channel.categoryId,
            watchedAt = System.currentTimeMillis()
        )
    )
    // The timestamp set above is what loadLiveRecentEntries sorts on next time.
    saveLiveRecentEntries(context, current)
}

fun liveRecentAsChannels(context: Context): List<Channel> {
    // Order is most recently watched first. The watchedAt time is not carried into Channel.
    return loadLiveRecentEntries(context).map {
        Channel(name = it.name, url = it.url, categoryId = it.categoryId, icon = it.icon)
    }
}
