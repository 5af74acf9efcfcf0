package com.norteno.tv.update

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

/**
 * Update manifest published on the server host.
 */
private const val UPDATE_URL = "http://iptv.example:2095/update.json"

data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val notes: String
) {
    /** The notes as plain text for the dialog: markup tags dropped, surrounding blanks trimmed. */
    val safeNotes: String
        get() = notes.replace(Regex("<[^>]*>"), "").trim()
}

/**
 * Fetches the update manifest and returns it only when it offers a version newer than
 * currentVersionCode.
 */
suspend fun checkForUpdate(currentVersionCode: Long): UpdateInfo? = withContext(Dispatchers.IO) {
    val json = JSONObject(URL(UPDATE_URL).readText())
    val info = UpdateInfo(
        versionCode = json.getLong("versionCode"),
        versionName = json.optString("versionName"),
        downloadUrl = json.getString("downloadUrl"),
        notes = json.optString("notes")
    )
    info.takeIf { it.versionCode > currentVersionCode }
}
