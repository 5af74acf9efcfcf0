/*
 * Persists catalog category and item lists per account in a private SharedPreferences file so
 * screens can show earlier results. Each public cache/get pair builds a key from a section prefix,
 * the username and, for VOD and series items, the category id, then calls a shared save or load
 * helper. Saving turns each model into a JSONObject and stores the whole array as one string with
 * its save time beside it. A getter returns null when nothing was stored or the text cannot be
 * parsed, so callers must treat null as a cache miss.
 */
package com.norteno.tv.ui

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every key for all sections lives in this one preferences file.
 */
private const val PREFS_CATALOG_CACHE = "norteno_catalog_cache"

private fun cachePrefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_CATALOG_CACHE, Context.MODE_PRIVATE)

/**
 * Writes the three fields under fixed names that categoryFromJson reads back; renaming a key here
 * breaks reading entries already stored.
 */
private fun BrowserCategory.toJson(): JSONObject {
    return JSONObject().apply {
        put("id", id)
        put("name", name)
        put("iconUrl", iconUrl)
    }
}

/**
 * Missing fields come back as empty strings, since optString does not throw on an absent key.
 */
private fun categoryFromJson(obj: JSONObject): BrowserCategory {
    return BrowserCategory(
        id = obj.optString("id"),
        name = obj.optString("name"),
        iconUrl = obj.optString("iconUrl"),
    )
}

private fun BrowserItem.toJson(): JSONObject {
    return JSONObject().apply {
        put("id", id)
        put("title", title)
        put("streamUrl", streamUrl)
        put("iconUrl", iconUrl)
        put("rating", rating)
        put("year", year)
        put("plot", plot)
        put("season", season)
        put("episodeNumber", episodeNumber)
        put("categoryId", categoryId)
        // The enum is stored by its name, so renaming a BrowserItemType constant makes older
        // cached entries unreadable.
        put("type", type.name)
        put("seriesId", seriesId)
    }
}

private fun itemFromJson(obj: JSONObject): BrowserItem? {
    // An absent or unknown type makes valueOf throw; runCatching turns that into null, and the
    // item is dropped instead of failing the whole list.
    val type = runCatching { BrowserItemType.valueOf(obj.optString("type")) }.getOrNull() ?: return null
    return BrowserItem(
        id = obj.optString("id"),
        title = obj.optString("title"),
        streamUrl = obj.optString("streamUrl"),
        iconUrl = obj.optString("iconUrl"),
        rating = obj.optString("rating"),
        year = obj.optString("year"),
        plot = obj.optString("plot"),
        season = obj.optString("season"),
        episodeNumber = obj.optString("episodeNumber"),
        categoryId = obj.optString("categoryId"),
        type = type,
        seriesId = obj.optString("seriesId"),
    )
}

private fun saveCategoriesToCache(context: Context, key: String, categories: List<BrowserCategory>) {
    // An empty list is never written, so an empty result leaves the previously cached list in
    // place.
    if (categories.isEmpty()) return
    val arr = JSONArray()
    categories.forEach { arr.put(it.toJson()) }
    // The timestamp goes under the same key plus ":savedAt", e.g. "live_items:u1:savedAt"; apply
    // updates memory at once and writes to disk in the background.
    cachePrefs(context).edit()
        .putString(key, arr.toString())
        .putLong("$key:savedAt", System.currentTimeMillis())
        .apply()
}

private fun loadCategoriesFromCache(context: Context, key: String): List<BrowserCategory>? {
    val raw = cachePrefs(context).getString(key, null) ?: return null
    return try {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                add(categoryFromJson(arr.getJSONObject(i)))
            }
        }
    } catch (_: Exception) {
        null
    }
}

private fun saveItemsToCache(context: Context, key: String, items: List<BrowserItem>) {
    if (items.isEmpty()) return
    val arr = JSONArray()
    items.forEach { arr.put(it.toJson()) }
    cachePrefs(context).edit()
        .putString(key, arr.toString())
        .putLong("$key:savedAt", System.currentTimeMillis())
        .apply()
}

private fun loadItemsFromCache(context: Context, key: String): List<BrowserItem>? {
    val raw = cachePrefs(context).getString(key, null) ?: return null
    return try {
        val arr = JSONArray(raw)
        buildList {
            for (i in 0 until arr.length()) {
                // Items are filtered one by one here: only entries whose type cannot be read are
                // skipped, the rest are kept.
                itemFromJson(arr.getJSONObject(i))?.let { add(it) }
            }
        }
    } catch (_: Exception) {
        null
    }
}

// ── VOD ──────────────────────────────────────────────────────────────────────

fun cacheVodCategories(context: Context, username: String, categories: List<BrowserCategory>) =
    saveCategoriesToCache(context, "vod_categories:$username", categories)

fun getCachedVodCategories(context: Context, username: String): List<BrowserCategory>? =
    loadCategoriesFromCache(context, "vod_categories:$username")

/**
 * Item keys add the category id, e.g. "vod_items:u1:12", so each category is cached under its own
 * entry.
 */
fun cacheVodItems(context: Context, username: String, categoryId: String, items: List<BrowserItem>) =
    saveItemsToCache(context, "vod_items:$username:$categoryId", items)

fun getCachedVodItems(context: Context, username: String, categoryId: String): List<BrowserItem>? =
    loadItemsFromCache(context, "vod_items:$username:$categoryId")

// ── Series ────────────────────────────────────────────────────────────────────

fun cacheSeriesCategories(context: Context, username: String, categories: List<BrowserCategory>) =
    saveCategoriesToCache(context, "series_categories:$username", categories)

fun getCachedSeriesCategories(context: Context, username: String): List<BrowserCategory>? =
    loadCategoriesFromCache(context, "series_categories:$username")

fun cacheSeriesItems(context: Context, username: String, categoryId: String, items: List<BrowserItem>) =
    saveItemsToCache(context, "series_items:$username:$categoryId", items)

fun getCachedSeriesItems(context: Context, username: String, categoryId: String): List<BrowserItem>? =
    loadItemsFromCache(context, "series_items:$username:$categoryId")

// ── Live TV ───────────────────────────────────────────────────────────────────

fun cacheLiveCategories(context: Context, username: String, categories: List<BrowserCategory>) =
    saveCategoriesToCache(context, "live_categories:$username", categories)

fun getCachedLiveCategories(context: Context, username: String): List<BrowserCategory>? =
    loadCategoriesFromCache(context, "live_categories:$username")

/**
 * Live channels are cached as one list per user, with no category id in the key.
 */
fun cacheLiveItems(context: Context, username: String, items: List<BrowserItem>) =
    saveItemsToCache(context, "live_items:$username", items)

fun getCachedLiveItems(context: Context, username: String): List<BrowserItem>? =
    loadItemsFromCache(context, "live_items:$username")
