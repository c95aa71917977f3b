package com.example.planckweather.core

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/** Heat a person exchanges with the air at a [Reading] on given [Clothing], W/m². Positive = shedding heat. */
class BodyHeatFlux(r: Reading, clothing: Clothing) {

    /** Net radiative exchange between the clothing surface and the air, W/m². */
    val radiative: Double
    val convective: Double
    val evaporative: Double

    val total get() = radiative + convective + evaporative

    init {
        val ta = r.kelvin
        // Reported wind is scaled down before computing the convective coefficient.
        val wind = max(r.windSpeed * 0.67, 0.0)
        // Convective coefficient in W/m²K, floored at 3.1 so still air still carries heat away;
        // e.g. wind 1 m/s gives 0.67^0.6 × 8.3 ≈ 6.6.
        val hConv = max(3.1, wind.pow(0.6) * 8.3)
        // Converts clo to thermal resistance in m²K/W: 1.0 clo gives 0.155, and f is then 1.31.
        val rCl = clothing.clo * 0.155
        val f = 1 + clothing.clo * 0.31

        fun radiation(ta: Double, tc: Double) =
            (tc.pow(4) - ta.pow(4)) * (EMISSIVITY * RADIATING_FRACTION * STEFAN_BOLTZMANN)

        // Bisect for the clothing surface temperature that balances heat flow through the clothing.
        var lo = min(ta, SKIN_K); var hi = max(ta, SKIN_K)
        // Sixty halvings shrink the starting interval far below any meaningful fraction of a
        // kelvin.
        repeat(60) {
            val tc = (lo + hi) / 2
            val flux = (tc - ta) * hConv + radiation(ta, tc)
            // Positive means more heat reaches the surface through the clothing than leaves it, so
            // the balance lies above tc. With 0 clo it converges to skin temperature.
            if (SKIN_K - tc - rCl * f * flux > 0) lo = tc else hi = tc
        }
        val tc = (lo + hi) / 2
        radiative = radiation(ta, tc) * f
        convective = f * hConv * (tc - ta)
        // 34 °C matches SKIN_K.
        val skinSat = saturationKPa(34.0)
        val rEvap = rCl / (LEWIS_RATIO * VAPOUR_PERMEABILITY) + 1 / (f * LEWIS_RATIO * hConv)
        // Humidity is a percentage, so it is scaled to a fraction of saturation pressure.
        evaporative = (skinSat - r.humidity / 100 * saturationKPa(ta - 273.15)) * SKIN_WETTEDNESS / rEvap
    }

    companion object {
        const val STEFAN_BOLTZMANN = 5.670374419e-8
        const val EMISSIVITY = 0.98
        const val SKIN_K = 307.15
        const val LEWIS_RATIO = 16.5
        const val SKIN_WETTEDNESS = 0.06
        const val VAPOUR_PERMEABILITY = 0.38
        // Fraction of the body surface that takes part in radiative exchange.
        const val RADIATING_FRACTION = 0.73

        fun saturationKPa(celsius: Double): Double =
            0.61094 * exp(17.625 * celsius / (celsius + 243.04))
    }
}
