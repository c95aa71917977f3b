/*
 * Launches MainActivity with Oslo saved as the city and checks the reading it shows and what its
 * pickers save. oslo rebuilds the expected Reading from WeatherStub's Oslo entry, so the expected
 * lines come from TempUnit.format. TileUpdater.requests lists the tile services asked to refresh.
 */
package com.example.planckweather.wear

import android.Manifest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.wear.tiles.TileUpdater
import com.example.planckweather.core.Align
import com.example.planckweather.core.Clothing
import com.example.planckweather.core.Reading
import com.example.planckweather.core.Settings
import com.example.planckweather.core.TempUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.WeatherStub

/** The screen is a long list: a tall display composes all of it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w240dp-h8000dp")
class MainActivityTest {
  /**
   * Runs before the rule property is initialised, so Oslo is saved before MainActivity reads it.
   */
  init {
    WeatherStub.install()
    Settings(ApplicationProvider.getApplicationContext()).city = "Oslo"
  }

  @get:Rule val rule = createAndroidComposeRule<MainActivity>()

  private val oslo = WeatherStub.place("Oslo")!!.let { Reading(it.celsius + 273.15, it.humidity, it.windMs, "Oslo", it.code) }

  private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

  @Test fun showsTheReadingForTheSavedCity() {
    waitFor("🌨️ Oslo")
    // CASUAL is the default clothing, so these lines match before any pick.
    rule.onNodeWithText(TempUnit.CELSIUS.format(oslo, Clothing.CASUAL)).assertExists()
    rule.onNodeWithText(TempUnit.BODY_HEAT.format(oslo, Clothing.CASUAL)).assertExists()
    rule.onNodeWithText("Clothing").assertExists()
    rule.onNodeWithText(Clothing.ARCTIC.title).assertExists()
  }

  @Test fun pickersSaveTheirChoiceAndRefreshTheTile() {
    waitFor("🌨️ Oslo")
    val settings = Settings(rule.activity)
    // Cleared so the count at the end covers only the four clicks below.
    TileUpdater.requests.clear()
    rule.onNodeWithText(Clothing.ARCTIC.title).performClick()
    assertEquals(Clothing.ARCTIC, settings.clothing)
    // Picking a chip saves it and recomposes the body heat line for the new clothing.
    rule.onNodeWithText(TempUnit.BODY_HEAT.format(oslo, Clothing.ARCTIC)).assertExists()
    rule.onNodeWithText(TempUnit.BODY_HEAT.format(oslo, Clothing.CASUAL)).assertDoesNotExist()
    assertEquals(listOf(ReadoutTileService::class.java), TileUpdater.requests)

    // The first list of unit chips is the top unit, the one under "Bottom unit" the bottom.
    rule.onAllNodes(hasText(TempUnit.KELVIN.title) and isToggleable())[0].performClick()
    assertEquals(TempUnit.KELVIN to TempUnit.FAHRENHEIT, settings.units(WATCH_KEY))
    rule.onNodeWithText("Bottom unit").assertExists()
    rule.onAllNodes(hasText(TempUnit.RANKINE.title) and isToggleable())[1].performClick()
    assertEquals(TempUnit.KELVIN to TempUnit.RANKINE, settings.units(WATCH_KEY))

    rule.onNodeWithText(Align.END.title).performClick()
    // The CENTER default is not used, as END is now stored.
    assertEquals(Align.END, settings.align(WATCH_KEY, Align.CENTER))
    // One tile refresh per pick: clothing, top unit, bottom unit and alignment.
    assertEquals(4, TileUpdater.requests.size)
  }
}
