package com.example.planckweather.core

import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/** Every temperature unit shown in the header menu. Each unit knows how to
 *  turn a [Reading] into its number. */
enum class TempUnit(val title: String, val symbol: String, val subtitle: String? = null) {
    CELSIUS("Celsius (°C)", "°C"),
    FAHRENHEIT("Fahrenheit (°F)", "°F"),
    KELVIN("Kelvin (K)", "K"),
    RANKINE("Rankine (°R)", "°R"),
    REAUMUR("Réaumur (°Ré)", "°Ré"),
    ROMER("Rømer (°Rø)", "°Rø"),
    DELISLE("Delisle (°De)", "°De"),
    NEWTON("Newton (°N)", "°N"),
    /** k_B·T in meV. */
    MEV("Thermal energy k_B·T (meV)", "meV"),
    /** k_B·T measured in ATP→ADP hydrolyses: k_B·T / ΔG°′(ATP hydrolysis). */
    ATP("Thermal energy in ATP → ADP units", "ATP",
        subtitle = "k_B·T ÷ ΔG°′ of ATP hydrolysis (30.5 kJ/mol)"),
    /** The reciprocal units: how many ATP→ADP hydrolyses one k_B·T buys. */
    INVERSE_ATP("Inverse ATP units (ATP → ADP per k_B·T)", "ATP⁻¹",
        subtitle = "ΔG°′ of ATP hydrolysis (30.5 kJ/mol) ÷ k_B·T"),
    /** The Boltzmann factor e^(–ΔG°′/k_B·T) of ONE ATP→ADP — the fraction of
     *  hydrolyses that succeed purely by thermal fluctuation. */
    ATP_BOLTZMANN("Boltzmann factor of one ATP → ADP", "",
        subtitle = "e^(−ΔG°′/k_B·T), with ΔG°′ = 30.5 kJ/mol"),
    /** The same Boltzmann factor as log₁₀ of that fraction; ATP_BOLTZMANN
     *  above is exactly 10^this. */
    ATP_BOLTZMANN_LOG("Boltzmann factor of one ATP → ADP (log₁₀)", "log₁₀",
        subtitle = "log₁₀ e^(−ΔG°′/k_B·T) = −inverse ATP units ÷ ln 10"),
    PLANCK("Natural units (c = ħ = k_B = G = 1)", ""),
    /** The heat a human loses at these conditions and the chosen [Clothing] —
     *  W/m², computed by [BodyHeatFlux]. */
    BODY_HEAT("Body heat loss (W/m²)", "W/m²",
        subtitle = "Radiation, convection and evaporation from " +
            "34 °C skin through the chosen " +
            "clothing, using air temperature, humidity and wind"),
    ;

    /** The short label shown under the number. */
    val caption: String
        get() = when (this) {
            MEV -> "k_B·T"
            ATP, INVERSE_ATP, ATP_BOLTZMANN, ATP_BOLTZMANN_LOG -> ""
            PLANCK -> "c = ħ = k_B = G = 1"
            BODY_HEAT -> "body heat loss"
            else -> title
        }

    /**
     * Only BODY_HEAT uses clothing; every other unit depends on kelvin alone.
     */
    fun value(r: Reading, clothing: Clothing = Clothing.CASUAL): Double = when (this) {
        MEV -> r.kelvin * BOLTZMANN_MEV_PER_K
        // At 300 K, k_B·T ≈ 25.85 meV, so ATP ≈ 0.0818, INVERSE_ATP ≈ 12.23 and ATP_BOLTZMANN_LOG
        // ≈ −5.31.
        ATP -> r.kelvin * BOLTZMANN_MEV_PER_K / ATP_HYDROLYSIS_MEV
        // At 0 K these divide by zero: INVERSE_ATP becomes +∞, ATP_BOLTZMANN 0 and
        // ATP_BOLTZMANN_LOG −∞.
        INVERSE_ATP -> ATP_HYDROLYSIS_MEV / (r.kelvin * BOLTZMANN_MEV_PER_K)
        ATP_BOLTZMANN -> exp(-ATP_HYDROLYSIS_MEV / (r.kelvin * BOLTZMANN_MEV_PER_K))
        ATP_BOLTZMANN_LOG -> -ATP_HYDROLYSIS_MEV / (r.kelvin * BOLTZMANN_MEV_PER_K) / ln(10.0)
        PLANCK -> r.kelvin / PLANCK_TEMPERATURE_K
        BODY_HEAT -> BodyHeatFlux(r, clothing).total
        KELVIN -> r.kelvin
        CELSIUS -> r.kelvin - 273.15
        // 459.67 is absolute zero in °F, so 273.15 K gives 32.
        FAHRENHEIT -> r.kelvin * 9 / 5 - 459.67
        RANKINE -> r.kelvin * 9 / 5
        REAUMUR -> (r.kelvin - 273.15) * 4 / 5
        // Rømer puts freezing at 7.5 and boiling at 60.
        ROMER -> (r.kelvin - 273.15) * 21 / 40 + 7.5
        // Delisle runs backwards: 0 at 373.15 K and 150 at 273.15 K.
        DELISLE -> (373.15 - r.kelvin) * 3 / 2
        NEWTON -> (r.kelvin - 273.15) * 33 / 100
    }

    fun number(r: Reading, clothing: Clothing = Clothing.CASUAL): String {
        val v = value(r, clothing)
        return when (this) {
            // Locale.US keeps '.' as the decimal separator whatever the device locale.
            MEV, INVERSE_ATP, ATP_BOLTZMANN_LOG, KELVIN -> "%.2f".format(Locale.US, v)
            ATP -> "%.3f".format(Locale.US, v)
            // tiny values: express as ×10⁻ⁿ rather than a row of 0.000s
            ATP_BOLTZMANN, PLANCK -> scientific(v)
            else -> v.roundToLong().toString()
        }
    }

    fun format(r: Reading, clothing: Clothing = Clothing.CASUAL): String = when (this) {
        // These put a space before the symbol, while the else branch attaches it, as in "21°C".
        MEV, ATP, INVERSE_ATP, BODY_HEAT, KELVIN -> "${number(r, clothing)} $symbol"
        // Both symbols are empty, so only the number is shown.
        ATP_BOLTZMANN, PLANCK -> number(r, clothing)
        ATP_BOLTZMANN_LOG -> "$symbol = ${number(r, clothing)}"
        else -> "${number(r, clothing)}$symbol"
    }

    companion object {
        /** Planck temperature, T_P = √(ħc⁵/G ÷ k_B²). */
        const val PLANCK_TEMPERATURE_K = 1.416784e32

        /** k_B in meV/K. */
        const val BOLTZMANN_MEV_PER_K = 8.617333262e-2

        /** ΔG°′ of ATP hydrolysis — 30.5 kJ/mol — as meV per molecule. */
        const val ATP_HYDROLYSIS_MEV = 316.11022452684074

        /** Digits and minus sign mapped to their superscript forms, for
         *  printing exponents as mantissa × 10ⁿ. */
        private val SUPERSCRIPT = mapOf(
            '0' to '⁰', '1' to '¹', '2' to '²', '3' to '³', '4' to '⁴',
            '5' to '⁵', '6' to '⁶', '7' to '⁷', '8' to '⁸', '9' to '⁹', '-' to '⁻',
        )

        /**
         * Characters with no superscript form are dropped; an exponent string only holds digits
         * and '-'.
         */
        fun superscript(s: String): String = s.mapNotNull { SUPERSCRIPT[it] }.joinToString("")

        /** Formats [v] as mantissa×10ⁿ with [digits] decimals; zero and
         *  non-finite values print as "0". */
        fun scientific(v: Double, digits: Int = 2): String {
            // log10 of zero is −∞ and of NaN is NaN, so these return before any exponent is taken.
            if (v == 0.0 || v.isInfinite() || v.isNaN()) return "0"
            // Flooring keeps the mantissa in [1, 10): 4.9e-6 has log₁₀ ≈ −5.31, so the exponent is
            // −6 and the text is "4.90×10⁻⁶".
            val exp = floor(log10(abs(v))).toInt()
            return "%.${digits}f×10".format(Locale.US, v / 10.0.pow(exp)) + superscript(exp.toString())
        }
    }
}
