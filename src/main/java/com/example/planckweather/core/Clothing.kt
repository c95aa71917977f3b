/*
 * Lists outfit presets; BodyHeatFlux turns each clo into clothing resistance (clo × 0.155) and
 * area factor (1 + clo × 0.31), so NONE gives factor 1.
 */
package com.example.planckweather.core

/** A clothing preset with its intrinsic insulation (clo). */
enum class Clothing(val title: String, val clo: Double) {
    NONE("Nothing (0 clo)", 0.0),
    SUMMER("Shorts & T-shirt (0.3 clo)", 0.3),
    CASUAL("Trousers & long-sleeve shirt (0.6 clo)", 0.6),
    SUIT("Business suit (1.0 clo)", 1.0),
    WINTER("Winter coat outfit (1.5 clo)", 1.5),
    PARKA("Down parka & layers (2.5 clo)", 2.5),
    ARCTIC("Arctic expedition gear (4.0 clo)", 4.0),
}
