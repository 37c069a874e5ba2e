/*
 * Loads station logos as bitmaps in the background and hands them back through a callback. load
 * first checks an in-memory cache keyed by station id. On a miss, a three-thread pool runs
 * resolveBitmap, which tries the station's own logo URL, then a URL remembered in
 * SharedPreferences under the normalized name, then a radio-browser search whose favicon is saved
 * for next time. Network and decoding failures are logged and yield null instead of throwing.
 */
package eu.cyrilor.digilogradio

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray

class StationLogoResolver(private val context: Context) {
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * Holds up to 32 bitmaps, counted as entries rather than bytes because sizeOf is not
     * overridden.
     */
    private val cache = LruCache<String, Bitmap>(32)

    fun load(station: RadioStation, onLoaded: (Bitmap?) -> Unit) {
        // On a hit, onLoaded runs at once on the caller's thread; on a miss it runs later on the
        // main thread, so callers must accept both.
        cache[station.id]?.let {
            DebugLog.add("Logo", "cache hit station=${station.name} id=${station.id}")
            onLoaded(it)
            return
        }
        // Two loads of the same uncached station both resolve, and the later cache put wins.
        executor.execute {
            DebugLog.add("Logo", "resolve start station=${station.name} id=${station.id}")
            val bitmap = resolveBitmap(station)
            if (bitmap != null) {
                cache.put(station.id, bitmap)
                DebugLog.add("Logo", "resolve success station=${station.name}")
            } else {
                DebugLog.add("Logo", "resolve failed station=${station.name}")
            }
            // Posted even for null, so each load ends in exactly one callback.
            mainHandler.post { onLoaded(bitmap) }
        }
    }

    private fun resolveBitmap(station: RadioStation): Bitmap? {
        station.logoUrl?.let { url ->
            DebugLog.add("Logo", "trying explicit logo url=$url station=${station.name}")
            downloadBitmap(url)?.let { return it }
        }
        val prefs = logoPreferences()
        // If a remembered URL no longer yields a bitmap, discovery runs again and overwrites the
        // saved entry.
        prefs.getString(station.getNormalizedName(), null)?.let { url ->
            DebugLog.add("Logo", "trying remembered logo url=$url station=${station.name}")
            downloadBitmap(url)?.let { return it }
        }
        val discovered = discoverLogoUrl(station) ?: return null
        DebugLog.add("Logo", "discovered logo url=$discovered station=${station.name}")
        // Saved before downloading, so a discovered URL that then fails to decode is still tried
        // first on the next lookup.
        prefs.edit()
            .putString(station.getNormalizedName(), discovered)
            .apply()
        return downloadBitmap(discovered)
    }

    // Queries radio-browser restricted to Germany first, then without a country filter.
    private fun discoverLogoUrl(station: RadioStation): String? {
        val encodedName = URLEncoder.encode(station.name, Charsets.UTF_8.name())
        // The radioBrowserUrl system property, when set, replaces the default host.
        val host = System.getProperty("radioBrowserUrl", "https://de1.api.radio-browser.info")
        // Both queries return at most 12 stations sorted by click count, highest first, and the
        // first non-blank favicon wins.
        val endpoints = listOf(
            "$host/json/stations/search?name=$encodedName&countrycode=DE&hidebroken=true&limit=12&order=clickcount&reverse=true",
            "$host/json/stations/search?name=$encodedName&hidebroken=true&limit=12&order=clickcount&reverse=true",
        )
        for (endpoint in endpoints) {
            DebugLog.add("Logo", "query radio-browser url=$endpoint station=${station.name}")
            // An HTTP error or malformed JSON is logged and moves on to the next endpoint;
            // optString gives an empty string for a missing favicon, which the filter drops.
            val favicon = runCatching {
                val body = readText(endpoint)
                val stations = JSONArray(body)
                (0 until stations.length())
                    .asSequence()
                    .map { stations.getJSONObject(it) }
                    .mapNotNull { item -> item.optString("favicon").takeIf(String::isNotBlank) }
                    .firstOrNull()
            }.onFailure {
                DebugLog.add("Logo", "radio-browser query failed url=$endpoint error=${it.javaClass.simpleName}: ${it.message}")
            }.getOrNull()
            if (favicon != null) return favicon
        }
        return null
    }

    private fun downloadBitmap(url: String): Bitmap? {
        return runCatching {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3500
                readTimeout = 3500
                setRequestProperty("User-Agent", USER_AGENT)
            }
            // An HTTP error status makes inputStream throw, which is caught below; data that is
            // not an image decodes to null and is logged as a decode failure.
            connection.inputStream.use { BitmapFactory.decodeStream(it) }.also { bitmap ->
                DebugLog.add("Logo", "download ${if (bitmap != null) "ok" else "decode failed"} url=$url")
            }
        }.onFailure {
            DebugLog.add("Logo", "download failed url=$url error=${it.javaClass.simpleName}: ${it.message}")
        }.getOrNull()
    }

    private fun readText(url: String): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 3500
            readTimeout = 3500
            setRequestProperty("User-Agent", USER_AGENT)
        }
        // Reads the whole body as UTF-8, Kotlin's default charset for bufferedReader.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * This private file maps each normalized station name to its discovered logo URL.
     */
    private fun logoPreferences(): SharedPreferences = context.getSharedPreferences("station_logos", Context.MODE_PRIVATE)

    companion object {
        private const val USER_AGENT = "DigilogRadio/1.0"
        // Shared by all instances; callbacks posted through it run on the main thread.
        private val mainHandler = Handler(Looper.getMainLooper())
    }
}

/**
 * Example: "Radio 21 Nord!" becomes "radio-21-nord". Non-ASCII letters become hyphens, and
 * Locale.US keeps the lowercasing locale-independent. A name with no ASCII letter or digit keeps
 * its lowercased self, so such stations don't share one empty key.
 */
fun RadioStation.getNormalizedName(): String {
    // Names that differ only in punctuation or spacing, such as "Radio 21 Nord" and "Radio-21
    // Nord", share one key and so one remembered logo URL.
    return name.lowercase(Locale.US)
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
        .ifEmpty { name.lowercase(Locale.US) }
}
