/*
 * Checks the core rules on readings built by hand, with no weather fetch: TempUnit's conversions,
 * formats and captions, BodyHeatFlux's parts, how Settings reads defaults and stored values, and
 * each weather code's icon.
 */
package com.example.planckweather.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules every surface rests on: units, body heat flux, settings and icons. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
  /**
   * A Reading with place X and code 0; wind defaults to 2.0 and humidity to 50.0.
   */
  private fun at(kelvin: Double, wind: Double = 2.0, humidity: Double = 50.0) = Reading(kelvin, humidity, wind, "X", 0)

  @Test fun conversionsAtFreezingAndBoiling() {
    // Each unit's value at 273.15 K and 373.15 K, where water freezes and boils; Delisle runs
    // backwards, 150 then 0.
    val expected = mapOf(
      TempUnit.CELSIUS to (0.0 to 100.0), TempUnit.FAHRENHEIT to (32.0 to 212.0), TempUnit.KELVIN to (273.15 to 373.15),
      TempUnit.RANKINE to (491.67 to 671.67), TempUnit.REAUMUR to (0.0 to 80.0), TempUnit.ROMER to (7.5 to 60.0),
      TempUnit.DELISLE to (150.0 to 0.0), TempUnit.NEWTON to (0.0 to 33.0),
    )
    expected.forEach { (unit, points) ->
      assertEquals(unit.name, points.first, unit.value(at(273.15)), 1e-9)
      assertEquals(unit.name, points.second, unit.value(at(373.15)), 1e-9)
    }
    val r = at(300.0)
    // k_B·T at 300 K: 8.617×10⁻⁵ eV/K × 300 = 25.852 meV.
    assertEquals(25.852, TempUnit.MEV.value(r), 1e-3)
    assertEquals(0.08178, TempUnit.ATP.value(r), 1e-5)
    // 12.228 is 1 / 0.08178, and -5.3105 is -12.228 × log₁₀ e, so ATP_BOLTZMANN is e^(-12.228),
    // about 4.89×10⁻⁶.
    assertEquals(12.228, TempUnit.INVERSE_ATP.value(r), 1e-3)
    assertEquals(-5.3105, TempUnit.ATP_BOLTZMANN_LOG.value(r), 1e-4)
    assertEquals(Math.pow(10.0, TempUnit.ATP_BOLTZMANN_LOG.value(r)), TempUnit.ATP_BOLTZMANN.value(r), 1e-15)
    // 300 K over the Planck temperature, about 1.4168×10³² K.
    assertEquals(2.1175e-30, TempUnit.PLANCK.value(r), 1e-34)
  }

  @Test fun numbersFormsAndCaptions() {
    val r = at(300.0)
    // Celsius shows no decimals: 300 K is 26.85 °C and shows 27, and 274 K is 0.85 °C and shows 1.
    assertEquals("27°C", TempUnit.CELSIUS.format(r))
    assertEquals("1°C", TempUnit.CELSIUS.format(at(274.0)))
    assertEquals("300.00 K", TempUnit.KELVIN.format(r))
    assertEquals("25.85 meV", TempUnit.MEV.format(r))
    assertEquals("0.082 ATP", TempUnit.ATP.format(r))
    assertEquals("12.23 ATP⁻¹", TempUnit.INVERSE_ATP.format(r))
    assertEquals("log₁₀ = -5.31", TempUnit.ATP_BOLTZMANN_LOG.format(r))
    assertEquals("4.89×10⁻⁶", TempUnit.ATP_BOLTZMANN.format(r))
    assertEquals("2.12×10⁻³⁰", TempUnit.PLANCK.format(r))
    assertTrue(TempUnit.BODY_HEAT.format(r, Clothing.SUIT).endsWith(" W/m²"))

    // Three significant figures, a superscript exponent and a leading sign for negatives; zero,
    // infinity and NaN all give 0.
    assertEquals("1.23×10⁴", TempUnit.scientific(12345.0))
    assertEquals("-1.50×10⁻³", TempUnit.scientific(-0.0015))
    assertEquals(listOf("0", "0", "0"), listOf(0.0, Double.POSITIVE_INFINITY, Double.NaN).map { TempUnit.scientific(it) })

    assertEquals("k_B·T", TempUnit.MEV.caption)
    assertEquals("", TempUnit.ATP_BOLTZMANN.caption)
    assertEquals("c = ħ = k_B = G = 1", TempUnit.PLANCK.caption)
    assertEquals("body heat loss", TempUnit.BODY_HEAT.caption)
    assertEquals("Celsius (°C)", TempUnit.CELSIUS.caption)
  }

  @Test fun bodyHeatFlux() {
    val flux = BodyHeatFlux(at(283.15), Clothing.CASUAL)
    // The three paths add up exactly to total; warmer clothing lowers it, while more wind or
    // colder air raises it.
    assertEquals(flux.radiative + flux.convective + flux.evaporative, flux.total, 1e-12)
    assertTrue(BodyHeatFlux(at(283.15), Clothing.WINTER).total < flux.total)
    assertTrue(BodyHeatFlux(at(283.15, wind = 8.0), Clothing.CASUAL).total > flux.total)
    assertTrue(BodyHeatFlux(at(263.15), Clothing.CASUAL).total > flux.total)
    assertEquals(flux.total, TempUnit.BODY_HEAT.value(at(283.15), Clothing.CASUAL), 1e-12)
    // Bare skin in still air: the surface is the skin, and still air's coefficient is 3.1 W/m²K.
    val bare = BodyHeatFlux(at(283.15, wind = 0.0), Clothing.NONE)
    assertEquals(3.1 * (BodyHeatFlux.SKIN_K - 283.15), bare.convective, 1e-6)
  }

  @Test fun settingsDefaultsAndStoredValues() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    val settings = Settings(context)
    assertEquals(Clothing.CASUAL, settings.clothing)
    assertEquals(TempUnit.CELSIUS to TempUnit.FAHRENHEIT, settings.units("watch"))
    assertEquals(Align.END, settings.align("watch", Align.END))
    assertNull(settings.lastLocation)

    // Written straight to planck_settings after settings was created, yet settings sees it, so
    // each read goes to SharedPreferences; per-surface units live under <key>.top and
    // <key>.bottom.
    context.getSharedPreferences("planck_settings", Context.MODE_PRIVATE).edit()
      .putString("clothing", "TOGA").putString("watch.top", "KELVIN").putString("watch.bottom", "GONE").commit()
    // A stored name that matches no constant falls back to its own default: TOGA leaves CASUAL and
    // GONE leaves FAHRENHEIT, while KELVIN is taken.
    assertEquals(Clothing.CASUAL, settings.clothing)
    assertEquals(TempUnit.KELVIN to TempUnit.FAHRENHEIT, settings.units("watch"))

    // The city is stored trimmed; the location Triple of latitude, longitude and name round-trips,
    // and null clears it.
    settings.city = "  Oslo "
    assertEquals("Oslo", settings.city)
    settings.lastLocation = Triple(59.5, -10.25, "Somewhere")
    assertEquals(Triple(59.5, -10.25, "Somewhere"), settings.lastLocation)
    settings.lastLocation = null
    assertNull(settings.lastLocation)

    assertEquals(listOf(TempUnit.MEV), Settings.stack(TempUnit.MEV to TempUnit.MEV))
    assertEquals(listOf(TempUnit.MEV, TempUnit.KELVIN), Settings.stack(TempUnit.MEV to TempUnit.KELVIN))
  }

  @Test fun iconForEachWeatherGroup() {
    val icons = mapOf(
      0 to "☀️", 2 to "🌤️", 3 to "☁️", 48 to "🌫️", 55 to "🌦️", 63 to "🌧️", 81 to "🌧️",
      75 to "🌨️", 86 to "🌨️", 96 to "⛈️", 4 to "🌡️",
    )
    // 81 shares 63's icon and 86 shares 75's, so codes map by group; 4 is in no listed group and
    // gets 🌡️.
    icons.forEach { (code, icon) -> assertEquals("code $code", icon, Reading(280.0, 50.0, 1.0, "X", code).icon) }
  }
}
