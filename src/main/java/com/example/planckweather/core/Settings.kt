package com.example.planckweather.core

import android.content.Context
import androidx.core.content.edit

/** Tiny SharedPreferences-backed persistence for user choices: the selected clothing insulation, the
 *  searched city, the last-known location, and, per keyed view, a stacked unit pair plus text alignment. */
class Settings(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("planck_settings", Context.MODE_PRIVATE)

    var clothing: Clothing
        get() = enumOr("clothing", Clothing.CASUAL)
        set(value) = prefs.edit { putString("clothing", value.name) }

    /** City the user searched for, or "" when none is set. */
    var city: String
        get() = prefs.getString("city", "") ?: ""
        set(value) = prefs.edit { putString("city", value.trim()) }

    /** Last stored place as latitude, longitude and name, or null when none is stored. */
    var lastLocation: Triple<Double, Double, String>?
        get() {
            // Only the presence of "lat" decides whether a location exists.
            if (!prefs.contains("lat")) return null
            // Coordinates are stored as Float, so they come back with about seven significant
            // digits. A missing name falls back to "Here".
            return Triple(prefs.getFloat("lat", 0f).toDouble(), prefs.getFloat("lon", 0f).toDouble(), prefs.getString("place", "Here") ?: "Here")
        }
        set(value) = prefs.edit {
            if (value == null) { remove("lat"); remove("lon"); remove("place") }
            else { putFloat("lat", value.first.toFloat()); putFloat("lon", value.second.toFloat()); putString("place", value.third) }
        }

    /** The two temperature units shown for one view, top and bottom; defaults to C over F. */
    fun units(key: String): Pair<TempUnit, TempUnit> {
        val top = enumOr("$key.top", TempUnit.CELSIUS)
        val bottom = enumOr("$key.bottom", TempUnit.FAHRENHEIT)
        return top to bottom
    }

    /**
     * Both units go in one edit, so top and bottom are saved together.
     */
    fun setUnits(key: String, top: TempUnit, bottom: TempUnit) = prefs.edit {
        putString("$key.top", top.name)
        putString("$key.bottom", bottom.name)
    }

    fun align(key: String, default: Align): Align = enumOr("$key.align", default)

    fun setAlign(key: String, align: Align) = prefs.edit { putString("$key.align", align.name) }

    private inline fun <reified E : Enum<E>> enumOr(name: String, default: E): E {
        val stored = prefs.getString(name, null)
        // A missing or unrecognised stored name yields the default instead of throwing, so renamed
        // enum constants degrade quietly.
        return enumValues<E>().firstOrNull { it.name == stored } ?: default
    }

    /**
     * For example, (CELSIUS, CELSIUS) gives one row, while (CELSIUS, FAHRENHEIT) gives both in
     * order.
     */
    companion object {
        /** A stacked unit pair collapses to a single row when both sides are the same unit. */
        fun stack(units: Pair<TempUnit, TempUnit>) =
            if (units.first == units.second) listOf(units.first) else units.toList()
    }
}
