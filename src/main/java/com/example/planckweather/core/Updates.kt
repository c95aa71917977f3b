package com.example.planckweather.core

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.net.URL

/**
 * Checks an `update.json` manifest for a newer app build. Manifest shape:
 *
 *   { "android": { "versionCode": 42, "versionName": "1.2", "url": "…apk" },
 *     "wear":    { … } }
 */
object Updates {

    @Serializable
    private data class Release(val versionCode: Long, val versionName: String, val url: String)

    /**
     * Defaults let a manifest list only one platform.
     */
    @Serializable
    private data class Manifest(val android: Release? = null, val wear: Release? = null)

    /**
     * Extra manifest fields are ignored instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns the update for [platform] (`"android"` or `"wear"`) if the
     * manifest advertises a higher versionCode than the installed app, else
     * null. Null on any error (offline, bad JSON).
     */
    suspend fun check(context: Context, manifestUrl: String, platform: String = "android"): Update? =
        withContext(Dispatchers.IO) {
            runCatching {
                val text = URL(manifestUrl).openConnection().apply {
                    // Skips cached copies so a stale manifest isn't reused.
                    connectTimeout = 10_000; readTimeout = 10_000; useCaches = false
                }.inputStream.bufferedReader().use { it.readText() }
                // Any platform other than "wear" reads the android entry; a missing entry returns
                // null before the installed version is read.
                val release = json.decodeFromString<Manifest>(text)
                    .let { if (platform == "wear") it.wear else it.android } ?: return@runCatching null
                val current =
                    PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
                // Equal versionCode is not an update.
                if (release.versionCode > current) Update(release.versionName, release.url) else null
            }.getOrNull()
        }
}
