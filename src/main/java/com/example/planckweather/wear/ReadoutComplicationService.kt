package com.example.planckweather.wear

import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService
import com.example.planckweather.core.Settings
import com.example.planckweather.core.TempUnit
import com.example.planckweather.core.Weather
import java.util.Locale

/**
 * Watch-face complication. Shows the first unit configured for the watch, computed for
 * the user's clothing.
 */
class ReadoutComplicationService : SuspendingComplicationDataSourceService() {

  override suspend fun onComplicationRequest(request: ComplicationRequest): ComplicationData? {
    // Same unit picker as the Tile.
    val settings = Settings(this)
    val stack = settings.units(WATCH_KEY)
    val unit = stack.first
    val r =
      runCatching { Weather.reading(this) }.getOrElse {
        return null // no data when the reading fails
      }
    val clo = settings.clothing
    // Only PLANCK and ATP_BOLTZMANN use scientific notation. With Locale.US, %.1e always uses a
    // dot, e.g. 12345.0 becomes "1.2e+04".
    val main =
      if (unit == TempUnit.PLANCK || unit == TempUnit.ATP_BOLTZMANN) {
        String.format(Locale.US, "%.1e", unit.value(r, clo)) // compact scientific notation
      } else {
        unit.number(r, clo)
      }
    // Both picked units are joined on one line with " · ", while the tile puts each on its own
    // line.
    val longText =
      Settings.stack(stack).joinToString(" · ") { it.format(r, clo) }

    // An empty unit symbol means the short text gets no title.
    return build(request.complicationType, main, unit.symbol, longText)
  }

  /** Preview shown in the system editor. */
  override fun getPreviewData(type: ComplicationType): ComplicationData? =
    build(type, main = "12.5", unitSymbol = "ATP⁻¹", longText = "12.51 ATP⁻¹ · 161 W/m²")

  private fun plainText(s: String) = PlainComplicationText.Builder(s).build()

  private fun build(
    type: ComplicationType,
    main: String,
    unitSymbol: String,
    longText: String,
  ): ComplicationData? {
    // Only SHORT_TEXT and LONG_TEXT are supported; other types get null.
    return when (type) {
      ComplicationType.SHORT_TEXT ->
        ShortTextComplicationData.Builder(plainText(main), plainText(longText)).apply {
          // Title with the unit symbol when there is one.
          if (unitSymbol.isNotEmpty()) setTitle(plainText(unitSymbol))
        }.build()
      // The full stack serves as both text and content description.
      ComplicationType.LONG_TEXT ->
        LongTextComplicationData.Builder(plainText(longText), plainText(longText)).build()
      else -> null
    }
  }
}
