/*
 * Fetches catalog data from a player API over HTTP and maps the JSON into BrowserCategory,
 * BrowserItem and DetailInfo values. Each public call is a suspend function that switches to
 * Dispatchers.IO, sends URL-encoded credentials in the query, reads the whole response as text and
 * parses it with org.json. Network and JSON errors are not caught here, so they reach the caller.
 * Live, movie and episode items get a playable URL built from SERVER, a media path, the
 * credentials and the id. Series items only carry a seriesId, which getSeriesEpisodes later
 * expands into playable episodes; no state is kept between calls.
 */
package com.norteno.tv.data

import android.net.Uri
import com.norteno.tv.ui.BrowserCategory
import com.norteno.tv.ui.BrowserItem
import com.norteno.tv.ui.BrowserItemType
import com.norteno.tv.ui.DetailInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

object XtreamApi {
    /**
     * BASE is the query endpoint for every action, while SERVER is the root that stream paths are
     * built on.
     */
    private const val BASE = "http://iptv.example:2095/player_api.php"
    private const val SERVER = "http://iptv.example:2095"

    suspend fun getLiveCategories(user: String, pass: String): List<BrowserCategory> = withContext(Dispatchers.IO) {
        categories(user, pass, "get_live_categories")
    }

    suspend fun getLiveStreams(user: String, pass: String): List<BrowserItem> = withContext(Dispatchers.IO) {
        // Builds the same query shape as request, just inline.
        val url = "$BASE?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_live_streams"
        val response = URL(url).readText()
        val array = JSONArray(response)
        val list = mutableListOf<BrowserItem>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val streamId = obj.getInt("stream_id")
            val name = obj.getString("name")
            val icon = obj.optString("stream_icon", "")
            // Optional fields fall back to empty strings, but a missing stream_id or name makes
            // getInt or getString throw and aborts the whole list.
            val category = obj.optString("category_id", "")
            // Path segments use Uri.encode and the query uses URLEncoder, because URLEncoder turns
            // a space into '+', which is only valid in a query; "a b" becomes "a%20b" here.
            val streamUrl = "$SERVER/live/${Uri.encode(user)}/${Uri.encode(pass)}/$streamId.m3u8"
            list.add(
                BrowserItem(
                    id = streamId.toString(),
                    title = name,
                    streamUrl = streamUrl,
                    iconUrl = icon,
                    categoryId = category,
                    type = BrowserItemType.LIVE
                )
            )
        }
        return@withContext list
    }

    /**
     * Omitting the action asks for the account object, and its user_info holds exp_date.
     */
    suspend fun getExpirationDate(user: String, pass: String): String? = withContext(Dispatchers.IO) {
        val url = "$BASE?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}"
        val response = URL(url).readText()
        val json = JSONObject(response)
        val userInfo = json.optJSONObject("user_info") ?: return@withContext null
        // A JSON null is caught first, since optString would render it as the text "null".
        if (userInfo.isNull("exp_date")) return@withContext null
        return@withContext userInfo.optString("exp_date", "").takeIf { it.isNotBlank() }
    }

    /**
     * The action is appended verbatim, so callers can pack extra parameters such as vod_id or
     * category_id into it.
     */
    private fun request(user: String, pass: String, action: String): String =
        URL("$BASE?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=$action").readText()

    private fun categories(user: String, pass: String, action: String): List<BrowserCategory> {
        val array = JSONArray(request(user, pass, action))
        // Every entry must have category_id and category_name, or parsing throws.
        return List(array.length()) { i ->
            val obj = array.getJSONObject(i)
            BrowserCategory(id = obj.getString("category_id"), name = obj.getString("category_name"))
        }
    }

    /** A null categoryId asks for the whole catalog. */
    private fun categoryFilter(categoryId: String?): String =
        categoryId?.let { "&category_id=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()

    suspend fun getVodCategories(user: String, pass: String): List<BrowserCategory> = withContext(Dispatchers.IO) {
        categories(user, pass, "get_vod_categories")
    }

    suspend fun getSeriesCategories(user: String, pass: String): List<BrowserCategory> = withContext(Dispatchers.IO) {
        categories(user, pass, "get_series_categories")
    }

    suspend fun getVodStreams(user: String, pass: String, categoryId: String?): List<BrowserItem> = withContext(Dispatchers.IO) {
        // With categoryId "7" the action becomes "get_vod_streams&category_id=7".
        val array = JSONArray(request(user, pass, "get_vod_streams" + categoryFilter(categoryId)))
        List(array.length()) { i ->
            val obj = array.getJSONObject(i)
            val streamId = obj.getInt("stream_id")
            // The container extension becomes the file suffix, so stream 42 with "mkv" plays from
            // movie/user/pass/42.mkv, and mp4 is used when the field is absent.
            val extension = obj.optString("container_extension", "mp4")
            BrowserItem(
                id = streamId.toString(),
                title = obj.getString("name"),
                streamUrl = "$SERVER/movie/${Uri.encode(user)}/${Uri.encode(pass)}/$streamId.$extension",
                iconUrl = obj.optString("stream_icon", ""),
                rating = obj.optString("rating", ""),
                year = obj.optString("year", ""),
                categoryId = obj.optString("category_id", ""),
                type = BrowserItemType.MOVIE
            )
        }
    }

    suspend fun getVodInfo(user: String, pass: String, vodId: String): DetailInfo = withContext(Dispatchers.IO) {
        // A response without an info object yields an empty DetailInfo rather than an error.
        val info = JSONObject(request(user, pass, "get_vod_info&vod_id=${URLEncoder.encode(vodId, "UTF-8")}"))
            .optJSONObject("info") ?: return@withContext DetailInfo()
        DetailInfo(
            plot = info.optString("plot", ""),
            rating = info.optString("rating", ""),
            year = info.optString("year", "").ifBlank { info.optString("releasedate", "").take(4) }
        )
    }

    /** Series carry no stream of their own: seriesId is what opens their episodes. */
    suspend fun getSeries(user: String, pass: String, categoryId: String?): List<BrowserItem> = withContext(Dispatchers.IO) {
        // Series rows read releaseDate with a capital D, unlike the releasedate that VOD info
        // uses.
        val array = JSONArray(request(user, pass, "get_series" + categoryFilter(categoryId)))
        List(array.length()) { i ->
            val obj = array.getJSONObject(i)
            val seriesId = obj.getInt("series_id").toString()
            BrowserItem(
                id = seriesId,
                title = obj.getString("name"),
                streamUrl = "",
                iconUrl = obj.optString("cover", ""),
                rating = obj.optString("rating", ""),
                year = obj.optString("releaseDate", "").take(4),
                plot = obj.optString("plot", ""),
                categoryId = obj.optString("category_id", ""),
                type = BrowserItemType.SERIES,
                seriesId = seriesId
            )
        }
    }

    /** Every episode of a series, season by season, in episode order. */
    suspend fun getSeriesEpisodes(user: String, pass: String, seriesId: String): List<BrowserItem> = withContext(Dispatchers.IO) {
        val json = JSONObject(request(user, pass, "get_series_info&series_id=${URLEncoder.encode(seriesId, "UTF-8")}"))
        val info = json.optJSONObject("info")
        // A series with no episodes object returns an empty list.
        val seasons = json.optJSONObject("episodes") ?: return@withContext emptyList()
        // Season keys sort numerically, and non-numeric keys go last, so "10", "2", "x" come out
        // as "2", "10", "x" instead of in string order.
        seasons.keys().asSequence().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.flatMap { season ->
            val array = seasons.getJSONArray(season)
            List(array.length()) { i ->
                val obj = array.getJSONObject(i)
                // Episode ids are read as strings and go straight into the stream path.
                val episodeId = obj.getString("id")
                BrowserItem(
                    id = episodeId,
                    title = obj.optString("title", ""),
                    streamUrl = "$SERVER/series/${Uri.encode(user)}/${Uri.encode(pass)}/$episodeId.${obj.optString("container_extension", "mp4")}",
                    iconUrl = info?.optString("cover", "").orEmpty(),
                    plot = obj.optJSONObject("info")?.optString("plot", "").orEmpty(),
                    season = season,
                    episodeNumber = obj.optString("episode_num", ""),
                    categoryId = info?.optString("category_id", "").orEmpty(),
                    type = BrowserItemType.EPISODE,
                    seriesId = seriesId
                )
            }.sortedBy { it.episodeNumber.toIntOrNull() ?: 0 }
        }.toList()
    }
}
