package com.norteno.tv.data

import com.norteno.tv.ui.BrowserCategory
import com.norteno.tv.ui.BrowserItem
import com.norteno.tv.ui.BrowserItemType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

object XtreamApi {
    private const val BASE = "http://iptv.example:2095/player_api.php"

    suspend fun getLiveCategories(user: String, pass: String): List<BrowserCategory> = withContext(Dispatchers.IO) {
        val url = "$BASE?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_live_categories"
        val response = URL(url).readText()
        val array = JSONArray(response)
        val list = mutableListOf<BrowserCategory>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            list.add(
                BrowserCategory(
                    id = obj.getString("category_id"),
                    name = obj.getString("category_name")
                )
            )
        }
        return@withContext list
    }

    suspend fun getLiveStreams(user: String, pass: String): List<BrowserItem> = withContext(Dispatchers.IO) {
        val url = "$BASE?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}&action=get_live_streams"
        val response = URL(url).readText()
        val array = JSONArray(response)
        val list = mutableListOf<BrowserItem>()
        for (i in 0 until array.length()) {
            val obj = array.getJSONObject(i)
            val streamId = obj.getInt("stream_id")
            val name = obj.getString("name")
            val icon = obj.optString("stream_icon", "")
            val category = obj.optString("category_id", "")
            val streamUrl = "http://iptv.example:2095/live/$user/$pass/$streamId.m3u8"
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

    suspend fun getExpirationDate(user: String, pass: String): String? = withContext(Dispatchers.IO) {
        val url = "$BASE?username=${URLEncoder.encode(user, "UTF-8")}&password=${URLEncoder.encode(pass, "UTF-8")}"
        val response = URL(url).readText()
        val json = JSONObject(response)
        val userInfo = json.optJSONObject("user_info") ?: return@withContext null
        return@withContext userInfo.optString("exp_date", "").takeIf { it.isNotBlank() }
    }
}
