/*
 * Holds one observation: air temperature in kelvin, relative humidity in percent, wind speed and
 * place, plus a WMO code shown as an emoji.
 */
package com.example.planckweather.core

data class Reading(
    val kelvin: Double,
    val humidity: Double,
    val windSpeed: Double,
    val place: String,
    val weatherCode: Int,
) {
    /** WMO condition as an emoji. */
    val icon: String
        get() = when (weatherCode) {
            // Codes matched by no branch show the thermometer.
            0 -> "☀️"
            1, 2 -> "🌤️"
            3 -> "☁️"
            45, 48 -> "🌫️"
            in 51..57 -> "🌦️"
            in 61..67, in 80..82 -> "🌧️"
            in 71..77, 85, 86 -> "🌨️"
            in 95..99 -> "⛈️"
            else -> "🌡️"
        }
}
