/*
 * Resolves coordinates for a place and fetches its current weather from open-meteo as a Reading,
 * and separately refreshes a saved device location. reading takes coordinates either from
 * geocoding Settings.city or from Settings.lastLocation, then passes them to current, which
 * downloads through fetch and decodes with the shared json instance. refreshLocation is the only
 * code here that writes Settings.lastLocation, so with a blank city it must have succeeded before
 * reading can work. Every network call is the blocking fetch wrapped in Dispatchers.IO.
 */
package com.example.planckweather.core

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Fetches current weather from open-meteo.com plus a best-effort
 * location refresh.
 */
object Weather {

    /**
     * ignoreUnknownKeys lets the small data classes below decode full API responses while keeping
     * only the fields they declare.
     */
    val json = Json { ignoreUnknownKeys = true }

    // ── Display reading (with fallbacks) ────────────────────────────────────
    /**
     * City if set, else last saved location (from "update location now"),
     * else throws.
     */
    suspend fun reading(context: Context) = run {
        val settings = Settings(context)
        val city = settings.city
        // A blank or whitespace-only city selects the saved location; both branches yield a Triple
        // ordered latitude, longitude, place name.
        val (lat, lon, name) = if (city.isBlank()) {
            settings.lastLocation
                ?: throw IllegalStateException(
                    "Couldn't find your location. Check that Location is on and allowed for Planck Weather, or enter a city"
                )
        } else {
            geocode(city)
        }
        current(lat, lon, name)
    }

    // ── Weather fetch ────────────────────────────────────────────────────────
    @Serializable private data class Current(
        val temperature_2m: Double,
        val relative_humidity_2m: Double,
        val wind_speed_10m: Double,
        val weather_code: Int,
    )
    /**
     * Only the "current" object of the response is read; a missing field in Current has no
     * default, so decoding throws.
     */
    @Serializable private data class Forecast(val current: Current)

    suspend fun current(lat: Double, lon: Double, place: String) = withContext(Dispatchers.IO) {
        // wind_speed_unit=ms makes wind_speed_10m metres per second, matching windSpeed.
        val url = "https://api.open-meteo.com/v1/forecast?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,relative_humidity_2m,wind_speed_10m,weather_code" +
            "&wind_speed_unit=ms"
        val f = json.decodeFromString<Forecast>(fetch(url))
        Reading(
            kelvin = f.current.temperature_2m + 273.15,
            humidity = f.current.relative_humidity_2m,
            windSpeed = f.current.wind_speed_10m,
            place = place,
            weatherCode = f.current.weather_code,
        )
    }

    // ── City → coordinates (open-meteo geocoding) ───────────────────────────
    @Serializable private data class Places(val results: List<Place>? = null)
    @Serializable private data class Place(val name: String, val latitude: Double, val longitude: Double)

    private suspend fun geocode(city: String) = withContext(Dispatchers.IO) {
        /**
         * Query text must be encoded; e.g. "New York" becomes "New+York".
         */
        val q = URLEncoder.encode(city, "UTF-8")
        val url = "https://geocoding-api.open-meteo.com/v1/search?count=1&name=$q"
        /**
         * count=1 requests a single match; an absent results field (null default) and an empty
         * list both end in this exception.
         */
        val found = json.decodeFromString<Places>(fetch(url)).results?.firstOrNull()
            ?: throw IllegalStateException("Couldn't find $city")
        Triple(found.latitude, found.longitude, found.name)
    }

    // Blocking GET with 10 s timeouts; callers run it on Dispatchers.IO.
    fun fetch(url: String): String {
        // Both timeouts are in milliseconds, and an HTTP error status makes getInputStream throw
        // rather than return a body.
        val conn = URL(url).openConnection().apply {
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        return conn.getInputStream().bufferedReader().use { it.readText() }
    }

    // ── "Update location now" (best effort) ─────────────────────────────────
    /**
     * Current fix (else last known, else IP-based) → place name → saved as
     * the last location. True on success; false if permission is denied or
     * nothing was found — never clears a previous location.
     */
    suspend fun refreshLocation(context: Context): Boolean {
        // Without coarse permission nothing is looked up and the saved location is left unchanged.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return false
        val loc = try {
            // One 10 s limit covers both fused calls together; a timeout gives null, like any
            // caught exception, and falls through to platformLastLocation.
            withTimeoutOrNull(10_000) {
                val fused = LocationServices.getFusedLocationProviderClient(context)
                // getCurrentLocation can complete with null, in which case the cached last fix is
                // tried.
                fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, null).await()
                    ?: fused.lastLocation.await()
            }
        } catch (e: Exception) {
            null
        } ?: platformLastLocation(context)
        if (loc != null) {
            val name = withContext(Dispatchers.IO) {
                // Geocoder errors or a missing locality leave the name null, which becomes "Here".
                runCatching {
                    @Suppress("DEPRECATION")
                    Geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1)
                        ?.firstOrNull()?.locality
                }.getOrNull()
            } ?: "Here"
            Settings(context).lastLocation = Triple(loc.latitude, loc.longitude, name)
            return true
        }
        // Last resort: coarse IP geolocation.
        val approx = ipLocation() ?: return false
        Settings(context).lastLocation = approx
        return true
    }

    // ipinfo.io/json → {city, loc:"lat,lon"}.
    @Serializable private data class IpInfo(val city: String? = null, val loc: String? = null)

    private suspend fun ipLocation() = withContext(Dispatchers.IO) {
        runCatching {
            val info = json.decodeFromString<IpInfo>(fetch("https://ipinfo.io/json"))
            // A missing loc makes the !! throw, and fewer than two parts makes coords[1] throw;
            // runCatching turns both into null. E.g. "48.85,2.35" gives 48.85 and 2.35.
            val coords = info.loc!!.split(",").map { it.trim().toDouble() }
            Triple(coords[0], coords[1], (info.city ?: "Here") + " (approx.)")
        }.getOrNull()
    }

    // Synchronous fallback: newest last-known fix across enabled providers.
    @SuppressLint("MissingPermission")
    private fun platformLastLocation(context: Context): Location? = runCatching {
        val lm = context.getSystemService(LocationManager::class.java)
        // Only enabled providers are asked, and the fix with the largest time wins; a
        // SecurityException is absorbed by runCatching.
        lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
    }.getOrNull()
}
