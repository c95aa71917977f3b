/*
 * Calls ReadoutTileService and ReadoutComplicationService as the system would, with Oslo saved and
 * WeatherStub serving the weather, then reads the returned layout and data back. tileRoot builds a
 * tile and checks what every tile shares. texts flattens a Column into text|size|weight strings,
 * so one assertion covers order, size and weight.
 */
package com.example.planckweather.wear

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.wear.protolayout.ActionBuilders
import androidx.wear.protolayout.LayoutElementBuilders
import androidx.wear.protolayout.LayoutElementBuilders.Box
import androidx.wear.protolayout.LayoutElementBuilders.Column
import androidx.wear.protolayout.LayoutElementBuilders.Text
import androidx.wear.tiles.RequestBuilders
import androidx.wear.watchface.complications.data.ComplicationText
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import com.example.planckweather.awaitOnMain
import com.example.planckweather.core.Align
import com.example.planckweather.core.Clothing
import com.example.planckweather.core.Reading
import com.example.planckweather.core.Settings
import com.example.planckweather.core.TempUnit
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.WeatherStub

/** The Tile and the Complication as the system calls them, on the weather stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReadoutServicesTest {
  private val context = ApplicationProvider.getApplicationContext<Context>()
  private val settings = Settings(context)
  /**
   * Oslo's Reading is rebuilt from WeatherStub's entry, so -3.5 °C becomes 269.65 K.
   */
  private val oslo = WeatherStub.place("Oslo")!!.let { Reading(it.celsius + 273.15, it.humidity, it.windMs, "Oslo", it.code) }

  /**
   * Runs after settings is initialised, which it needs, and before complication is built.
   */
  init {
    WeatherStub.install()
    settings.city = "Oslo"
  }

  private fun tileRoot(): Box {
    val service = Robolectric.buildService(ReadoutTileService::class.java).create().get()
    // awaitOnMain idles the main looper, where the tile's work resumes.
    val tile = service.onTileRequest(RequestBuilders.TileRequest.Builder().build()).awaitOnMain()
    assertEquals("1", tile.resourcesVersion)
    assertEquals(30 * 60 * 1000L, tile.freshnessIntervalMillis)
    return tile.tileTimeline!!.layout as Box
  }

  /**
   * Non-Text children such as spacers are skipped; a Text without a font size makes the !! throw.
   */
  private fun Column.texts() = contents.filterIsInstance<Text>().map { "${it.text}|${it.fontStyle!!.size!!.value}|${it.fontStyle!!.weight}" }

  @Test fun tileShowsPlaceThenEachUnitWithItsCaption() {
    settings.setUnits(WATCH_KEY, TempUnit.ATP, TempUnit.KELVIN)
    val root = tileRoot()
    val bold = LayoutElementBuilders.FONT_WEIGHT_BOLD
    val normal = LayoutElementBuilders.FONT_WEIGHT_NORMAL
    val column = root.contents.single() as Column
    // The place at 13 sp normal, each unit's value at 20 sp bold, then one caption, Kelvin (K),
    // the bottom unit's; 269.65 K is -3.5 + 273.15.
    assertEquals(
      listOf("🌨️ Oslo|13.0|$normal", "0.074 ATP|20.0|$bold", "269.65 K|20.0|$bold", "Kelvin (K)|11.0|$normal"),
      column.texts(),
    )
    // CENTER is what the tile uses when no alignment is stored.
    assertEquals(LayoutElementBuilders.HORIZONTAL_ALIGN_CENTER, column.horizontalAlignment)
    // Tapping the root box launches MainActivity in this app's package.
    val launch = root.modifiers!!.clickable!!.onClick as ActionBuilders.LaunchAction
    assertEquals(context.packageName, launch.androidActivity!!.packageName)
    assertEquals("com.example.planckweather.wear.MainActivity", launch.androidActivity!!.className)
  }

  @Test fun tileShowsOneLargerUnitWhenBothAreEqualAndFollowsAlignment() {
    settings.setUnits(WATCH_KEY, TempUnit.CELSIUS, TempUnit.CELSIUS)
    settings.setAlign(WATCH_KEY, Align.END)
    val column = tileRoot().contents.single() as Column
    // Equal units collapse to one value line, set larger at 26 sp; Oslo's -3.5 °C shows as -3.
    assertEquals("-3°C|26.0|${LayoutElementBuilders.FONT_WEIGHT_BOLD}", column.texts()[1])
    assertEquals(3, column.texts().size)
    assertEquals(LayoutElementBuilders.HORIZONTAL_ALIGN_END, column.horizontalAlignment)
  }

  @Test fun tileShowsTheFailureAndAnswersResources() {
    settings.city = "Atlantis"
    val column = tileRoot().contents.single() as Column
    // A failed reading leaves only the error text in the column.
    assertEquals(listOf("Couldn't find Atlantis"), column.contents.map { (it as Text).text })
    val service = Robolectric.buildService(ReadoutTileService::class.java).create().get()
    assertEquals("1", service.onTileResourcesRequest(RequestBuilders.ResourcesRequest.Builder().build()).awaitOnMain().version)
  }

  private val complication = Robolectric.buildService(ReadoutComplicationService::class.java).create().get()

  @Suppress("DEPRECATION")
  private fun request(type: ComplicationType) = runBlocking { complication.onComplicationRequest(ComplicationRequest(1, type, false)) }

  private fun ComplicationText?.text() = this?.getTextAt(context.resources, Instant.now())?.toString()

  @Test fun complicationShowsTheTopUnitAndTheStack() {
    val short = request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
    // Short text splits the top unit into number and symbol, -3 and °C; the description and long
    // text carry the whole stack, where 26 °F is -3.5 × 1.8 + 32 = 25.7, rounded.
    assertEquals("-3", short.text.text())
    assertEquals("°C", short.title.text())
    assertEquals("-3°C · 26°F", short.contentDescription.text())
    assertEquals("-3°C · 26°F", (request(ComplicationType.LONG_TEXT) as LongTextComplicationData).text.text())

    settings.setUnits(WATCH_KEY, TempUnit.PLANCK, TempUnit.PLANCK)
    val planck = request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
    // With both units Planck, short text holds the value in %.1e form with no title, while long
    // text gets the full format.
    assertEquals(String.format(Locale.US, "%.1e", TempUnit.PLANCK.value(oslo, Clothing.CASUAL)), planck.text.text())
    assertNull(planck.title)
    assertEquals(TempUnit.PLANCK.format(oslo), (request(ComplicationType.LONG_TEXT) as LongTextComplicationData).text.text())
    // Types other than short and long text get null.
    assertNull(request(ComplicationType.RANGED_VALUE))
  }

  @Test fun complicationHasNoDataWhenTheReadingFailsAndAPreview() {
    settings.city = "Atlantis"
    // A failed reading gives no data at all, not an error text.
    assertNull(request(ComplicationType.SHORT_TEXT))
    // Previews are fixed values that ignore the saved city and the failing reading; the short 12.5
    // is the long preview's 12.51 to one decimal.
    assertEquals("12.5", (complication.getPreviewData(ComplicationType.SHORT_TEXT) as ShortTextComplicationData).text.text())
    assertEquals("12.51 ATP⁻¹ · 161 W/m²", (complication.getPreviewData(ComplicationType.LONG_TEXT) as LongTextComplicationData).text.text())
  }
}
